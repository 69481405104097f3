/*
 * Stand-in for the Filesystem plugin's chunked-read options (generated name, held by no served
 * package): the encoding and the chunk size in bytes, compared by value.
 */
package o1;

public record z_2(String encoding, int chunkSize) {
}
