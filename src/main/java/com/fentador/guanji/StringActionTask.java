/*
 * Defers one FusionAuthListener callback that takes the stored text and int. The opcode selects
 * verify-interrupt (0), SDK token failure (1), template finish (2), or the auth event for any
 * other value.
 */
package com.fentador.guanji;

public final class StringActionTask implements Runnable {
    public final int opcode;
    public final GjFusionPlugin.FusionAuthListener handler;
    public final String text;
    public final int intValue;

    public StringActionTask(GjFusionPlugin.FusionAuthListener handler, String text, int intValue, int opcode) {
        this.opcode = opcode;
        this.handler = handler;
        this.text = text;
        this.intValue = intValue;
    }

    @Override
    public final void run() {
        // No opcode is rejected; an unexpected value runs the auth-event callback, passing
        // handler, text and intValue in that order.
        switch (opcode) {
            case 0: {
                GjFusionPlugin.FusionAuthListener.callVerifyInterrupt(handler, text, intValue);
                break;
            }
            case 1: {
                GjFusionPlugin.FusionAuthListener.callSdkTokenAuthFailure(handler, text, intValue);
                break;
            }
            case 2: {
                GjFusionPlugin.FusionAuthListener.callTemplateFinish(handler, text, intValue);
                break;
            }
            default: {
                GjFusionPlugin.FusionAuthListener.callAuthEvent(handler, text, intValue);
                break;
            }
        }
    }
}
