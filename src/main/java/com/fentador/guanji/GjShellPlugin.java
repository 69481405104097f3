/*
 * A Capacitor plugin named GjShell with two jobs: screen rotation and reading a share link from
 * the clipboard. The static rotate flag is written by setRotate and read by apply, which locks
 * portrait or leaves orientation unspecified. readShareToken moves to the UI thread and waits for
 * window focus, with a 1500 ms timeout as backup. Whichever of the two arrives first, as decided
 * by an AtomicBoolean, reads the first clipboard item. The call always resolves with "text", which
 * is the link when it matches SHARE_TOKEN and an empty string otherwise.
 */
package com.fentador.guanji;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * 壳层插件：屏幕旋转开关，以及从剪贴板读取分享链接。
 */
@CapacitorPlugin(name = "GjShell")
public class GjShellPlugin extends Plugin {

    // 旋转开关；false = 锁定竖屏（默认）
    static volatile boolean rotate = false;

    /**
     * Static so it can be applied to any Activity, and it swallows failures from
     * setRequestedOrientation.
     */
    public static void apply(Activity activity) {
        if (activity == null) return;
        try {
            // true 时跟随传感器方向，false 时锁定竖屏
            activity.setRequestedOrientation(rotate
                    ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable ignored) {}
    }

    /** apply on the UI thread, as setRotate posts it. */
    static void applyRotation(Activity activity) {
        apply(activity);
    }

    /** 设置旋转开关，立即在当前 Activity 上生效。 */
    @PluginMethod
    public void setRotate(PluginCall call) {
        // A missing or null "on" counts as false, which locks portrait.
        rotate = Boolean.TRUE.equals(call.getBoolean("on", false));
        Activity activity = getActivity();
        if (activity != null) {
            // The call resolves straight away with the new flag, before the posted orientation
            // change has run.
            activity.runOnUiThread(new ShellActionTask(2, activity));
        }
        JSObject ret = new JSObject();
        ret.put("rotate", rotate);
        call.resolve(ret);
    }

    /** 查询旋转开关。 */
    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("rotate", rotate);
        call.resolve(ret);
    }

    /**
     * 从剪贴板读取分享链接，以 text 返回；不匹配或读取失败时返回空串。
     */
    @PluginMethod
    public void readShareToken(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) { resolveToken(call, ""); return; }
        try {
            activity.runOnUiThread(new MultiTargetTask(0, activity, call));
        } catch (Throwable t) {
            resolveToken(call, "");
        }
    }
    static final Pattern SHARE_TOKEN = Pattern.compile("^https://[A-Za-z0-9.-]+/(s|u)/[A-Za-z0-9]{4,20}/?$");

    // 剪贴板需在窗口获得焦点后读取；无焦点时等焦点回调，超时兜底
    static void readShareTokenWhenFocused(Activity a, PluginCall call) {
        // Shared by the focus path, the timeout path and the catch, so the call resolves exactly
        // once.
        AtomicBoolean resolved = new AtomicBoolean(false); // 保证只 resolve 一次
        try {
            android.view.Window win = a.getWindow();
            View root = win == null ? null : win.getDecorView();
            android.os.Handler mh = new android.os.Handler(android.os.Looper.getMainLooper());
            // The one-slot array lets resolveOnWindowFocus remove the same listener instance that
            // was registered.
            android.view.ViewTreeObserver.OnWindowFocusChangeListener[] holder = new android.view.ViewTreeObserver.OnWindowFocusChangeListener[1];
            Runnable read = () -> resolveOnWindowFocus(resolved, root, holder, call, a);
            // A null decor view or a window that already has focus skips the wait and reads
            // immediately.
            if (root != null && !a.hasWindowFocus()) {
                holder[0] = hasFocus -> { if (hasFocus) mh.post(read); };
                root.getViewTreeObserver().addOnWindowFocusChangeListener(holder[0]);
                // Both the listener and this timeout may fire; the later one returns early inside
                // resolveOnWindowFocus.
                mh.postDelayed(read, FOCUS_WAIT_MS); // 焦点回调不来时的兜底
            } else {
                read.run();
            }
        } catch (Throwable t) {
            Log.w("GjShare", "readShareToken: " + t);
            if (resolved.compareAndSet(false, true)) resolveToken(call, "");
        }
    }

    static final long FOCUS_WAIT_MS = 1500;

    /** 焦点回调与超时兜底只有先到的一次生效：移除监听并读取剪贴板。 */
    static void resolveOnWindowFocus(AtomicBoolean resolved, View root,
                                     android.view.ViewTreeObserver.OnWindowFocusChangeListener[] holder,
                                     PluginCall call, Activity a) {
        // Only the first caller gets past this check; later ones return at once.
        if (!resolved.compareAndSet(false, true)) return;
        try {
            if (root != null && holder[0] != null)
                root.getViewTreeObserver().removeOnWindowFocusChangeListener(holder[0]);
        } catch (Throwable ignored) {}
        resolveToken(call, readClip(a));
    }

    private static String readClip(Context ctx) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data;
            if (cm == null || !cm.hasPrimaryClip()) return "";
            ClipDescription desc = cm.getPrimaryClipDescription();
            // Non-text clips return empty without being read.
            if (desc == null || !desc.hasMimeType("text/*")) return "";
            data = cm.getPrimaryClip();
            if (data == null || data.getItemCount() < 1) return "";
            ClipData.Item item = data.getItemAt(0);
            CharSequence value = item == null ? null : item.getText();
            // If the item has no text but has a URI, the URI string is checked instead.
            if (value == null && item != null && item.getUri() != null) value = item.getUri().toString();
            return matchShareToken(value);
        } catch (Throwable t) {
            Log.w("GjShare", "clipboard: " + t);
            return "";
        }
    }

    public static String matchShareToken(CharSequence value) {
        // The 256-character limit is applied before trimming, so padded input over the limit is
        // rejected too.
        if (value == null || value.length() > 256) return "";
        String token = value.toString().trim();
        return SHARE_TOKEN.matcher(token).matches() ? token : "";
    }

    private static void resolveToken(PluginCall call, String token) {
        // A null token resolves as an empty string, and errors from resolve are ignored.
        try { JSObject ret = new JSObject(); ret.put("text", token == null ? "" : token); call.resolve(ret); } catch (Throwable ignored) {}
    }
}
