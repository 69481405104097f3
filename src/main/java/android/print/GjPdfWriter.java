/*
 * Drives a PrintDocumentAdapter through onStart, onLayout and, once layout finishes, onWrite into
 * a file. It then reports exactly one outcome to Done. The nested callbacks share state through
 * one-element arrays: a finished flag, the open descriptor and an error token. Every path ends in
 * finish, which closes the descriptor, calls onFinish and invokes Done. The fin flag makes only
 * the first call to finish take effect.
 */
package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/** Runs {@link PrintDocumentAdapter} layout + write using a File fd. */
public final class GjPdfWriter {
    /**
     * Receives null on success. Otherwise it receives a token such as "layout_failed:" plus the
     * message, "io:" plus the exception's simple name, "write_cancelled" or "layout_cancelled".
     */
    public interface Done {
        void done(String errorToken);
    }

    private GjPdfWriter() {}

    public static void write(
        PrintDocumentAdapter adapter,
        PrintAttributes attrs,
        File out,
        CancellationSignal cancel,
        Done done
    ) {
        // One-element arrays let the anonymous callbacks and the lambda update shared state,
        // because captured locals must be effectively final.
        final boolean[] fin = { false };
        final ParcelFileDescriptor[] pfd = { null };
        final String[] err = { null };
        final Runnable[] finishHolder = { null };
        // Every success, failure and cancel path runs this same closure, so the fin, pfd and err
        // arrays are always the ones passed to finish.
        finishHolder[0] = () -> finish(fin, pfd, adapter, done, err);
        try {
            adapter.onStart();
            // Passes null for the previous attributes and an empty Bundle as extras. Writing
            // starts only from onLayoutFinished.
            adapter.onLayout(
                null,
                attrs,
                cancel,
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        err[0] = "layout_failed:" + error;
                        finishHolder[0].run();
                    }

                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        try {
                            // Creates the file if it is missing and truncates any existing
                            // contents before the adapter writes.
                            pfd[0] = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                        } catch (IOException e) {
                            // When opening the file fails, pfd stays null, so finish skips the
                            // close and only calls onFinish and Done.
                            err[0] = "io:" + e.getClass().getSimpleName();
                            finishHolder[0].run();
                            return;
                        }
                        adapter.onWrite(
                            new PageRange[] { PageRange.ALL_PAGES },
                            pfd[0],
                            cancel,
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFailed(CharSequence writeError) {
                                    err[0] = "write_failed:" + writeError;
                                    finishHolder[0].run();
                                }

                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    // Success leaves err[0] null, so Done receives null.
                                    finishHolder[0].run();
                                }

                                @Override
                                public void onWriteCancelled() {
                                    err[0] = "write_cancelled";
                                    finishHolder[0].run();
                                }
                            }
                        );
                    }

                    @Override
                    public void onLayoutCancelled() {
                        err[0] = "layout_cancelled";
                        finishHolder[0].run();
                    }
                },
                new Bundle()
            );
        } catch (RuntimeException e) {
            // A runtime exception thrown directly by onStart or onLayout is reported as its bare
            // simple class name, for example "IllegalStateException", with no prefix.
            err[0] = e.getClass().getSimpleName();
            finishHolder[0].run();
        }
    }

    /** Same as one {@link #finish} run. */
    public static void runOnce(
        boolean[] fin,
        ParcelFileDescriptor[] pfdOut,
        PrintDocumentAdapter adapter,
        Done done,
        String[] err
    ) {
        // Shares the caller's fin array, so calling it after the write has already finished does
        // nothing.
        finish(fin, pfdOut, adapter, done, err);
    }

    private static void finish(
        final boolean[] fin,
        final ParcelFileDescriptor[] pfdOut,
        final PrintDocumentAdapter adapter,
        final Done done,
        final String[] err
    ) {
        // Second and later calls return here, so a late callback cannot close the descriptor twice
        // or call Done again.
        if (fin[0]) {
            return;
        }
        fin[0] = true;
        final ParcelFileDescriptor pfd = pfdOut[0];
        if (pfd != null) {
            try {
                // A close failure is ignored so that onFinish and Done still run.
                pfd.close();
            } catch (IOException ignored) {}
        }
        try {
            adapter.onFinish();
        } catch (RuntimeException ignored) {}
        // Done is always called last, after the descriptor is closed and onFinish has returned or
        // thrown.
        done.done(err[0]);
    }
}
