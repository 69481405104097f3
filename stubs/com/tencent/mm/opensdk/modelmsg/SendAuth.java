/*
 * Plain stand-in for the WeChat OpenSDK sign-in request and its answer (the real SDK only answers
 * a signed WeChat app, which this host lacks; the run or the test plays that app). The intent
 * keys are this stand-in's own, named in WXAPIFactory.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class SendAuth {

    public static final int TYPE = 1;                       // 登录授权请求/回包的类型值

    private SendAuth() { }

    // 登录授权请求：scope 与 state 原样交给微信。
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public void toIntent(Intent intent) {
            intent.putExtra(WXAPIFactory.EXTRA_TYPE, TYPE)
                .putExtra(WXAPIFactory.EXTRA_SCOPE, scope)
                .putExtra(WXAPIFactory.EXTRA_STATE, state);
        }
    }

    // 登录授权回包：errCode 为 0 时带 code，state 是请求里的原值。
    public static class Resp {
        public int errCode;
        public String code;
        public String state;

        public int getType() { return TYPE; }
    }
}
