/*
 * Checks that the four option holders are equal only when both the URI and the second value match.
 * It also checks that each hash is 31 times the URI's hash plus the second value's hash, and the
 * boolean holder uses Boolean's 1231 for true and 1237 for false.
 */
package app.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import o1.a0_2;
import o1.c0_2;
import o1.g0_2;
import o1.z_2;

public class FilesystemOptionsTest {

    @Test
    public void optionValuesAreEqualByBothFieldsAndHashThem() {
        g0_2 uri = new g0_2("file:///data/a.txt");
        // Two separate g0_2 objects built from the same string must make the option pairs equal,
        // so equality goes through g0_2's own equals rather than identity.
        g0_2 sameUri = new g0_2("file:///data/a.txt");
        g0_2 otherUri = new g0_2("file:///data/b.txt");

        ReadFileOptions read = new ReadFileOptions(uri, new a0_2("utf8"));
        assertEquals(read, new ReadFileOptions(sameUri, new a0_2("utf8")));
        assertNotEquals(read, new ReadFileOptions(otherUri, new a0_2("utf8")));
        // Only the a0_2 value differs here ("utf8" against null), which shows that the second
        // field takes part in equality and that a null inside a0_2 is accepted.
        assertNotEquals(read, new ReadFileOptions(uri, new a0_2(null)));
        assertNotEquals(read, null);
        assertEquals(31 * uri.hashCode() + new a0_2("utf8").hashCode(), read.hashCode());

        WriteFileOptions write = new WriteFileOptions(uri, new c0_2("x", "utf8", false));
        assertEquals(write, new WriteFileOptions(sameUri, new c0_2("x", "utf8", false)));
        assertNotEquals(write, new WriteFileOptions(uri, new c0_2("x", "utf8", true)));
        assertEquals(31 * uri.hashCode() + new c0_2("x", "utf8", false).hashCode(), write.hashCode());

        ReadFileInChunksOptions chunks = new ReadFileInChunksOptions(uri, new z_2(null, 1024));
        assertEquals(chunks, new ReadFileInChunksOptions(sameUri, new z_2(null, 1024)));
        assertNotEquals(chunks, new ReadFileInChunksOptions(uri, new z_2(null, 2048)));
        assertNotEquals(chunks, new ReadFileInChunksOptions(otherUri, new z_2(null, 1024)));
        assertEquals(31 * uri.hashCode() + new z_2(null, 1024).hashCode(), chunks.hashCode());

        SingleUriWithRecursiveOptions recursive = new SingleUriWithRecursiveOptions(uri, true);
        assertEquals(recursive, new SingleUriWithRecursiveOptions(sameUri, true));
        assertNotEquals(recursive, new SingleUriWithRecursiveOptions(uri, false));
        assertNotEquals(recursive, new SingleUriWithRecursiveOptions(otherUri, true));
        // For a URI hash h, true gives 31*h+1231 and false gives 31*h+1237, so the two flags never
        // share a hash for the same URI.
        assertEquals(31 * uri.hashCode() + 1231, recursive.hashCode());
        assertEquals(31 * uri.hashCode() + 1237, new SingleUriWithRecursiveOptions(uri, false).hashCode());
    }
}
