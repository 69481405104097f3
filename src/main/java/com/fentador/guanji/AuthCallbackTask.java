/*
 * Defers one of two auth callbacks, and the fields change meaning with the constructor used. The
 * listener constructor sets opcode 0 and stores a HalfWayVerifyResult in payload and a token in
 * tag. The plugin constructor sets opcode 1 and stores a Context in payload.
 */
package com.fentador.guanji;

import android.content.Context;

import com.alicom.fusion.auth.HalfWayVerifyResult;

public final class AuthCallbackTask implements Runnable {
    public final int opcode;
    public final Object owner;
    public final String key;
    public final int code;
    public final Object payload;
    public final String tag;

    public AuthCallbackTask(GjFusionPlugin.FusionAuthListener owner, String key, int code, HalfWayVerifyResult result, String token) {
        // The two constructors take their parameters in different orders but fill the same fields.
        this.opcode = 0;
        this.owner = owner;
        this.key = key;
        this.code = code;
        this.payload = result;
        this.tag = token;
    }

    public AuthCallbackTask(GjFusionPlugin owner, String key, Context context, String token, int code) {
        this.opcode = 1;
        this.owner = owner;
        this.key = key;
        this.payload = context;
        this.tag = token;
        this.code = code;
    }

    @Override
    public final void run() {
        // Any opcode other than 0 runs the spawn-init callback, casting owner to GjFusionPlugin
        // and payload to Context.
        switch (opcode) {
            case 0: {
                GjFusionPlugin.FusionAuthListener owner = (GjFusionPlugin.FusionAuthListener) this.owner;
                HalfWayVerifyResult result = (HalfWayVerifyResult) this.payload;
                GjFusionPlugin.FusionAuthListener.callHalfWayVerifySuccess(owner, key, code, result, tag);
                break;
            }
            default: {
                GjFusionPlugin owner = (GjFusionPlugin) this.owner;
                Context context = (Context) this.payload;
                GjFusionPlugin.callSpawnInit(owner, key, context, tag, code);
                break;
            }
        }
    }
}
