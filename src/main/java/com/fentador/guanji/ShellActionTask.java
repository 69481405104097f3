/*
 * Defers one of three unrelated actions whose target type depends on opcode: 0 needs a
 * FusionAuthListener, 1 a PluginCall, and any other value an AppCompatActivity. A wrong type throws
 * ClassCastException only when run.
 */
package com.fentador.guanji;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.PluginCall;

public final class ShellActionTask implements Runnable {
    public final int opcode;
    public final Object target;

    public ShellActionTask(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (opcode) {
            // Unlike the other branches, this one calls an instance method directly on the target
            // rather than a static helper.
            case 0:
                ((GjFusionPlugin.FusionAuthListener) target).onSDKTokenAuthSuccess();
                break;
            case 1:
                GjAuthPlugin.onWxTimeout((PluginCall) target);
                break;
            default:
                GjShellPlugin.applyRotation((AppCompatActivity) target);
                break;
        }
    }
}
