/*
 * The insets types are ten single bits, 1 through 512; indexOf gives the slot of one bit, 0 through
 * 9, so that per-type values fit a ten-slot array.
 */
package types;

public final class TypeBits {
    public static int indexOf(int type) {
        return Integer.numberOfTrailingZeros(type);
    }
}
