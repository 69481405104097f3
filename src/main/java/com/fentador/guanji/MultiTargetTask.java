/*
 * Defers one of three actions on a target and an argument whose types depend on opcode. Opcodes 0
 * and 1 pass an AppCompatActivity and a PluginCall to GjShellPlugin.readShareTokenWhenFocused or
 * GjWidgetPlugin.runMoveToBack. Any other value passes a FusionNumberAuthModel to a GjFusionPlugin
 * callback, and wrong types throw ClassCastException when run.
 */
package com.fentador.guanji;

import androidx.appcompat.app.AppCompatActivity;

import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.getcapacitor.PluginCall;

public final class MultiTargetTask implements Runnable {
    public final int opcode;
    public final Object target;
    public final Object argument;

    public MultiTargetTask(int opcode, Object target, Object argument) {
        this.opcode = opcode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                GjShellPlugin.readShareTokenWhenFocused((AppCompatActivity) target, (PluginCall) argument);
                break;
            case 1:
                GjWidgetPlugin.runMoveToBack((AppCompatActivity) target, (PluginCall) argument);
                break;
            default:
                GjFusionPlugin.callOnOther((GjFusionPlugin) target, (FusionNumberAuthModel) argument);
                break;
        }
    }
}
