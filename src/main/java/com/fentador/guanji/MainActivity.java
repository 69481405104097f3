/*
 * Hosts the Capacitor web app and routes external entry points into it. Launcher-shortcut intents
 * and share links (VIEW) are reduced by readRoute and shareRoute to one route string. That string
 * sits in the static pendingRoute slot until takePendingRoute reads and clears it. On a fresh
 * launch the page is expected to take the route itself. On a later intent the route is taken at
 * once and sent through the bridge as a gjNativeRoute payload. The system back gesture is first
 * offered to the page's gjNativeBack, then to WebView history, and otherwise sends the task to the
 * background.
 */
package com.fentador.guanji;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Static and volatile, so it is one slot shared by every instance and by callers of
     * takePendingRoute on other threads.
     */
    private static volatile String pendingRoute = "";

    public static boolean isEmulator() {
        String hw = Build.HARDWARE != null ? Build.HARDWARE : "";
        // Compares Build.HARDWARE with the two emulator board names only; a null value counts as a
        // real device.
        return "ranchu".equals(hw) || "goldfish".equals(hw);
    }

    private void emulatorSoftwareDraw() {
        if (!isEmulator()) return;
        try {
            Bridge b = getBridge();
            WebView wv = b != null ? b.getWebView() : null;
            // Only on those emulator boards is the WebView switched to software layer drawing.
            if (wv != null) wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            Log.w("GuanJi", "emulator sw draw: " + e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the superclass handles the change, so the saved GjBars setting is reapplied
        // on every configuration change.
        GjBars.applySaved(this);
    }

    private void installBackHandler() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                WebView wv = bridge != null ? bridge.getWebView() : null;
                if (wv == null) {
                    moveTaskToBack(true);
                    return;
                }
                // 页面返回 "1" 表示已自行处理,"-" 表示交给 WebView 历史
                wv.evaluateJavascript(
                    "(function(){try{return typeof window.gjNativeBack==='function'?" +
                    "String(window.gjNativeBack('v2')):'-';}catch(e){return '-';}})()",
                    v -> {
                        String r = v == null ? "" : v.replace("\"", "").trim();
                        if ("1".equals(r)) return;
                        if ("-".equals(r) && wv.canGoBack()) {
                            wv.goBack();
                            return;
                        }
                        // Also reached for "-" when the WebView has no history, so the app moves
                        // to the background instead of finishing.
                        moveTaskToBack(true);
                    });
            }
        });
    }

    private void fixTextZoom() {
        try {
            Bridge b = getBridge();
            WebView wv = b != null ? b.getWebView() : null;
            // Text zoom is fixed at 100 percent, so the system font-size setting does not rescale
            // the page.
            if (wv != null) wv.getSettings().setTextZoom(100);
        } catch (Exception e) { Log.w("GuanJi", "text zoom: " + e); }
    }

    private void paintLaunchBg() {
        try {
            int bg = ContextCompat.getColor(this, R.color.gj_launch_bg);
            Bridge b = getBridge();
            WebView wv = b != null ? b.getWebView() : null;
            if (wv != null) wv.setBackgroundColor(bg);
        } catch (Exception e) { Log.w("GuanJi", "launch bg: " + e); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge; the WebView
        // helpers below run after it because they need that bridge.
        registerPlugin(GjWidgetPlugin.class);
        registerPlugin(GjAuthPlugin.class);
        registerPlugin(GjFusionPlugin.class);
        registerPlugin(GjShellPlugin.class);
        super.onCreate(savedInstanceState);
        GjShellPlugin.apply(this);
        // 清掉上一次留下的路由
        pendingRoute = "";
        if (savedInstanceState == null) {
            readRoute(getIntent());
        }
        paintLaunchBg();
        fixTextZoom();
        emulatorSoftwareDraw();
        installBackHandler();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the launch one.
        setIntent(intent);
        if (readRoute(intent)) {
            Bridge b = getBridge();
            if (b != null) {
                // takePendingRoute both reads and clears the slot, so this route is delivered
                // once.
                b.triggerWindowJSEvent(
                    "gjNativeRoute",
                    "{\"detail\":{\"route\":\"" + takePendingRoute() + "\"}}"
                );
            }
        }
    }

    /**
     * 收长按捷径的路由 intent 和分享链接(VIEW)。
     *
     * @return 是否落下了一条待消费的路由
     */
    private boolean readRoute(Intent intent) {
        if (intent == null) return false;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            return readShareLink(intent.getData());
        }
        if (!"com.fentador.guanji.ROUTE".equals(intent.getAction())) return false;
        String route = intent.getStringExtra("gj_route");
        // 只认 [A-Za-z0-9_-]{1,32} 形状的路由
        if (route == null || !route.matches("[A-Za-z0-9_-]{1,32}")) return false;
        pendingRoute = route;
        Log.d("GanzhiWidget", "route intent: " + route);
        return true;
    }

    /** 把分享链接换成路由(见 {@link #shareRoute}),存进待消费槽。 */
    private boolean readShareLink(Uri uri) {
        if (uri == null) return false;
        String route = shareRoute(uri.getScheme(), uri.getHost(), uri.getPath(),
                getString(R.string.share_host), getString(R.string.share_scheme));
        if (route == null) return false;
        pendingRoute = route;
        Log.d("GjShare", "share link route: " + route);
        return true;
    }

    /**
     * 把分享链接拆成路由 id:https://shareHost/s/&lt;id&gt; 或 shareScheme://s/&lt;id&gt; 得 s_&lt;id&gt;,
     * https://shareHost/u/&lt;码&gt; 或 shareScheme://u/&lt;码&gt; 得 sc_&lt;码&gt;;形状不对返回 null。
     */
    public static String shareRoute(String scheme, String host, String path,
                                    String shareHost, String shareScheme) {
        if (path == null) return null;
        String tail = null, kind = null;
        // Only the https scheme is matched, case-sensitively; the host match ignores case. Any
        // other path under the share host leaves kind null, and the method returns null.
        if ("https".equals(scheme) && host != null && host.equalsIgnoreCase(shareHost)) {
            if (path.startsWith("/s/")) { tail = path.substring(3); kind = "s"; }
            else if (path.startsWith("/u/")) { tail = path.substring(3); kind = "u"; }
        } else if (shareScheme != null && shareScheme.equals(scheme)
                && ("s".equals(host) || "u".equals(host)) && path.startsWith("/")) {
            // 自定义协议形状:host 即种类
            tail = path.substring(1); kind = host;
        }
        if (kind == null) return null;
        if ("s".equals(kind)) {
            // Example: "/s/Ab12Cd" gives tail "Ab12Cd", which is 6 alphanumerics, so the result is
            // "s_Ab12Cd". A trailing slash is not trimmed for this kind, so "/s/Ab12Cd/" yields
            // null.
            return tail.matches("[A-Za-z0-9]{6,12}") ? "s_" + tail : null;
        }

        if (tail.endsWith("/")) tail = tail.substring(0, tail.length() - 1);
        String invite = tail.toUpperCase(Locale.ROOT);
        return invite.matches("[2-9A-HJKMNP-Z]{6}") ? "sc_" + invite : null;
    }

    /** 取走最近一次 intent 留下的路由(单次)。 */
    public static String takePendingRoute() {
        String r = pendingRoute;
        pendingRoute = "";
        // A second call with no new intent in between returns "".
        return r == null ? "" : r;
    }
}
