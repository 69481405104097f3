/*
 * Packs one of two deferred calls into a Runnable. Mode 0 exports a PDF result through
 * GjWidgetPlugin.runExportPdfResult, and any other mode resolves a print job through
 * runResolvePrint. Both constructors reuse the same untyped fields, so run() casts target and
 * payload according to mode.
 */
package com.fentador.guanji;

import android.print.PrintJob;

import com.getcapacitor.PluginCall;

import java.io.File;

public final class PluginRunnable implements Runnable {
    public final Object target;
    public final Object payload;
    public final int index;
    public final int mode;
    public final PluginCall call;

    public PluginRunnable(GjWidgetPlugin plugin, File pdfFile, int pages, PluginCall call) {
        this.mode = 0;
        this.target = plugin;
        this.payload = pdfFile;
        this.index = pages;
        this.call = call;
    }

    public PluginRunnable(PluginCall call, PrintJob job, String jobName, int tries) {
        this.mode = 1;
        this.call = call;
        this.target = job;
        this.payload = jobName;
        this.index = tries;
    }

    @Override
    public final void run() {
        // Any mode other than 0 takes the print path, so the casts there rely on the print-job
        // constructor having stored a PrintJob in target and a String in payload.
        switch (this.mode) {
            case 0:
                GjWidgetPlugin.runExportPdfResult((GjWidgetPlugin) this.target, (File) this.payload, this.index, this.call);
                return;
            default:
                PrintJob job = (PrintJob) this.target;
                String jobName = (String) this.payload;
                GjWidgetPlugin.runResolvePrint(this.call, job, jobName, this.index);
                return;
        }
    }
}
