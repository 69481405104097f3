package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String launchRoute(MainActivity a) throws Exception {
        JSONObject answer = AppStart.call(a, "GjWidget", "launchRoute", "{}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").getString("route");
    }

    @Test
    public void startsWithBridgePluginsAndLaunchSettings() {
        MainActivity a = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        for (String id : new String[] {"GjWidget", "GjAuth", "GjFusion", "GjShell"}) {
            assertNotNull(id, a.getBridge().getPlugin(id));
        }
        WebView wv = a.getBridge().getWebView();
        assertEquals(100, wv.getSettings().getTextZoom());
        assertEquals(a.getColor(R.color.gj_launch_bg), shadowOf(wv).getBackgroundColor());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void routeIntentAndShareLinksBecomeTheLaunchRouteOnce() throws Exception {
        MainActivity a = AppStart.launch(new Intent("com.fentador.guanji.ROUTE").putExtra("gj_route", "sc_ai"));
        assertEquals("sc_ai", launchRoute(a));
        assertEquals("", launchRoute(a));

        String host = a.getString(R.string.share_host), scheme = a.getString(R.string.share_scheme);
        a = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/s/Ab12Cd")));
        assertEquals("s_Ab12Cd", launchRoute(a));
        a = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://u/abc234/")));
        assertEquals("sc_ABC234", launchRoute(a));
        a = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/s/Ab12Cd/")));
        assertEquals("", launchRoute(a));
        a = AppStart.launch(new Intent("com.fentador.guanji.ROUTE").putExtra("gj_route", "bad route!"));
        assertEquals("", launchRoute(a));
    }

    @Test
    public void laterIntentRaisesNativeRouteEvent() {
        MainActivity a = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        a.onNewIntent(new Intent("com.fentador.guanji.ROUTE").putExtra("gj_route", "sc_paipan"));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("gjNativeRoute") && js.contains("\"route\":\"sc_paipan\""));
        assertEquals("", MainActivity.takePendingRoute());
    }

    @Test
    public void backGoesToPageThenHistoryThenMovesTaskBack() {
        MainActivity a = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        ShadowWebView wv = shadowOf(a.getBridge().getWebView());
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(wv.getLastEvaluatedJavascript().contains("gjNativeBack"));
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        wv.setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"-\"");
        assertEquals(1, wv.getGoBackInvocations());
        wv.setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"-\"");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
