/*
 * Implements the GjFusion plugin: one-tap phone sign-in through the Alibaba Cloud fusion
 * number-auth SDK. warm(), login() and cancel() are the JS entry points. Every warm-up and sign-in
 * is one FusionAuthListener, kept in runs under its own number until it ends; each step and each
 * SDK callback carries that number, so a step of a sign-in that has ended does nothing. The steps
 * are the static call… methods, run later or on the main thread through the small *Task classes;
 * SDK objects are built and destroyed on the bridge's plugin thread.
 */
package com.fentador.guanji;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alicom.fusion.auth.AlicomFusionAuthCallBack;
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack;
import com.alicom.fusion.auth.AlicomFusionBusiness;
import com.alicom.fusion.auth.AlicomFusionEvent;
import com.alicom.fusion.auth.HalfWayVerifyResult;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

// 本机号码一键登录：预热 SDK 业务对象，拉起号码授权页，把 SDK 的登录 token 回给页面。
@CapacitorPlugin(name = "GjFusion")
public class GjFusionPlugin extends Plugin {

    static final String TAG = "GjFusion";
    static final int WARM_TRIES = 3;                 // 预热最多试几次（含第一次）
    static final long WARM_RETRY_MS = 800;           // 预热被拒后隔多久再试
    static final long CLEAN_STEP_MS = 100;           // 等上一次登录拆完：每次查看的间隔
    static final long CLEAN_MAX_MS = 2000;           // 最多等这么久，之后照常开场
    static final long CLEAN_SETTLE_MS = 150;         // 拆完后再缓一拍，让 SDK 放掉资源
    static final long RESUME_MS = 1500;              // 回到前台而授权页无结果时，隔多久结束登录

    /** Every step that touches the SDK's pages or the runs' calls runs on this handler. */
    final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger seq = new AtomicInteger();
    // 进行中的预热与登录，按编号；结束即移除
    final Map<Integer, FusionAuthListener> runs = new ConcurrentHashMap<>();
    // 已结束、尚未销毁的业务对象
    final Set<AlicomFusionBusiness> ended = ConcurrentHashMap.newKeySet();
    volatile int login;                              // 最近一次登录的编号，0 = 没有
    FusionAuthListener warm;                         // 预热好的业务（主线程读写）

    // JS：{scheme, token} → {ok} 或 {ok:false, code}；预热好的业务留给之后 scheme/token 相同的 login
    @PluginMethod
    public void warm(PluginCall call) {
        FusionAuthListener l = new FusionAuthListener(this, seq.incrementAndGet(), call, true);
        runs.put(l.n, l);
        // 新的预热顶替旧的热备
        main.post(new PluginActionTask(this, 1));
        getBridge().execute(new AuthCallbackTask(this, l.scheme, getContext(), l.token, l.n));
    }

    // JS：{scheme, token, template, …授权页文案} → {ok, token} / {ok:false, code} / {ok:false, other:true}
    @PluginMethod
    public void login(PluginCall call) {
        FusionAuthListener l = new FusionAuthListener(this, seq.incrementAndGet(), call, false);
        int prev = login;
        runs.put(l.n, l);
        login = l.n;
        // 新的登录顶替上一次：先结束上一次，再看能否接手热备
        if (prev != 0) main.post(new FusionDispatchTask(this, prev, 3));
        main.post(new FusionDispatchTask(this, l.n, 1));
    }

    // JS：结束进行中的登录，等待中的 login 以 {ok:false, cancelled:true} 返回
    @PluginMethod
    public void cancel(PluginCall call) {
        main.post(new PluginActionTask(this, 0));
        call.resolve();
    }

    @Override
    protected void handleOnResume() {
        int n = login;
        if (n != 0) main.post(new TimedPluginTask(this, n, RESUME_MS, 2));
    }

    @Override
    protected void handleOnDestroy() {
        callFinish(this, login);
        callUnwarm(this);
        getBridge().execute(new PluginActionTask(this, 2));
    }

    /** true only for a well-formed https URL with a host. */
    public static boolean https(String url) {
        try {
            URI u = new URI(url);
            return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && !u.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    static JSObject answer(boolean ok) {
        JSObject o = new JSObject();
        o.put("ok", ok);
        return o;
    }

    // 登录有了结果：回给页面（只回一次），再结束这次登录
    static void settle(FusionAuthListener l, int n, JSObject result) {
        GjFusionPlugin p = l.plugin;
        if (p.runs.get(n) != l || l.call == null) return;
        l.call.resolve(result);
        l.call = null;
        p.main.post(new FusionDispatchTask(p, n, 3));
    }

    // ===== 预热 =====

    /** spawn-init, on the plugin thread: builds the business and hands the token to the SDK. */
    static void callSpawnInit(GjFusionPlugin p, String scheme, Context context, String token, int n) {
        FusionAuthListener l = p.runs.get(n);
        if (l == null) return;
        AlicomFusionBusiness b = new AlicomFusionBusiness();
        l.business = b;
        b.setAlicomFusionAuthCallBack(l);
        b.initWithToken(context, scheme, token);
    }

    /** spawn-init ready: the SDK accepted the warm-up's token; the business is kept warm. */
    static void callSpawnInitReady(int n, AlicomFusionBusiness b, GjFusionPlugin p) {
        FusionAuthListener l = p.runs.get(n);
        if (l == null || l.business != b) return;
        p.runs.remove(n);
        if (p.warm != null) callUnwarm(p);
        p.warm = l;
        l.call.resolve(answer(true));
        l.call = null;
    }

    /** spawn-init cleanup, on the plugin thread: the refused business goes; the warm-up is tried again later. */
    static void callSpawnInitCleanup(int n, AlicomFusionBusiness b, GjFusionPlugin p) {
        b.destroy();
        p.main.postDelayed(new FusionDispatchTask(p, n, 4), WARM_RETRY_MS);
    }

    static void callWarmRetry(GjFusionPlugin p, int n) {
        FusionAuthListener l = p.runs.get(n);
        if (l == null) return;
        if (++l.tries < WARM_TRIES) {
            p.getBridge().execute(new AuthCallbackTask(p, l.scheme, p.getContext(), l.token, n));
            return;
        }
        p.runs.remove(n);
        l.call.resolve(answer(false).put("code", l.code));
        l.call = null;
    }

    /** unwarm: the business kept warm can no longer be used; it is torn down. */
    static void callUnwarm(GjFusionPlugin p) {
        FusionAuthListener w = p.warm;
        if (w == null) return;
        p.warm = null;
        p.ended.add(w.business);
        p.getBridge().execute(new FusionBusinessTask(p, w.business, w.n, 0));
    }

    // ===== 登录 =====

    /** adopt warm: takes the warm business when scheme and token match, else spawns one. */
    static void callAdoptWarm(GjFusionPlugin p, int n) {
        FusionAuthListener l = p.runs.get(n);
        if (l == null) return;
        FusionAuthListener w = p.warm;
        if (w != null && w.scheme.equals(l.scheme) && w.token.equals(l.token)) {
            p.warm = null;
            l.business = w.business;
            l.business.setAlicomFusionAuthCallBack(l);
            // 热备的 token 早已校验通过，SDK 不会再回调，这里替它补上这一次
            p.main.post(new ShellActionTask(0, l));
            return;
        }
        if (w != null) callUnwarm(p);
        p.getBridge().execute(new AuthCallbackTask(p, l.scheme, p.getContext(), l.token, n));
    }

    /** when clean: starts at once unless an ended business is still being torn down. */
    static void callWhenClean(GjFusionPlugin p, int n) {
        if (!p.runs.containsKey(n)) return;
        if (p.ended.isEmpty()) p.main.post(new FusionDispatchTask(p, n, 0));
        else p.main.postDelayed(new TimedPluginTask(p, n, CLEAN_STEP_MS, 0), CLEAN_STEP_MS);
    }

    /** when-clean retry: looks again every step until clean or CLEAN_MAX_MS, then waits the settle delay. */
    static void callWhenCleanRetry(GjFusionPlugin p, int n, long waited) {
        if (!p.runs.containsKey(n)) return;
        if (!p.ended.isEmpty() && waited < CLEAN_MAX_MS) {
            p.main.postDelayed(new TimedPluginTask(p, n, waited + CLEAN_STEP_MS, 0), CLEAN_STEP_MS);
            return;
        }
        p.main.postDelayed(new TimedPluginTask(p, n, waited, 1), CLEAN_SETTLE_MS);
    }

    static void callWhenCleanDelay(GjFusionPlugin p, int n, long waited) {
        Log.d(TAG, "sign-in " + n + " starts after " + waited + " ms of teardown");
        callStart(p, n);
    }

    /** start: the SDK scene of the call's template, on the current activity. */
    static void callStart(GjFusionPlugin p, int n) {
        FusionAuthListener l = p.runs.get(n);
        if (l == null || l.call == null) return;
        l.pageOpen = true;
        l.business.startSceneWithTemplateId(p.getActivity(), l.template, new FusionUiListener(l));
    }

    static void callOnOther(GjFusionPlugin p, FusionNumberAuthModel model) {
        for (FusionAuthListener l : p.runs.values()) {
            if (l.model == model) settle(l, l.n, answer(false).put("other", true));
        }
    }

    /** resume: back in front with the page open and no result; the sign-in ends after delay. */
    static void callResume(GjFusionPlugin p, int n, long delay) {
        FusionAuthListener l = p.runs.get(n);
        if (l == null || !l.pageOpen || l.call == null) return;
        p.main.postDelayed(new FusionDispatchTask(p, n, 3), delay);
    }

    /**
     * finish: ends the sign-in. A call still waiting is settled as cancelled; its scene is stopped
     * and its business torn down on the plugin thread.
     */
    static void callFinish(GjFusionPlugin p, int n) {
        FusionAuthListener l = p.runs.remove(n);
        if (l == null) return;
        if (l.call != null) l.call.resolve(answer(false).put("code", "cancel").put("cancelled", true));
        l.call = null;
        AlicomFusionBusiness b = l.business;
        if (b == null) return;
        p.ended.add(b);
        b.stopSceneWithTemplateId(l.template);
        p.getBridge().execute(new FusionBusinessTask(p, b, n, 0));
    }

    static void callCancel(GjFusionPlugin p) {
        callFinish(p, p.login);
    }

    /** teardown, on the plugin thread: destroys an ended business once. */
    static void callTeardown(int n, AlicomFusionBusiness b, GjFusionPlugin p) {
        if (!p.ended.contains(b)) return;
        b.destroy();
        p.ended.remove(b);
    }

    /** finish leftovers, when the plugin goes away: destroys every ended business not yet torn down. */
    static void callFinishLeftovers(GjFusionPlugin p) {
        for (AlicomFusionBusiness b : p.ended) b.destroy();
        p.ended.clear();
    }

    /**
     * One warm-up or sign-in, and the SDK's result callback for it. The SDK calls back on its own
     * threads; each callback posts its step to the main thread with this run's number.
     */
    public static final class FusionAuthListener implements AlicomFusionAuthCallBack {
        final GjFusionPlugin plugin;
        final int n;
        final boolean warm;
        final String scheme;
        final String token;
        final String template;
        final JSObject opts;
        PluginCall call;                             // 等待结果的 JS 调用，回过即置 null
        volatile AlicomFusionBusiness business;
        FusionNumberAuthModel model;                 // 号码授权页
        boolean pageOpen;
        int tries;                                   // 预热已重试次数
        String code;                                 // 预热最后一次被拒的 code

        FusionAuthListener(GjFusionPlugin plugin, int n, PluginCall call, boolean warm) {
            this.plugin = plugin;
            this.n = n;
            this.call = call;
            this.warm = warm;
            this.scheme = call.getString("scheme", "");
            this.token = call.getString("token", "");
            this.template = call.getString("template", "");
            this.opts = call.getData();
        }

        @Override
        public void onSDKTokenAuthSuccess() {
            // 预热的业务留作热备；登录的业务接着开场
            plugin.main.post(warm ? new FusionBusinessTask(n, business, plugin) : new FusionDispatchTask(this, n, 5));
        }

        @Override
        public void onSDKTokenAuthFailure(AlicomFusionEvent event) {
            plugin.main.post(new StringActionTask(this, event.getErrorCode(), n, 1));
        }

        @Override
        public void onVerifySuccess(String token, String nodeName, AlicomFusionEvent event) {
            plugin.main.post(new DualStringActionTask(this, token, n, nodeName, 0));
        }

        @Override
        public void onHalfWayVerifySuccess(String nodeName, String maskToken, AlicomFusionEvent event, HalfWayVerifyResult result) {
            plugin.main.post(new AuthCallbackTask(this, nodeName, n, result, maskToken));
        }

        @Override
        public void onVerifyFailed(AlicomFusionEvent event, String nodeName) {
            plugin.main.post(new DualStringActionTask(this, event.getErrorCode(), n, nodeName, 1));
        }

        @Override
        public void onTemplateFinish(AlicomFusionEvent event) {
            plugin.main.post(new StringActionTask(this, event.getErrorCode(), n, 2));
        }

        @Override
        public void onAuthEvent(AlicomFusionEvent event) {
            plugin.main.post(new StringActionTask(this, event.getErrorCode(), n, 3));
        }

        @Override
        public void onVerifyInterrupt(AlicomFusionEvent event) {
            plugin.main.post(new StringActionTask(this, event.getErrorCode(), n, 0));
        }

        // token 通过：不在 SDK 的回调里开场，排到主线程队尾，等上一次登录拆完
        static void callSdkTokenAuthSuccess(FusionAuthListener l, int n) {
            if (l.plugin.runs.get(n) != l) return;
            l.plugin.main.post(new FusionDispatchTask(l.plugin, n, 2));
        }

        static void callSdkTokenAuthFailure(FusionAuthListener l, String code, int n) {
            GjFusionPlugin p = l.plugin;
            if (p.runs.get(n) != l) return;
            if (!l.warm) {
                settle(l, n, answer(false).put("code", code));
                return;
            }
            l.code = code;
            p.getBridge().execute(new FusionBusinessTask(p, l.business, n, 1));
        }

        static void callVerifySuccess(FusionAuthListener l, String token, int n, String nodeName) {
            settle(l, n, answer(true).put("token", token));
        }

        static void callVerifyFailed(FusionAuthListener l, String code, int n, String nodeName) {
            settle(l, n, answer(false).put("code", code));
        }

        // 半程校验通过：登录仍在等结果就让场景继续，最终结果由 onVerifySuccess 给出
        static void callHalfWayVerifySuccess(FusionAuthListener l, String nodeName, int n, HalfWayVerifyResult result, String maskToken) {
            if (l.plugin.runs.get(n) != l || l.call == null) return;
            result.verifyResult(true);
        }

        static void callVerifyInterrupt(FusionAuthListener l, String code, int n) {
            settle(l, n, answer(false).put("code", code).put("cancelled", true));
        }

        static void callTemplateFinish(FusionAuthListener l, String code, int n) {
            callFinish(l.plugin, n);
        }

        static void callAuthEvent(FusionAuthListener l, String code, int n) {
            if (l.plugin.runs.get(n) == l) Log.d(TAG, "sign-in " + n + " event " + code);
        }
    }

    /**
     * The SDK's page callback for one sign-in: the phone-number page is dressed by
     * GjFusionUi.authPage, the SDK's other pages get GjFusionUi.graphDecor; its go is the
     * other-number button.
     */
    public static final class FusionUiListener implements AlicomFusionAuthUICallBack, GjFusionUi.Other {
        final FusionAuthListener run;
        Activity page;                               // SDK 其它页所在的 Activity

        FusionUiListener(FusionAuthListener run) {
            this.run = run;
        }

        @Override
        public void onPhoneNumberVerifyUICustomView(String templateId, String nodeId, FusionNumberAuthModel model) {
            run.model = model;
            run.plugin.main.post(new PluginStepTask(this, 0));
        }

        @Override
        public void onPhoneNumberVerifyUICustomViewError(String templateId, String nodeId, Activity page) {
            this.page = page;
            run.plugin.main.post(new PluginStepTask(this, 1));
        }

        @Override
        public void onSMSSendVerifyUICustomView(String templateId, String nodeId, Activity page) {
            this.page = page;
            run.plugin.main.post(new PluginStepTask(this, 2));
        }

        @Override
        public void onSMSCodeVerifyUICustomView(String templateId, String nodeId, Activity page) {
            this.page = page;
            run.plugin.main.post(new PluginStepTask(this, 3));
        }

        @Override
        public void go(FusionNumberAuthModel model) {
            run.plugin.main.post(new MultiTargetTask(2, run.plugin, model));
        }

        static void callPhoneNumberVerifyUi(FusionUiListener h) {
            FusionAuthListener l = h.run;
            if (l.plugin.runs.get(l.n) != l) return;
            GjFusionUi.authPage(l.plugin.getActivity(), l.model, l.opts, h);
        }

        static void callPhoneNumberVerifyUiError(FusionUiListener h) {
            graph(h);
        }

        static void callSmsSendVerifyUi(FusionUiListener h) {
            graph(h);
        }

        static void callSmsCodeVerifyUi(FusionUiListener h) {
            graph(h);
        }

        // SDK 的其它页：铺 logo + 品牌名 + 提示语
        private static void graph(FusionUiListener h) {
            if (h.run.plugin.runs.get(h.run.n) == h.run) GjFusionUi.graphDecor(h.page, h.run.opts);
        }
    }
}
