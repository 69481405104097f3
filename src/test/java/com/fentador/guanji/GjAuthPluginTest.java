/*
 * GjAuth through Capacitor's bridge as the page calls it. The test plays WeChat and HMS: it
 * installs their packages and sends their answers (WeChat's through WXEntryActivity, HMS's as the
 * sign-in activity's result).
 */
package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.fentador.guanji.wxapi.WXEntryActivity;
import com.huawei.hms.support.account.AccountAuthManager;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each test drives GjAuth through the MainActivity that AppStart.launch opens. post sends a bridge
 * call and returns its callback id, and answer reads the result for that id. Installing fake
 * packages switches what the plugin sees as available.
 */
@RunWith(RobolectricTestRunner.class)
public class GjAuthPluginTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Each test is a fresh process: drop the WeChat API that GjAuthPlugin cached with an
        // earlier test's application and any login left waiting (statics outlive Robolectric's
        // per-test application).
        for (String f : new String[]{"wxApiObj", "wxApiId", "wxPending"}) {
            // The fields are static, so get and set take null as their target. AtomicReference
            // fields are emptied in place, and any other field is set to null.
            java.lang.reflect.Field fd = GjAuthPlugin.class.getDeclaredField(f);
            fd.setAccessible(true);
            if (fd.getType() == AtomicReference.class) ((AtomicReference<?>) fd.get(null)).set(null);
            else fd.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));
    }

    private void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        // A PackageInfo with only a package name is enough for the package manager to report that
        // package as installed.
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    // Posts a GjAuth call as the page does and returns its callback id.
    private String post(String method, String options) throws Exception {
        return AppStart.send(activity, "GjAuth", method, options);
    }

    private String lastJs() {
        // The main looper is idled first so any posted evaluateJavascript has run. A missing
        // script reads as "", so string comparisons never see null.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    private JSONObject answer(String id) throws Exception {
        return AppStart.answer(activity, id);
    }

    private String error(String id) throws Exception {
        JSONObject r = answer(id);
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("error").getString("code");
    }

    private Intent startedByPlugin() throws Exception {
        // The start may be posted rather than immediate, so this polls up to 500 times with 10 ms
        // sleeps (about 5 s), idling the main looper in between.
        for (int i = 0; i < 500; i++) {
            Intent in = shadowOf(app).getNextStartedActivity();
            if (in != null) return in;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    // Plays WeChat: takes the request the plugin sent and answers it through WXEntryActivity.
    private Intent wxRequest() throws Exception {
        Intent req = startedByPlugin();
        assertEquals(WXAPIFactory.WX_PKG, req.getPackage());
        return req;
    }

    private void wxAnswer(Intent req, int errCode, String code) {
        // The answer copies the request's type and state back, as a real reply would carry them,
        // so the plugin can match it to the waiting login.
        Intent a = new Intent(app, WXEntryActivity.class)
            .putExtra(WXAPIFactory.EXTRA_TYPE, req.getIntExtra(WXAPIFactory.EXTRA_TYPE, 0))
            .putExtra(WXAPIFactory.EXTRA_ERR, errCode)
            .putExtra(WXAPIFactory.EXTRA_CODE, code)
            .putExtra(WXAPIFactory.EXTRA_STATE, req.getStringExtra(WXAPIFactory.EXTRA_STATE));
        Robolectric.buildActivity(WXEntryActivity.class, a).create();
    }

    private String wxLogin(String state) throws Exception {
        return post("login", "{\"provider\":\"wechat\",\"state\":\"" + state + "\"}");
    }

    // wechat huawei, then detail wxSdk wxApp wxId hwSdk hms hwId.
    private String available() throws Exception {
        JSONObject d = answer(post("available", "{}")).getJSONObject("data");
        JSONObject x = d.getJSONObject("detail");
        StringBuilder b = new StringBuilder(d.getBoolean("wechat") + " " + d.getBoolean("huawei"));
        // Joining the flags into one space-separated line lets a single assertEquals compare the
        // whole availability state.
        for (String k : new String[]{"wxSdk", "wxApp", "wxId", "hwSdk", "hms", "hwId"}) b.append(' ').append(x.getBoolean(k));
        return b.toString();
    }

    @Test
    public void availableNeedsSdkAppAndId() throws Exception {
        // The SDK and id flags are true from the start, so each provider turns true only once its
        // app package is installed.
        assertEquals("false false true false true true false true", available());
        install(WXAPIFactory.WX_PKG);
        assertEquals("true false true true true true false true", available());
        install(AccountAuthManager.HMS_PKG);
        assertEquals("true true true true true true true true", available());
    }

    @Test
    public void wechatLoginResolvesWithCodeAndState() throws Exception {
        String id = wxLogin("s-1_A");
        assertEquals("not_ready", error(id));
        install(WXAPIFactory.WX_PKG);
        id = wxLogin("s-1_A");
        Intent req = wxRequest();
        assertEquals("wx0000000000000000", req.getStringExtra(WXAPIFactory.EXTRA_APPID));
        assertEquals("snsapi_userinfo", req.getStringExtra(WXAPIFactory.EXTRA_SCOPE));
        wxAnswer(req, 0, "C0DE");
        JSONObject r = answer(id);
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals("C0DE", r.getJSONObject("data").getString("code"));
        assertEquals("s-1_A", r.getJSONObject("data").getString("state"));
    }

    @Test
    public void wechatStateFilterAndErrors() throws Exception {
        install(WXAPIFactory.WX_PKG);
        // A 64-character array of '\0' with each one replaced by 'a' gives exactly 64 letters.
        String max = new String(new char[64]).replace('\0', 'a');
        // Each pair is a requested state and the state expected in the request. A space, 65
        // characters and '<' each give "", while exactly 64 letters pass through unchanged.
        String[][] cases = {{"a b", ""}, {max + "b", ""}, {max, max}, {"x<y", ""}};
        for (String[] c : cases) {
            String id = wxLogin(c[0]);
            Intent req = wxRequest();
            assertEquals(c[0], c[1], req.getStringExtra(WXAPIFactory.EXTRA_STATE));
            // errCode -2 settles as cancel. Below, -5 settles as failed, and so does success with
            // an empty code.
            wxAnswer(req, -2, null);
            assertEquals("cancel", error(id));
        }
        String id = wxLogin("s");
        wxAnswer(wxRequest(), -5, null);
        assertEquals("failed", error(id));
        id = wxLogin("s");
        wxAnswer(wxRequest(), 0, "");
        assertEquals("failed", error(id));
        // Provider names are matched case-sensitively, so "WeChat" is refused as bad_provider.
        assertEquals("bad_provider", error(post("login", "{\"provider\":\"WeChat\"}")));
    }

    @Test
    public void wechatTimeoutSettlesOnce() throws Exception {
        install(WXAPIFactory.WX_PKG);
        String a = wxLogin("a");
        wxRequest();
        // A one-second gap makes A's timeout fall due one second before B's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String b = wxLogin("b");
        Intent reqB = wxRequest();
        // Starting B settles A as cancel, and the last script mentions superseded.
        assertEquals("cancel", error(a));
        String superseded = lastJs();
        assertTrue(superseded, superseded.contains("superseded"));
        // A's timeout comes due first: A is already settled and B keeps waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GjAuthPlugin.WX_TIMEOUT_MS - 1000));
        assertEquals(superseded, lastJs());
        wxAnswer(reqB, 0, "B0");
        assertTrue(answer(b).getBoolean("success"));
        String resolved = lastJs();
        // Once B has resolved, its own timeout passing evaluates no further script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GjAuthPlugin.WX_TIMEOUT_MS));
        assertEquals(resolved, lastJs());
        // No answer at all: the timeout rejects as cancel, and a late answer is dropped.
        String c = wxLogin("c");
        Intent reqC = wxRequest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GjAuthPlugin.WX_TIMEOUT_MS));
        assertEquals("cancel", error(c));
        String timedOut = lastJs();
        assertTrue(timedOut, timedOut.contains("wechat timeout"));
        // An answer after the timeout evaluates no script, so the settled cancel stands.
        wxAnswer(reqC, 0, "late");
        assertEquals(timedOut, lastJs());
    }

    // Plays HMS: answers the sign-in intent the plugin started with the given result data.
    private JSONObject hwLogin(Intent data) throws Exception {
        String id = post("login", "{\"provider\":\"huawei\"}");
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult started = null;
        // The sign-in activity is started for a result, so this polls the activity's own record
        // rather than the application's.
        for (int i = 0; i < 500 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = sa.getNextStartedActivityForResult();
            if (started == null) Thread.sleep(10);
        }
        assertEquals(AccountAuthManager.HMS_PKG, started.intent.getPackage());
        // Null data is returned as RESULT_CANCELED and anything else as RESULT_OK, which covers
        // the cancel case and the two coded cases.
        sa.receiveResult(started.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return answer(id);
    }

    @Test
    public void huaweiLoginUsesActivityResult() throws Exception {
        assertEquals("not_ready", error(post("login", "{\"provider\":\"huawei\"}")));
        install(AccountAuthManager.HMS_PKG);
        JSONObject ok = hwLogin(new Intent().putExtra(AccountAuthManager.EXTRA_CODE, "HW1"));
        assertEquals("HW1", ok.getJSONObject("data").getString("code"));
        JSONObject cancel = hwLogin(null);
        assertEquals("cancel", cancel.getJSONObject("error").getString("code"));
        JSONObject empty = hwLogin(new Intent().putExtra(AccountAuthManager.EXTRA_CODE, ""));
        assertEquals("failed", empty.getJSONObject("error").getString("code"));
    }

    // A context whose gj_wechat_appid / gj_huawei_appid read as the given values (null: missing).
    private Context withIds(String wx, String hw) {
        Resources base = app.getResources();
        // The override returns the given value for the two id resources and throws
        // NotFoundException for null, so a resource that is absent can be tested.
        Resources r = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                String v = id == R.string.gj_wechat_appid ? wx : id == R.string.gj_huawei_appid ? hw : super.getString(id);
                if (v == null) throw new Resources.NotFoundException();
                return v;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() { return r; }
        };
    }

    @Test
    public void appIdRules() {
        // Surrounding spaces are trimmed. The six-character "wx1234", an id with a hyphen and a
        // missing resource each yield "".
        assertEquals("wx12ab34cd", GjAuthPlugin.wxAppId(withIds(" wx12ab34cd ", null)));
        assertEquals("", GjAuthPlugin.wxAppId(withIds("wx1234", null)));
        assertEquals("", GjAuthPlugin.wxAppId(withIds("wx12ab-34cd", null)));
        assertEquals("", GjAuthPlugin.wxAppId(withIds(null, null)));
        assertEquals("10012345", GjAuthPlugin.hwAppId(withIds(null, "10012345")));
        assertEquals("", GjAuthPlugin.hwAppId(withIds(null, "abc")));
        // The app's metadata is replaced with a mutable bundle. A string "appid=10012345" supplies
        // the id even when the resource reads "abc", an int 4321 comes back as "4321", and
        // "appid=123" with no resource yields "".
        Bundle meta = new Bundle();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData = meta;
        meta.putString("com.huawei.hms.client.appid", "appid=10012345");
        assertEquals("10012345", GjAuthPlugin.hwAppId(withIds(null, "abc")));
        meta.putInt("com.huawei.hms.client.appid", 4321);
        assertEquals("4321", GjAuthPlugin.hwAppId(withIds(null, "")));
        meta.putString("com.huawei.hms.client.appid", "appid=123");
        assertEquals("", GjAuthPlugin.hwAppId(withIds(null, null)));
    }
}
