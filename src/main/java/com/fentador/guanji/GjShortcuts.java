/*
 * Turns the app's two long-press launcher entries, AI chat and chart, into shortcut records and
 * hands them to ShortcutManagerCompat. Each record carries an intent that reopens MainActivity with the ROUTE action
 * and the shortcut id in gj_route. build is the only place a record is assembled. pin sends one
 * record through requestPinShortcut. set turns a JSON list into a batch passed to
 * setDynamicShortcuts and then updateShortcuts. known
 * gates both entry points, so no other id reaches those calls. The AI entry is enabled before it
 * is pinned or written, and disabled after a batch that leaves it out.
 */
package com.fentador.guanji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 长按捷径的组装:AI 对话 / 排盘 两个入口。
 * 组装完交给 {@link ShortcutManagerCompat} 做系统调用,这里只算"长什么样、指向哪里"。
 */
final class GjShortcuts {
    private GjShortcuts() {}

    static final String PAIPAN = "sc_paipan";
    static final String AI = "sc_ai";

    /** 只认 sc_ 白名单内的 id,别的一律不进系统。 */
    public static boolean known(String id) {
        return AI.equals(id) || PAIPAN.equals(id);
    }

    /** 固定单条捷径。返回 1=已发出固定请求、0=失败、-1=系统不支持、-2=未知 id。 */
    public static int pin(Context c, String id, String title, String longTitle) {
        if (!known(id)) return -2;
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(c)) return -1;
        try {
            // AI 对话 捷径可能被 set 灰掉过,固定前先启用
            if (AI.equals(id)) setEnabled(c, AI, true);
            // Exceptions thrown while building, such as a missing icon or an empty label, are
            // RuntimeExceptions and end up as 0 here.
            return ShortcutManagerCompat.requestPinShortcut(c, build(c, id, title, longTitle), null) ? 1 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** 构造单条捷径 — pin 与 set 共用。 */
    public static ShortcutInfoCompat build(Context c, String id, String title, String longTitle) {
        // 标题为空时用默认文案;长标题为空时用短标题
        String fallback = AI.equals(id)
                ? c.getString(R.string.gj_sc_ai) : c.getString(R.string.gj_sc_paipan);
        // Titles are capped at 24 characters and long titles at 40. An empty cleaned title takes
        // the localized default, and an empty long title takes the final short title.
        String t = clip(title, 24);
        if (t.isEmpty()) t = fallback;
        String l = clip(longTitle, 40);
        if (l.isEmpty()) l = t;
        // The action and extra are exactly what MainActivity.readRoute checks. Both sc_ ids also
        // fit its [A-Za-z0-9_-]{1,32} rule.
        Intent openMain = new Intent(c, MainActivity.class)
                .setAction("com.fentador.guanji.ROUTE")
                .putExtra("gj_route", id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 图标取自应用内的 drawable 资源
        int iconRes = AI.equals(id) ? R.drawable.gj_sc_ai : R.drawable.gj_sc_paipan;
        // An id of 0 or one that cannot be resolved throws IllegalArgumentException, and build()
        // throws for an empty label or no intent; all stay inside the RuntimeException that pin
        // catches. Since t was already replaced when empty, the label check fails only if the
        // default string itself is empty.
        return new ShortcutInfoCompat.Builder(c, id)
                .setShortLabel(t)
                .setLongLabel(l)
                .setIcon(IconCompat.createWithResource(c, iconRes))
                .setIntents(new Intent[]{openMain})
                .build();
    }

    /** 去掉控制字符和首尾空白,超长截到 max 个字符。 */
    private static String clip(String s, int max) {
        if (s == null) return "";
        // Example with max 5: "  Hi\tthere " loses the tab and outer spaces to give "Hithere",
        // which is cut to "Hithe".
        String t = s.replaceAll("[\\p{Cntrl}]", "").trim();
        if (t.length() <= max) return t;
        return t.substring(0, max);
    }

    /**
     * 把列表整批写成动态捷径(id 去重,超过设备上限只要前几条)。
     * 返回写入条数,0=失败,-1=系统不支持。
     */
    public static int set(Context c, JSONArray items) {
        if (Build.VERSION.SDK_INT < 25) return -1;
        Set<String> ids = new LinkedHashSet<>();
        List<ShortcutInfoCompat> shortcuts = new ArrayList<>();
        // A null array gives an empty batch. Non-object entries, unknown ids and repeats are
        // skipped, and the first occurrence wins, so [sc_ai, sc_ai, sc_paipan] yields two records
        // in that order.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String id = o.optString("id", "");
            if (!known(id) || !ids.add(id)) continue;
            shortcuts.add(build(c, id, o.optString("title", ""), o.optString("long", "")));
        }
        boolean hasAi = ids.contains(AI);
        if (hasAi) setEnabled(c, AI, true);
        // 设备真实上限,下限是 1
        int max = Math.max(1, Build.VERSION.SDK_INT >= 25
                ? c.getSystemService(ShortcutManager.class)
                        .getMaxShortcutCountPerActivity() : 5);
        // Only the first max entries in list order are kept. At most two ids can pass the filter,
        // so a limit of 2 or more cuts nothing.
        if (shortcuts.size() > max) shortcuts = new ArrayList<>(shortcuts.subList(0, max));
        // If either batch call throws, 0 is returned before the disabling step, so the AI entry
        // stays enabled.
        try {
            ShortcutManagerCompat.setDynamicShortcuts(c, shortcuts);
            ShortcutManagerCompat.updateShortcuts(c, shortcuts);
        } catch (RuntimeException e) {
            return 0;
        }
        // 列表里没有 AI 对话 时把已固定的那条灰掉
        if (!hasAi) setEnabled(c, AI, false);
        return shortcuts.size();
    }

    /** 启用或禁用一条捷径;系统不支持或出错时静默忽略。 */
    private static void setEnabled(Context c, String id, boolean on) {
        if (Build.VERSION.SDK_INT < 25) return;
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null) return;
            // The disabled message is always the AI text, since only the AI id is ever passed
            // here.
            if (on) sm.enableShortcuts(Collections.singletonList(id));
            else sm.disableShortcuts(Collections.singletonList(id),
                    c.getString(R.string.gj_sc_ai_off));
        } catch (RuntimeException ignored) {}
    }
}
