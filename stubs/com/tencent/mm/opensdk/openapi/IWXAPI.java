/*
 * Plain stand-in for the WeChat OpenSDK sign-in API (the real SDK only answers a signed WeChat
 * app, which this host lacks; the run or the test plays that app). Holds only the members
 * GjAuthPlugin and WXEntryActivity call; WXAPIFactory builds the working instance.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    // 记下本应用的 AppId，随后每个请求都带上它。
    void registerApp(String appId);

    // 把请求交给已安装的微信；没装微信或拉不起时返回 false。
    boolean sendReq(BaseReq req);

    // 从微信回传的 intent 里读出回包并交给 handler.onResp；不是登录回包时返回 false。
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
