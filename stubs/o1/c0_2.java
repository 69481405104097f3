/*
 * Stand-in for the Filesystem plugin's write options (generated name, held by no served package):
 * the data, its encoding and whether to append, compared by value.
 */
package o1;

public record c0_2(String data, String encoding, boolean append) {
}
