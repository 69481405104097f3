/*
 * Colors the status and navigation bar areas and sets the bar styling flags for an activity, and
 * can persist those choices in SharedPreferences. apply() paints a two-tone decor background, sets
 * the bar colors on older APIs, picks a version-specific controller, and tints the Capacitor
 * WebView. save() stores the values and applySaved() replays them; save() does not apply anything
 * itself.
 */
package com.fentador.guanji;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

// 运行时设状态栏/导航栏底色与图标明暗，并可把设置存入 SharedPreferences 供下次恢复。
final class GjBars {
    private GjBars() {}

    /**
     * Preferences file name shared by save() and applySaved(); the two must agree.
     */
    static final String PREF = "gj_bars";

    // top/bottom：ARGB 色；dark=true 表示栏条为深色底，图标用浅色。
    public static void apply(Activity a, int top, int bottom, boolean dark) {
        // Skips finishing activities, and the window check that follows guards against a null
        // window.
        if (a == null || a.isFinishing()) return;
        Window w = a.getWindow();
        if (w == null) return;
        // decor 底画上下分色背景：上半=top，下半=bottom，透出的区域不会露出错色。
        final View decor = w.getDecorView();
        decor.setBackground(new SplitBg(top, bottom));
        // API35 以下顺带设置状态栏/导航栏颜色。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Errors from either setter are swallowed, so the colors from SplitBg still stand.
            try { w.setStatusBarColor(top); w.setNavigationBarColor(bottom); } catch (Throwable ignored) {}
        }
        // 按系统版本选取栏条图标明暗的控制实现。
        // WindowInsetsControllerCompat picks the implementation for the API level itself.
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(w, decor);
        // 深色栏条底 → 浅色图标。
        c.setAppearanceLightStatusBars(!dark);
        // Both setters receive the same inverted flag, so dark=true passes false to each.
        c.setAppearanceLightNavigationBars(!dark);
        // WebView 衬底=顶色，防透底露出错色。
        if (a instanceof com.getcapacitor.BridgeActivity) {
            // getBridge() is checked for null before its WebView is read; a null WebView is
            // skipped.
            try { WebView wv = ((com.getcapacitor.BridgeActivity) a).getBridge() == null ? null
                : ((com.getcapacitor.BridgeActivity) a).getBridge().getWebView();
                if (wv != null) wv.setBackgroundColor(top); } catch (Throwable ignored) {}
        }
    }

    public static void applySaved(Activity a) {
        if (a == null) return;
        SharedPreferences sp = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // The "set" flag is written only by save(), so nothing is applied before the first save.
        if (!sp.getBoolean("set", false)) return;
        // The same default color is used for both bars when a key is missing.
        apply(a, sp.getInt("top", 0xFFF6F0E2), sp.getInt("bottom", 0xFFF6F0E2),
            sp.getBoolean("dark", false));
    }

    // 解析 #RRGGBB → 不透明 ARGB int；空/非法返回 null。
    public static Integer parse(String s) {
        // Only '#' followed by exactly six hex digits is accepted, in either case; "#FFF" and
        // "1A2B3C" return null.
        if (s == null || !s.matches("#[0-9A-Fa-f]{6}")) return null;
        int rgb = Integer.parseInt(s.substring(1), 16);
        int a = 0xFF;       // 不透明
        // Example: "#1A2B3C" gives 0x1A2B3C | 0xFF000000 = 0xFF1A2B3C, which is a negative int in
        // Java.
        return (a << 24) | rgb;
    }

    /**
     * Uses the asynchronous apply() to write, and sets "set" so applySaved() will use the stored
     * values.
     */
    public static void save(android.content.Context ctx, int top, int bottom, boolean dark) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt("top", top).putInt("bottom", bottom).putBoolean("dark", dark)
            .putBoolean("set", true).apply();
    }

    // decor 底分色画布：上半=top（状态栏一侧），下半=bottom（导航栏一侧）。
    public static final class SplitBg extends Drawable {
        private final android.graphics.Paint p = new android.graphics.Paint();
        private final int top, bottom;
        public SplitBg(int top, int bottom) { this.top = top; this.bottom = bottom; }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Example: bounds 0–1001 give mid = 500, so top fills rows 0–500 and bottom fills
            // 500–1001; for odd heights the extra row goes to the bottom half.
            int mid = b.top + b.height() / 2;
            p.setColor(top);
            canvas.drawRect(b.left, b.top, b.right, mid, p);
            p.setColor(bottom);
            canvas.drawRect(b.left, mid, b.right, b.bottom, p);
        }
        /**
         * Alpha and the color filter are ignored, matching the OPAQUE value that getOpacity
         * reports.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter c) {}
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }
}
