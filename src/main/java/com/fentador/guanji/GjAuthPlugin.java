/*
 * Implements the GjAuth plugin's availability check and login for WeChat and Huawei, reaching both
 * SDKs only through reflection by class name. available() and login() are the JS entry points;
 * login() sends control to wxLogin() or hwLogin(). WeChat results come back asynchronously through
 * the static onWxResp(), which finds its call through the shared wxPending slot. Huawei results
 * come back through Capacitor's activity-result routing into hwResult().
 */
package com.fentador.guanji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicReference;

// 一键登录原生能力：判断微信/华为登录是否可用，拉起授权页并回传授权 code。
// 微信与华为 SDK 均按类名反射调用，未集成 SDK 时照常编译，可用性检查返回 false。
@CapacitorPlugin(name = "GjAuth")
public class GjAuthPlugin extends Plugin {

    static final String TAG = "GjAuth";

    // ====== 微信 ======
    public static final String WX_PKG = "com.tencent.mm";                  // 微信包名
    public static final String WX_FACTORY = "com.tencent.mm.opensdk.openapi.WXAPIFactory";
    public static final String WX_API = "com.tencent.mm.opensdk.openapi.IWXAPI";
    public static final String WX_HANDLER = "com.tencent.mm.opensdk.openapi.IWXAPIEventHandler";
    static final String WX_BASEREQ = "com.tencent.mm.opensdk.modelbase.BaseReq";
    static final String WX_REQ = "com.tencent.mm.opensdk.modelmsg.SendAuth$Req";
    static final int WX_TYPE_AUTH = 1;                      // 登录授权回包的 getType() 值
    // 等待微信回调的登录请求，同一时刻只保留一个。
    private static final AtomicReference<PluginCall> wxPending = new AtomicReference<>();
    /**
     * Read without a lock by wxApiIfInit(); written only inside the synchronized wxApi(), so
     * volatile makes a new instance visible to other threads.
     */
    private static volatile Object wxApiObj;                 // 微信 API 实例缓存（首次 wxApi() 时创建）
    private static volatile String wxApiId;                  // wxApiObj 对应的 AppId（变了则重建实例）
    /**
     * 3 × 60 × 1000 = 180000 ms.
     */
    static final long WX_TIMEOUT_MS = 3 * 60 * 1000;         // 等待微信回调的超时
    /**
     * Bound to the main looper, so timeout callbacks always run on the main thread whatever thread
     * wxLogin() was called on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ====== 华为 HMS Account Kit ======
    public static final String HMS_PKG = "com.huawei.hwid";                 // 华为移动服务包名
    static final String HW_MGR = "com.huawei.hms.support.account.AccountAuthManager";
    static final String HW_PARAMS = "com.huawei.hms.support.account.request.AccountAuthParams";
    static final String HW_HELPER = "com.huawei.hms.support.account.request.AccountAuthParamsHelper";
    static final String HW_SERVICE = "com.huawei.hms.support.account.service.AccountAuthService";
    static final String HW_ACCOUNT = "com.huawei.hms.support.account.result.AuthAccount";
    static final String HW_TASK = "com.huawei.hmf.tasks.Task";
    static final String HW_META = "com.huawei.hms.client.appid";     // 本应用 <meta-data> 中华为 App ID 的键

    /**
     * Passes initialize=false so no static initializer runs; any Throwable, including linkage
     * errors, counts as absent.
     */
    public static boolean hasClass(String n) { try { Class.forName(n, false, GjAuthPlugin.class.getClassLoader());
        return true; } catch (Throwable t) { return false; } }
    /**
     * getPackageInfo throws when the package is not found, and that is caught and returned as
     * false.
     */
    public static boolean installed(Context c, String p) { try { c.getPackageManager().getPackageInfo(p, 0);
        return true; } catch (Throwable t) { return false; } }

    // JS：{wechat, huawei, detail}——有 SDK 类 + 已装 App + 有 AppId 才为 true；每次调用时重新检测，不缓存。
    @PluginMethod
    public void available(PluginCall call) {
        // The detail flags repeat the same checks that wxReady/hwReady combine, so wechat is true
        // exactly when wxSdk, wxApp and wxId are all true.
        Context ctx = getContext();
        // detail：逐项诊断（wxSdk/wxApp/wxId/hwSdk/hms/hwId）。
        JSObject d = new JSObject();
        d.put("wxSdk", hasClass(WX_FACTORY) && hasClass(WX_HANDLER));
        d.put("wxApp", installed(ctx, WX_PKG));
        d.put("wxId", !wxAppId(ctx).isEmpty());
        d.put("hwSdk", hasClass(HW_MGR) && hasClass(HW_HELPER));
        d.put("hms", installed(ctx, HMS_PKG));
        d.put("hwId", !hwAppId(ctx).isEmpty());
        JSObject ret = new JSObject();
        ret.put("wechat", wxReady(ctx));
        ret.put("huawei", hwReady(ctx));
        ret.put("detail", d);
        call.resolve(ret);
    }

    // 微信路径：AppId 合法 + 微信已装 + SDK 类可加载 才返回 true（类用 hasClass 按名查、不初始化）。
    public static boolean wxReady(Context ctx) {
        // Short-circuits, so the app ID resource is read only after the classes and the package
        // check pass.
        return hasClass(WX_FACTORY) && hasClass(WX_HANDLER) && installed(ctx, WX_PKG)
            && !wxAppId(ctx).isEmpty();
    }

    // 取微信 AppId：读资源 gj_wechat_appid，剔首尾空白；不符合 wx+8~32 位字母数字则视为未配置 → ""。
    public static String wxAppId(Context ctx) {
        // Example: " wx12ab34cd " trims to "wx12ab34cd", which has 8 characters after "wx" and is
        // returned; "wx1234" has only 4 and gives "".
        String id = res(ctx, R.string.gj_wechat_appid).trim();
        return id.matches("wx[0-9A-Za-z]{8,32}") ? id : "";
    }

    // 读字符串资源并剔首尾空白；取不到返回 ""。
    private static String res(Context c, int id) {
        // A missing resource throws, and that is caught and turned into "".
        try { String v = c.getString(id);
            return v == null ? "" : v.trim(); } catch (Throwable t) { return ""; }
    }

    // 微信回包：只处理登录授权回包，把 code/state 交给等待中的登录请求。
    public static void onWxResp(Object resp) {
        if (resp == null) return;
        try {
            // getType is looked up on the runtime class. Any other type value, or a failed lookup,
            // returns before wxPending is touched, so the waiting login stays pending.
            Object type = resp.getClass().getMethod("getType").invoke(resp);
            if (!(type instanceof Integer) || (Integer) type != WX_TYPE_AUTH) return;
        } catch (Throwable t) { return; }
        PluginCall call = wxPending.getAndSet(null);   // 取走即失效：超时/重入/多次回调只回一次
        // Null when the call already timed out, was superseded, or was settled by an earlier
        // response; this response is then dropped.
        if (call == null) return;
        try {
            // errCode 为 -2/-4 视为取消，其余非 0 为失败。
            java.lang.reflect.Field fErr = resp.getClass().getField("errCode");
            int errCode = fErr.getInt(resp);
            if (errCode != 0) {
                String reason = errCode == -2 || errCode == -4 ? "cancel" : "failed";
                call.reject("wechat errCode " + errCode, reason, null, null);
                return;
            }
            Object code = resp.getClass().getField("code").get(resp);
            Object state = resp.getClass().getField("state").get(resp);
            // A null code, or one whose string form is empty, is treated as failure even though
            // errCode was 0.
            if (code == null || String.valueOf(code).isEmpty()) {
                call.reject("wechat no code", "failed", null, null);
                return;
            }
            JSObject o = new JSObject();
            o.put("code", String.valueOf(code));
            // A missing state becomes "" so the JS side always receives the key.
            o.put("state", state == null ? "" : String.valueOf(state));
            call.resolve(o);
        } catch (Throwable t) {
            // The call has already been removed from wxPending, so this catch is what keeps it
            // from being left unsettled.
            call.reject("wechat resp", "failed", null, null);
        }
    }

    // 已创建的微信 API 实例，未创建时为 null。
    public static Object wxApiIfInit() { return wxApiObj; }

    // 微信 API 实例懒加载：首次使用或 AppId 变化时创建并 registerApp。
    private static synchronized Object wxApi(Context ctx, String appId) throws Exception {
        // The cache hits only when the app ID is the same; a different ID builds and registers a
        // new instance, replacing the old one.
        if (wxApiObj != null && appId.equals(wxApiId)) {
            return wxApiObj;
        }
        // The application context is used, so the static cache never holds on to an activity.
        Object api = Class.forName(WX_FACTORY)
            .getMethod("createWXAPI", Context.class, String.class, boolean.class)
            .invoke(null, ctx.getApplicationContext(), appId, Boolean.TRUE);
        Class.forName(WX_API).getMethod("registerApp", String.class).invoke(api, appId);
        wxApiObj = api;
        wxApiId = appId;
        return api;
    }

    /**
     * Validates readiness and state, builds a SendAuth request, puts the call in wxPending, sends
     * the request, then arms a timeout. The call is settled later by onWxResp, by the timeout, or
     * by a newer login.
     */
    private void wxLogin(PluginCall call, String state) {
        Context ctx = getContext();
        if (!wxReady(ctx)) {
            call.reject("wechat not ready", "not_ready", null, null);
            return;
        }
        // state 原样透传，不合规（非 [A-Za-z0-9_-]{1,64}）则置空。
        if (state == null || !state.matches("[A-Za-z0-9_-]{1,64}")) {
            state = "";
        }
        try {
            // wxReady just passed, so this app ID is non-empty and matches the pattern.
            Object api = wxApi(ctx, wxAppId(ctx));
            Class<?> reqC = Class.forName(WX_REQ);
            Object req = reqC.getConstructor().newInstance();
            reqC.getField("scope").set(req, "snsapi_userinfo");
            reqC.getField("state").set(req, state);
            // 置挂起，顶替旧挂起（旧的取消，防串单）
            PluginCall prev = wxPending.getAndSet(call);
            if (prev != null) {
                prev.reject("superseded", "cancel", null, null);
            }
            // The call was stored before sending, so a response that arrives as soon as the
            // request goes out still finds it.
            Object sent = Class.forName(WX_API).getMethod("sendReq", Class.forName(WX_BASEREQ)).invoke(api, req);
            if (!Boolean.TRUE.equals(sent)) {
                // Clears the slot only if it still holds this call; if something replaced it
                // meanwhile, this call is not rejected a second time.
                if (wxPending.compareAndSet(call, null)) {
                    call.reject("wechat sendReq false", "failed", null, null);
                }
                return;
            }
            // 超时仍未收到回包则按取消处理。
            MAIN.postDelayed(new ShellActionTask(1, call), WX_TIMEOUT_MS);
        } catch (Throwable t) {
            // Clears only this call's entry. A previous call rejected just above stays rejected.
            wxPending.compareAndSet(call, null);
            Log.w(TAG, "wechat login: " + t.getClass().getSimpleName());
            call.reject("wechat failed", "failed", null, null);
        }
    }

    // 微信登录超时：本次请求仍在挂起则按取消处理。
    static void onWxTimeout(PluginCall call) {
        // Example: login A times out after login B replaced it. compareAndSet(A, null)
        // fails, so B keeps waiting and A, already rejected as superseded, is not rejected
        // again.
        if (wxPending.compareAndSet(call, null)) {
            call.reject("wechat timeout", "cancel", null, null);
        }
    }

    // 华为路径：SDK 类可加载 + HMS 已装 + AppId 合法 才返回 true。
    public static boolean hwReady(Context ctx) {
        return hasClass(HW_MGR) && hasClass(HW_HELPER) && installed(ctx, HMS_PKG)
            && !hwAppId(ctx).isEmpty();
    }

    // 取华为 App ID：先读资源 gj_huawei_appid，不合规则改读本应用 meta-data（去掉 "appid=" 前缀）；
    //   都不是 4~20 位数字则返回 ""。
    public static String hwAppId(Context ctx) {
        // Example: a resource of "10012345" (8 digits) is returned directly; "abc" or "" falls
        // through to the meta-data lookup.
        String id = res(ctx, R.string.gj_huawei_appid);
        if (id.matches("[0-9]{4,20}")) {
            return id;
        }
        try {
            android.content.pm.ApplicationInfo ai = ctx.getPackageManager()
                .getApplicationInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            // metaData is null when the app declares no meta-data, and that leads to "".
            Object v = ai == null || ai.metaData == null ? null : ai.metaData.get(HW_META);
            // Example: "appid=10012345" becomes "10012345". A value stored as a number also
            // passes, through String.valueOf.
            id = v == null ? "" : String.valueOf(v).replace("appid=", "").trim();
        } catch (Throwable t) {
            id = "";
        }
        return id.matches("[0-9]{4,20}") ? id : "";
    }

    @PluginMethod
    public void login(PluginCall call) {
        // The comparison is case-sensitive, and a missing provider ("") is rejected as
        // bad_provider.
        String provider = call.getString("provider", "");
        if ("wechat".equals(provider)) {
            wxLogin(call, call.getString("state", ""));
        } else if ("huawei".equals(provider)) {
            hwLogin(call);
        } else {
            call.reject("bad provider", "bad_provider", null, null);
        }
    }

    // 华为路径：以授权码模式构造参数，拉起 HMS 登录页，结果回到 hwResult。
    private void hwLogin(PluginCall call) {
        AppCompatActivity activity = getActivity();
        // An activity is required both for getService and to launch the sign-in intent.
        if (activity != null && hwReady(getContext())) {
            try {
                Class<?> paramsC = Class.forName(HW_PARAMS);
                Class<?> helperC = Class.forName(HW_HELPER);
                Class<?> mgrC = Class.forName(HW_MGR);
                // The params are built from DEFAULT_AUTH_REQUEST_PARAM, with setAuthorizationCode
                // applied, then passed to createParams. The resulting service supplies the sign-in
                // Intent.
                Object defaults = paramsC.getField("DEFAULT_AUTH_REQUEST_PARAM").get(null);
                Object helper = helperC.getConstructor(paramsC).newInstance(defaults);
                Object withCode = helperC.getMethod("setAuthorizationCode").invoke(helper);
                Object params = helperC.getMethod("createParams").invoke(withCode);
                Object service = mgrC.getMethod("getService", Activity.class, paramsC).invoke(null, activity, params);
                Object intent = Class.forName(HW_SERVICE).getMethod("getSignInIntent").invoke(service);
                if (!(intent instanceof Intent)) {
                    call.reject("huawei no intent", "failed", null, null);
                    return;
                }
                // "hwResult" must match the @ActivityCallback method name, because Capacitor
                // routes the result by that string; renaming either one breaks the callback.
                startActivityForResult(call, (Intent) intent, "hwResult");
            } catch (Throwable t) {
                Log.w(TAG, "huawei login: " + t.getClass().getSimpleName());
                call.reject("huawei failed", "failed", null, null);
            }
            return;
        }
        call.reject("huawei not ready", "not_ready", null, null);
    }

    // 华为登录页返回：解析授权结果，成功则回传 code。
    @ActivityCallback
    private void hwResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        try {
            // A null result or null data is still passed to parseAuthResultFromIntent rather than
            // being handled here.
            Intent data = result == null ? null : result.getData();
            Class<?> mgrC = Class.forName(HW_MGR);
            Class<?> taskC = Class.forName(HW_TASK);
            Object task = mgrC.getMethod("parseAuthResultFromIntent", Intent.class).invoke(null, data);
            Object ok = task == null ? null : taskC.getMethod("isSuccessful").invoke(task);
            // Every unsuccessful task, including a null task, is reported with the reason
            // "cancel", not "failed".
            if (!Boolean.TRUE.equals(ok)) {
                call.reject("huawei cancel", "cancel", null, null);
                return;
            }
            Object account = taskC.getMethod("getResult").invoke(task);
            // Reaching here requires a successful task; a null account or empty code is then
            // reported as failure below.
            Object code = account == null ? null
                : Class.forName(HW_ACCOUNT).getMethod("getAuthorizationCode").invoke(account);
            if (code != null && !String.valueOf(code).isEmpty()) {
                JSObject o = new JSObject();
                o.put("code", String.valueOf(code));
                call.resolve(o);
                return;
            }
            call.reject("huawei no code", "failed", null, null);
        } catch (Throwable t) {
            // Reflection errors and SDK exceptions all end here as "failed".
            call.reject("huawei resp", "failed", null, null);
        }
    }
}
