/*
 * Stand-in for the Filesystem plugin's read options (generated name, held by no served package):
 * the encoding to read with (null reads raw data), compared by value.
 */
package o1;

public record a0_2(String encoding) {
}
