/*
 * Plain stand-in for the WeChat OpenSDK event handler (the real SDK only answers a signed WeChat
 * app, which this host lacks; the run or the test plays that app). WXEntryActivity implements it
 * with a proxy; IWXAPI.handleIntent calls onResp with WeChat's answer.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public interface IWXAPIEventHandler {

    void onResp(SendAuth.Resp resp);
}
