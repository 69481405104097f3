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

    public PluginRunnable(GjWidgetPlugin pluginInstance, File pdfFile, int pageIndex, PluginCall returnedCall) {
        this.mode = 0;
        this.target = pluginInstance;
        this.payload = pdfFile;
        this.index = pageIndex;
        this.call = returnedCall;
    }

    public PluginRunnable(PluginCall callParam, PrintJob printManagerParam, String printJobNameParam, int valueParam) {
        this.mode = 1;
        this.call = callParam;
        this.target = printManagerParam;
        this.payload = printJobNameParam;
        this.index = valueParam;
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
                PrintJob printJobParam = (PrintJob) this.target;
                String uri = (String) this.payload;
                GjWidgetPlugin.runResolvePrint(this.call, printJobParam, uri, this.index);
                return;
        }
    }
}
