/*
 * Defers one of two GjWidgetPlugin static calls until run. Mode 0 forwards the plugin, call and
 * data to runRequestPin, and any other mode forwards them to runPinShortcut. Unlike
 * PluginRunnable, the caller chooses the mode.
 */
package com.fentador.guanji;

import com.getcapacitor.f0_2;
import com.getcapacitor.y_2;

public final class PluginCallRunnable implements Runnable {
    public final GjWidgetPlugin plugin;
    public final y_2 call;
    public final f0_2 data;
    public final int mode;

    public PluginCallRunnable(GjWidgetPlugin pluginParam, y_2 calendarParam, f0_2 stateManagerParam, int mode) {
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
