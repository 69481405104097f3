/*
 * Drives the GjShell plugin through the bridge: setRotate and getStatus set and report a rotate
 * flag that decides whether the activity stays locked to portrait, and readShareToken answers with
 * a share link read from the clipboard. The read waits until the window has focus, which the tests
 * fire through the shadow view root, and answers anyway after FOCUS_WAIT_MS. matchShareToken, the
 * link check, is also called directly on sample strings.
 */
package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class GjShellPluginTest {
    /**
     * Share link of the accepted shape: https, a host, /s/ and a short letters-and-digits code.
     */
    private static final String LINK = "https://guanji.fentador.com/s/Ab12Cd";

    private static JSONObject call(MainActivity a, String method, String options) throws Exception {
        return AppStart.call(a, "GjShell", method, options).getJSONObject("data");
    }

    private static String send(MainActivity a) throws Exception {
        return AppStart.send(a, "GjShell", "readShareToken", "{}");
    }

    /** The answer's text, once it has come; advance is how far the main looper's clock may run first. */
    private static String text(MainActivity a, String id, long advanceMs) throws Exception {
        // A null answer means none has come yet, so text returns null and a test can assert that
        // the read is still waiting.
        JSONObject r = AppStart.answer(a, id, advanceMs);
        return r == null ? null : r.getJSONObject("data").getString("text");
    }

    /**
     * Fires the window focus change that readShareToken waits for.
     */
    private static void focus(Activity a, boolean on) {
        ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(on);
    }

    private static void clip(Context c, ClipData d) {
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(d);
    }

    @Test
    public void setRotateAndGetStatusLockPortraitUnlessOn() throws Exception {
        MainActivity a = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(call(a, "getStatus", "{}").getBoolean("rotate"));
        assertEquals("{\"rotate\":true}", call(a, "setRotate", "{\"on\":true}").toString());
        // The requested orientation is checked only after the main looper has idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        assertEquals("{\"rotate\":true}", call(a, "getStatus", "{}").toString());
        // Empty options turn rotation off, which puts back the portrait lock.
        assertEquals("{\"rotate\":false}", call(a, "setRotate", "{}").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void readShareTokenReadsTheLinkOnceTheWindowHasFocus() throws Exception {
        MainActivity a = AppStart.launch(new Intent(Intent.ACTION_MAIN));
        clip(a, ClipData.newPlainText("share", " " + LINK + "\n"));
        String id = send(a);
        // No answer while the window lacks focus, even though the clipboard already holds a link.
        assertEquals(null, text(a, id, 0));
        focus(a, true);
        // The space and newline around the link are trimmed away.
        assertEquals(LINK, text(a, id, 0));

        clip(a, ClipData.newPlainText("share", "see " + LINK));
        // Text before the link makes the answer "", an empty text rather than a failure.
        assertEquals("", text(a, send(a), 0));
        // A raw URI clip is read too, and a trailing slash is kept.
        clip(a, ClipData.newRawUri("share", Uri.parse(LINK + "/")));
        assertEquals(LINK + "/", text(a, send(a), 0));

        focus(a, false); // focus never comes back: the read falls back after FOCUS_WAIT_MS
        id = send(a);
        // 100 ms short of FOCUS_WAIT_MS the read still waits; the next 100 ms reach it, and the
        // clipboard's LINK + "/" is answered.
        assertEquals(null, text(a, id, GjShellPlugin.FOCUS_WAIT_MS - 100));
        assertEquals(LINK + "/", text(a, id, 100));
    }

    @Test
    public void matchShareTokenTakesOnlyAShareLink() {
        assertEquals(LINK, GjShellPlugin.matchShareToken("  " + LINK + "\n"));
        // Other path letters, a four-character code and a trailing slash are accepted.
        assertEquals("https://a.b/u/ABCD/", GjShellPlugin.matchShareToken("https://a.b/u/ABCD/"));
        // Refused: null, http, a three-character code, an /x/ path, a query, a 21-character code,
        // and a link behind 230 spaces even though trimming would leave a match.
        for (String s : new String[] {null, "http://a.b/s/Ab12Cd", "https://a.b/s/Ab1", "https://a.b/x/Ab12Cd",
                "https://a.b/s/Ab12Cd?x=1", "https://a.b/s/" + "A".repeat(21), " ".repeat(230) + LINK}) {
            assertEquals(String.valueOf(s), "", GjShellPlugin.matchShareToken(s));
        }
    }
}
