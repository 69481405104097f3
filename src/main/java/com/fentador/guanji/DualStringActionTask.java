/*
 * Defers a verify-result callback on a FusionAuthListener, passing text, the int and secondText;
 * opcode 0 reports success and any other value reports failure.
 */
package com.fentador.guanji;

public final class DualStringActionTask implements Runnable {
    public final int opcode;
    public final GjFusionPlugin.FusionAuthListener handler;
    public final String text;
    public final int intValue;
    public final String secondText;

    public DualStringActionTask(GjFusionPlugin.FusionAuthListener handler, String text, int intValue, String secondText, int opcode) {
        this.opcode = opcode;
        this.handler = handler;
        this.text = text;
        this.intValue = intValue;
        this.secondText = secondText;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0: {
                GjFusionPlugin.FusionAuthListener.callVerifySuccess(handler, text, intValue, secondText);
                break;
            }
            default: {
                GjFusionPlugin.FusionAuthListener.callVerifyFailed(handler, text, intValue, secondText);
                break;
            }
        }
    }
}
