/*
 * Defers one of two GjWidgetPlugin static calls until run. Mode 0 forwards the plugin, reply and
 * call to runRequestPin, and any other mode forwards them to runPinShortcut. Unlike
 * PluginRunnable, the caller chooses the mode.
 */
package com.fentador.guanji;

import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

public final class PluginCallRunnable implements Runnable {
    public final GjWidgetPlugin plugin;
    public final JSObject reply;
    public final PluginCall call;
    public final int mode;

    public PluginCallRunnable(GjWidgetPlugin plugin, JSObject reply, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.reply = reply;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                GjWidgetPlugin.runRequestPin(this.plugin, this.reply, this.call);
                return;
            default:
                GjWidgetPlugin.runPinShortcut(this.plugin, this.reply, this.call);
        }
    }
}
