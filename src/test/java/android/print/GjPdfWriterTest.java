/*
 * Tests GjPdfWriter.write under Robolectric with a stub PrintDocumentAdapter that either lays out
 * and writes a tiny PDF or fails at the layout or write step. Each run collects what the done
 * callback receives: null on success, or the step's prefix, such as layout_failed:, followed by
 * the adapter's message. The shared helper also checks that onFinish ran exactly once, on success
 * and on either failure.
 */
package android.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GjPdfWriterTest {
    /**
     * The minimal PDF bytes the adapter writes; the success case compares the whole output file
     * against them.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Lays out and writes PDF, or fails the step it is told to fail; counts onFinish. */
    private static final class Adapter extends PrintDocumentAdapter {
        /**
         * Names the step to fail, "layout" or "write"; null fails neither step.
         */
        final String fail;
        int finished;
        Adapter(String fail) { this.fail = fail; }

        @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
                                       LayoutResultCallback r, Bundle e) {
            if ("layout".equals(fail)) r.onLayoutFailed("no room");
            else r.onLayoutFinished(new PrintDocumentInfo.Builder("doc").build(), true);
        }

        @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c,
                                      WriteResultCallback r) {
            if ("write".equals(fail)) { r.onWriteFailed("disk full"); return; }
            try {
                new FileOutputStream(d.getFileDescriptor()).write(PDF);
                r.onWriteFinished(p);
            } catch (IOException ex) { r.onWriteFailed(ex.toString()); }
        }

        @Override public void onFinish() { finished++; }
    }

    /** Runs write and returns every outcome Done was given. */
    private static List<String> write(Adapter a, File out) {
        List<String> done = new ArrayList<>();
        GjPdfWriter.write(a, new PrintAttributes.Builder().build(), out, new CancellationSignal(), done::add);
        assertEquals(1, a.finished);
        return done;
    }

    @Test
    public void writeDrivesLayoutAndWriteIntoTheFileAndReportsOnce() throws Exception {
        File out = tmp.newFile("old.pdf");
        // Fills the file with 100 bytes first, so the exact byte comparison below shows that the
        // output replaces the old content rather than adding to it.
        Files.write(out.toPath(), new byte[100]);
        List<String> done = write(new Adapter(null), out);
        assertEquals(1, done.size());
        assertEquals(null, done.get(0));
        assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));

        File none = new File(tmp.getRoot(), "none.pdf");
        assertEquals(List.of("layout_failed:no room"), write(new Adapter("layout"), none));
        // A failed layout leaves no file at the target path.
        assertFalse(none.exists());
        assertEquals(List.of("write_failed:disk full"), write(new Adapter("write"), new File(tmp.getRoot(), "w.pdf")));
    }
}
