/*
 * Defers one of two GjWidgetPlugin static calls until run. Mode 0 forwards the plugin, call and
 * data to runRequestPin, and any other mode forwards them to runPinShortcut. Unlike
 * PluginRunnable, the caller chooses the mode.
 */
package com.fentador.guanji;

import com.getcapacitor.PluginCall;
import com.getcapacitor.JSObject;

public final class PluginCallRunnable implements Runnable {
    public final GjWidgetPlugin plugin;
    public final JSObject call;
    public final PluginCall data;
    public final int mode;

    public PluginCallRunnable(GjWidgetPlugin pluginParam, JSObject calendarParam, PluginCall stateManagerParam, int mode) {
        this.mode = mode;
        this.plugin = pluginParam;
        this.call = calendarParam;
        this.data = stateManagerParam;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                GjWidgetPlugin.runRequestPin(this.plugin, this.call, this.data);
                return;
            default:
                GjWidgetPlugin.runPinShortcut(this.plugin, this.call, this.data);
        }
    }
}
