/*
 * The app's start in its host, Robolectric: does the device's part (a WebView package, which
 * Capacitor checks before it loads the page), launches MainActivity as the launcher does and prints
 * what the app shows. Run it with the README's start command. The tests start the app and call its
 * plugins through these statics as the page calls them: launch, and call, or send now and answer
 * later when the test acts in between or the reply comes after a delay.
 */
package com.fentador.guanji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.fentador.guanji.feed.FeedServer;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();
    static final long WAIT_MS = 30000; // the longest a test lets the looper's clock run for a reply
    /** Every script the page was handed since launch, as run saw them. */
    static final List<String> SCRIPTS = new ArrayList<>();

    /** Installs a WebView package as a device has one, then starts MainActivity with intent. */
    public static MainActivity launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        SCRIPTS.clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Calls a plugin method as the page does and returns its answer (see answer). */
    public static JSONObject call(MainActivity a, String plugin, String method, String options) throws Exception {
        return answer(a, send(a, plugin, method, options));
    }

    /** Posts a plugin call to Capacitor's androidBridge as the page does; returns its callback id. */
    public static String send(MainActivity a, String plugin, String method, String options) throws Exception {
        String id = "t" + CALLBACK_IDS.incrementAndGet();
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                        .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** The answer to callback id, as long as a delayed reply may take; fails if none comes. */
    public static JSONObject answer(MainActivity a, String id) throws Exception {
        JSONObject r = answer(a, id, WAIT_MS);
        if (r == null) throw new AssertionError("no answer to " + id);
        return r;
    }

    /**
     * The answer the bridge handed the page for callback id (the object of
     * window.Capacitor.fromNative: callbackId, success, data or error), running the main looper with
     * its clock at most ms ahead; null if none came by then.
     */
    public static JSONObject answer(MainActivity a, String id, long ms) throws Exception {
        String key = "\"callbackId\":\"" + id + "\"";
        run(a, ms, () -> SCRIPTS.stream().anyMatch(js -> js.contains(key)));
        for (String js : SCRIPTS) {
            if (js.contains(key)) return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        }
        return null;
    }

    /**
     * Runs the main looper one task at a time, each once the plugin thread is done, until done holds
     * with no task due; a delayed task moves the looper's clock to it, at most ms ahead. Keeps every
     * script the page is handed in SCRIPTS. Returns whether done holds.
     */
    public static boolean run(MainActivity a, long ms, BooleanSupplier done) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && !SCRIPTS.contains(js)) SCRIPTS.add(js);
            drain(a);
            long next = main.getNextScheduledTaskTime().toMillis();
            if (main.isIdle() && done.getAsBoolean()) return true;
            if (main.isIdle() && (next == 0 || next > end)) {
                main.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
                return done.getAsBoolean();
            }
            main.runOneTask();
        }
    }

    /** Waits until the bridge's plugin thread has run everything posted to it so far. */
    public static void drain(MainActivity a) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        a.getBridge().execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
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
