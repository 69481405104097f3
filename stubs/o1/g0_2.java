/*
 * Stand-in for the Filesystem plugin's file location value (generated name, held by no served
 * package): the uri of a file, compared by value.
 */
package o1;

public record g0_2(String uri) {
}
