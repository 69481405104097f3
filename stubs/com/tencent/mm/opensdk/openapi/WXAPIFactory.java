/*
 * Plain stand-in for the WeChat OpenSDK factory (the real SDK only answers a signed WeChat app,
 * which this host lacks; the run or the test plays that app). The API it builds does the SDK's
 * own part only: sendReq starts the installed WeChat (package com.tencent.mm) with the request in
 * an intent, and handleIntent reads WeChat's answer out of the intent that WeChat sends back to
 * <caller package>.wxapi.WXEntryActivity. The intent action and extras are this stand-in's own.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {

    public static final String WX_PKG = "com.tencent.mm";                        // 微信包名
    public static final String ACTION_REQ = "com.tencent.mm.opensdk.SEND_REQ";  // 发给微信的请求
    public static final String EXTRA_APPID = "wx_appid";    // 请求：本应用 AppId
    public static final String EXTRA_CALLER = "wx_caller";  // 请求：本应用包名（微信据此回传）
    public static final String EXTRA_SCOPE = "wx_scope";    // 请求：授权范围
    public static final String EXTRA_TYPE = "wx_type";      // 请求/回包：类型（SendAuth.TYPE）
    public static final String EXTRA_STATE = "wx_state";    // 请求/回包：state
    public static final String EXTRA_ERR = "wx_err";        // 回包：errCode，0 为成功
    public static final String EXTRA_CODE = "wx_code";      // 回包：授权 code

    private WXAPIFactory() { }

    // checkSignature：真实 SDK 会校验微信的签名，替身无从校验。
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public void registerApp(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            try {
                context.getPackageManager().getPackageInfo(WX_PKG, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            Intent i = new Intent(ACTION_REQ).setPackage(WX_PKG)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_APPID, appId)
                .putExtra(EXTRA_CALLER, context.getPackageName());
            req.toIntent(i);
            try {
                context.startActivity(i);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            // 回包里没有 errCode 时按失败算。
            resp.errCode = intent.getIntExtra(EXTRA_ERR, -1);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(resp);
            return true;
        }
    }
}
