/*
 * Defers one of three GjFusionPlugin callbacks that take the same plugin, int and long. Opcode 0
 * selects the when-clean retry, 1 the when-clean delay, and any other value the resume callback.
 */
package com.fentador.guanji;

public final class TimedPluginTask implements Runnable {
    public final int opcode;
    public final GjFusionPlugin plugin;
    public final int intValue;
    public final long longValue;

    public TimedPluginTask(GjFusionPlugin plugin, int intValue, long longValue, int opcode) {
        this.opcode = opcode;
        this.plugin = plugin;
        this.intValue = intValue;
        this.longValue = longValue;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0: {
                GjFusionPlugin.callWhenCleanRetry(plugin, intValue, longValue);
                break;
            }
            case 1: {
                GjFusionPlugin.callWhenCleanDelay(plugin, intValue, longValue);
                break;
            }
            default: {
                GjFusionPlugin.callResume(plugin, intValue, longValue);
                break;
            }
        }
    }
}
