/*
 * Stand-in for a Kotlin runtime helper that the first commit names by a generated name and no
 * served package holds under it: null-safe equality.
 */
package c2;

public final class i_2 {
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
