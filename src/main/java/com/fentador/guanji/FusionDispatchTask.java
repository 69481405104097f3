/*
 * Defers one of six callbacks, chosen by opcode, each receiving the stored target and int
 * argument.
 */
package com.fentador.guanji;

public final class FusionDispatchTask implements Runnable {
    public final int opcode;
    /**
     * The required type of target depends on opcode: GjFusionPlugin for 0–4 and FusionAuthListener
     * for any other value. A mismatch throws ClassCastException in run(), not in the constructor.
     */
    public final Object target;
    public final int intValue;

    public FusionDispatchTask(Object target, int intValue, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.intValue = intValue;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                GjFusionPlugin.callStart((GjFusionPlugin) target, intValue);
                break;
            case 1:
                GjFusionPlugin.callAdoptWarm((GjFusionPlugin) target, intValue);
                break;
            case 2:
                GjFusionPlugin.callWhenClean((GjFusionPlugin) target, intValue);
                break;
            case 3:
                GjFusionPlugin.callFinish((GjFusionPlugin) target, intValue);
                break;
            case 4:
                GjFusionPlugin.callWarmRetry((GjFusionPlugin) target, intValue);
                break;
            default:
                GjFusionPlugin.FusionAuthListener.callSdkTokenAuthSuccess((GjFusionPlugin.FusionAuthListener) target, intValue);
                break;
        }
    }
}
