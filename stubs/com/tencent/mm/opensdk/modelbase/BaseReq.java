/*
 * Plain stand-in for the WeChat OpenSDK request base (the real SDK only answers a signed WeChat
 * app, which this host lacks; the run or the test plays that app). IWXAPI.sendReq takes it and
 * lets it write itself into the intent sent to WeChat.
 */
package com.tencent.mm.opensdk.modelbase;

import android.content.Intent;

public abstract class BaseReq {

    // 把请求类型与字段写进发给微信的 intent。
    public abstract void toIntent(Intent intent);
}
