/*
 * GjFusion through Capacitor's bridge as the page calls it. The SDK is the stand-in under stubs/:
 * it shows its phone-number page over the activity, and the test plays the user by tapping the
 * page's login and other-number buttons. AppStart.run runs the main looper one task at a time
 * (moving the clock to delayed ones) so that every answer the bridge hands the page is seen.
 */
package com.fentador.guanji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GjFusionPluginTest {

    /**
     * Options fragment spliced into every GjFusion call: scheme S1 plus a well-formed token. Login
     * tests append template and button texts after a comma, and a granted login token is expected
     * to begin "fz:" + scheme + ":" + template + ":", e.g. "fz:S1:T1:".
     */
    private static final String TOKEN = "\"scheme\":\"S1\",\"token\":\"tok_0123456789abcdef\"";

    private MainActivity activity;

    @Before
    public void start() {
        // A new activity for each test, so no sign-in page or waiting login carries over from the
        // one before.
        activity = AppStart.launch(new Intent(Intent.ACTION_MAIN));
    }

    // Posts a GjFusion call as the page does; returns its callback id.
    private String post(String method, String options) throws Exception {
        // Options are wrapped in braces, so the empty options that cancel sends become "{}".
        return AppStart.send(activity, "GjFusion", method, "{" + options + "}");
    }

    private void pump(BooleanSupplier until) throws Exception {
        // The until check is polled between looper tasks; if it is still false once
        // AppStart.WAIT_MS has passed, the test fails.
        assertTrue("nothing came", AppStart.run(activity, AppStart.WAIT_MS, until));
    }

    private JSONObject answer(String id) throws Exception {
        // Only the reply's "data" object is kept; the tests read ok, code, token, cancelled and
        // other from it.
        return AppStart.answer(activity, id).getJSONObject("data");
    }

    // The TextView showing text anywhere in the activity's window, or null.
    private View find(String text) {
        // Breadth-first walk from the decor view, so the match nearest the root wins;
        // contentEquals needs the whole text, not a part of it.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
            // The instanceof check is in the loop condition, so a plain view adds no children and
            // the loop body never casts it.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    private View page(String text) throws Exception {
        pump(() -> find(text) != null);
        // Looked up again after pumping, because pump only reports that the view exists.
        return find(text);
    }

    @Test
    public void warmThenLoginResolvesWithTheToken() throws Exception {
        assertTrue(answer(post("warm", TOKEN)).getBoolean("ok"));
        String login = post("login", TOKEN + ",\"template\":\"T1\",\"loginText\":\"One tap\"");
        page("One tap").performClick();
        JSONObject r = answer(login);
        assertTrue(r.getBoolean("ok"));
        // The token is the failure message, so a wrong prefix shows what came back.
        assertTrue(r.getString("token"), r.getString("token").startsWith("fz:S1:T1:"));
        pump(() -> find("One tap") == null);   // the sign-in finished: its page is gone
    }

    @Test
    public void refusedTokenResolvesItsCode() throws Exception {
        JSONObject warm = answer(post("warm", "\"scheme\":\"S1\",\"token\":\"not a token\""));
        assertFalse(warm.getBoolean("ok"));
        assertEquals("TOKEN_MALFORMED", warm.getString("code"));
        // An empty token is refused before any page is shown, so the login answers at once with
        // TOKEN_EMPTY.
        JSONObject login = answer(post("login", "\"scheme\":\"S1\",\"token\":\"\",\"template\":\"T1\""));
        assertFalse(login.getBoolean("ok"));
        assertEquals("TOKEN_EMPTY", login.getString("code"));
    }

    @Test
    public void cancelSettlesTheWaitingLogin() throws Exception {
        String login = post("login", TOKEN + ",\"template\":\"T1\",\"loginText\":\"One tap\"");
        // Waiting for the page makes sure cancel reaches a login that is already on screen;
        // cancel's own answer is not checked.
        page("One tap");
        post("cancel", "");
        JSONObject r = answer(login);
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getBoolean("cancelled"));
        pump(() -> find("One tap") == null);
    }

    @Test
    public void otherNumberButtonResolvesOther() throws Exception {
        // otherText labels the other-number button; tapping it ends the login with ok false and
        // other true, not with a token.
        String login = post("login", TOKEN + ",\"template\":\"T1\",\"otherText\":\"Another number\"");
        page("Another number").performClick();
        JSONObject r = answer(login);
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getBoolean("other"));
    }

    @Test
    public void callbackOfAnOlderSignInIsIgnored() throws Exception {
        String first = post("login", TOKEN + ",\"template\":\"TA\",\"loginText\":\"Tap A\"");
        View oldButton = page("Tap A");
        String second = post("login", TOKEN + ",\"template\":\"TB\",\"loginText\":\"Tap B\"");
        // Runs the queued work so the second login is taken before the old page's button is
        // tapped.
        AppStart.drain(activity);
        // The first page answers after the second login came, before the first one is ended.
        oldButton.performClick();
        View newButton = page("Tap B");
        assertTrue(answer(first).getBoolean("cancelled"));
        // An advance of 0 gives null while no answer exists: the old tap must not settle the
        // second login.
        assertNull(AppStart.answer(activity, second, 0));
        newButton.performClick();
        // The TB in the token shows that the new page's tap settled the second call.
        assertTrue(answer(second).getString("token").startsWith("fz:S1:TB:"));
    }

    @Test
    public void authPageLinksOnlyHttpsAndKeepsDefaults() throws Exception {
        FusionNumberAuthModel model = new FusionNumberAuthModel();
        JSObject opt = new JSObject();
        opt.put("termsUrl", "https://guanji.example/terms");
        opt.put("privacyUrl", "http://guanji.example/privacy");
        // The page builder is called directly with a fresh model and a callback that does nothing,
        // so only what it writes to the builder is checked.
        GjFusionUi.authPage(activity, model, opt, m -> { });
        FusionNumberAuthModel.Builder b = model.getBuilder();
        assertArrayEquals(new String[]{"《用户协议》", "https://guanji.example/terms"}, (String[]) b.get("setAppPrivacyOne"));
        // The http privacy link is dropped rather than kept, leaving the second privacy slot
        // unset.
        assertNull(b.get("setAppPrivacyTwo"));
        assertEquals("本机号码一键登录", b.get("setLogBtnText"));
        assertArrayEquals(new String[]{"、", "和", "、"}, (String[]) b.get("setPrivacyConectTexts"));
        assertEquals("请阅读并同意", b.get("setPrivacyAlertTitleContent"));

        // Scheme case does not matter, but a host is required: missing slashes, an empty host, a
        // space, other schemes, empty and null are all refused.
        assertTrue(GjFusionPlugin.https("https://guanji.example/terms?v=2"));
        assertTrue(GjFusionPlugin.https("HTTPS://guanji.example"));
        for (String bad : new String[]{"http://guanji.example", "https://", "https:///terms", "https:guanji",
                "https://guanji example", "javascript:alert(1)", "", null}) {
            assertFalse(bad, GjFusionPlugin.https(bad));
        }
    }
}
