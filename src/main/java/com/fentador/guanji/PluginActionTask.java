/*
 * Defers one no-argument GjFusionPlugin callback on the stored plugin: cancel for opcode 0, unwarm
 * for 1, and finishing leftovers for every other opcode.
 */
package com.fentador.guanji;

public final class PluginActionTask implements Runnable {
    public final int opcode;
    public final GjFusionPlugin plugin;

    public PluginActionTask(GjFusionPlugin plugin, int opcode) {
        this.opcode = opcode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                GjFusionPlugin.callCancel(plugin);
                break;
            case 1:
                GjFusionPlugin.callUnwarm(plugin);
                break;
            default:
                GjFusionPlugin.callFinishLeftovers(plugin);
                break;
        }
    }
}
