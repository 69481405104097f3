/*
 * The app's start in its host, Robolectric: does the device's part (a WebView package, which
 * Capacitor checks before it loads the page), launches MainActivity as the launcher does and prints
 * what the app shows. Run it with the README's start command. The tests start the app and call its
 * plugins through the same two statics, launch and call, as the page calls them.
 */
package com.fentador.guanji;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.fentador.guanji.feed.FeedServer;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();

    /** Installs a WebView package as a device has one, then starts MainActivity with intent. */
    public static MainActivity launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Calls a plugin method as the page does, through Capacitor's androidBridge, and waits (idling
     * the main looper) for the answer the bridge hands back to the page. Returns the answer object
     * of window.Capacitor.fromNative: callbackId, success, data or error.
     */
    public static JSONObject call(MainActivity a, String plugin, String method, String options) throws Exception {
        WebView wv = a.getBridge().getWebView();
        String id = "t" + CALLBACK_IDS.incrementAndGet();
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
                new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                        .put("methodName", method).put("options", new JSONObject(options)).toString());
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer from " + plugin + "." + method);
    }

    @Test
    public void start() throws Exception {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        WebView wv = a.getBridge().getWebView();
        System.out.println("MainActivity started: " + a.getLocalClassName());
        System.out.println("bridge URL: " + a.getBridge().getAppUrl() + " (WebView shows " + wv.getUrl() + ")");
        System.out.println("plugins: " + a.getBridge().getPlugin("GjWidget").getId() + ", "
                + a.getBridge().getPlugin("GjShell").getId() + ", " + a.getBridge().getPlugin("GjAuth").getId()
                + ", " + a.getBridge().getPlugin("GjFusion").getId());
        System.out.printf("launch background: #%08X%n",
                shadowOf(wv).getBackgroundColor());
        // The page hands the widgets a feed and the feed server's base; the stand-in serves both.
        FeedServer feed = new FeedServer(Paths.get(FeedServer.QUOTES));
        String base = feed.start();
        try (InputStream in = new URL(base + "/widget/feed?days=7&tz=" + TimeZone.getDefault().getID()).openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("quote feed from " + base + ": " + call(a, "GjWidget", "setFeed",
                    new JSONObject().put("json", json).put("base", base).toString()).get("data"));
        } finally {
            feed.stop();
        }
    }
}
