/*
 * Packs one of three GjFusionPlugin static callbacks, with its plugin, business object and int
 * argument, into a Runnable; the opcode picks which callback runs.
 */
package com.fentador.guanji;

import com.alicom.fusion.auth.AlicomFusionBusiness;

public final class FusionBusinessTask implements Runnable {
    public final int opcode;
    public final GjFusionPlugin plugin;
    public final int intValue;
    public final AlicomFusionBusiness business;

    public FusionBusinessTask(int intValue, AlicomFusionBusiness business, GjFusionPlugin plugin) {
        // This constructor always sets opcode 2, which falls to the default branch and runs the
        // spawn-init-ready callback.
        this.opcode = 2;
        this.plugin = plugin;
        this.intValue = intValue;
        this.business = business;
    }

    public FusionBusinessTask(GjFusionPlugin plugin, AlicomFusionBusiness business, int intValue, int opcode) {
        this.opcode = opcode;
        this.plugin = plugin;
        this.business = business;
        this.intValue = intValue;
    }

    @Override
    public final void run() {
        // Opcode 0 runs teardown and 1 runs spawn-init cleanup; any other value, not only 2, runs
        // spawn-init ready.
        switch (opcode) {
            case 0: {
                GjFusionPlugin.callTeardown(intValue, business, plugin);
                break;
            }
            case 1: {
                GjFusionPlugin.callSpawnInitCleanup(intValue, business, plugin);
                break;
            }
            default: {
                GjFusionPlugin.callSpawnInitReady(intValue, business, plugin);
                break;
            }
        }
    }
}
