/*
 * Defers one of four FusionUiListener UI callbacks on the stored handler: phone-number verify UI
 * for 0, its error UI for 1, SMS send UI for 2, and SMS code verify UI for any other opcode.
 */
package com.fentador.guanji;

public final class PluginStepTask implements Runnable {
    public final int opcode;
    public final GjFusionPlugin.FusionUiListener handler;

    public PluginStepTask(GjFusionPlugin.FusionUiListener handler, int opcode) {
        this.opcode = opcode;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                GjFusionPlugin.FusionUiListener.callPhoneNumberVerifyUi(handler);
                break;
            case 1:
                GjFusionPlugin.FusionUiListener.callPhoneNumberVerifyUiError(handler);
                break;
            case 2:
                GjFusionPlugin.FusionUiListener.callSmsSendVerifyUi(handler);
                break;
            default:
                GjFusionPlugin.FusionUiListener.callSmsCodeVerifyUi(handler);
                break;
        }
    }
}
