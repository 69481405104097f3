/*
 * Decides whether the widget treats the device as southern-hemisphere. A flag saved with the time
 * zone it was recorded under is trusted only while the current default zone is the same.
 * Otherwise, or when preferences cannot be read, the answer comes from WidgetSouthTz.isSouth on
 * the current zone id. Two zone ids match when they are equal ignoring case or when ICU maps both
 * to the same canonical id. save writes the flag and zone together, or removes both.
 */
package com.fentador.guanji;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.TimeZone;

/** 小组件的南北半球判定:时区未变时用保存的标记,否则按时区推断。 */
final class WidgetHemi {
    private WidgetHemi() {}

    static final String KEY_SOUTH = "hemi_south";
    static final String KEY_TZ = "hemi_tz";

    public interface Canon {
        String of(String id);
    }

    /** 用 android.icu 取规范时区 id;取不到返回 null。 */
    static final Canon ICU = new CanonMeasurerAdapter();

    static String canonicalZone(String id) {
        // A null result, an empty result, "Etc/Unknown" or any runtime or linkage error all count
        // as no canonical id.
        try {
            String canonical = android.icu.util.TimeZone.getCanonicalID(id);
            if (canonical != null && !canonical.isEmpty() && !"Etc/Unknown".equals(canonical)) {
                return canonical;
            }
        } catch (RuntimeException | LinkageError e) {
            // 无 ICU 或 id 无法识别
        }
        return null;
    }

    /** 当前设备是否按南半球处理;读配置出错时按时区推断。 */
    public static boolean deviceSouth(Context c) {
        final String nowTz = TimeZone.getDefault().getID();
        try {
            SharedPreferences p = WidgetPalette.prefs(c);
            return resolve(nowTz, p.getString(KEY_TZ, ""), p.getString(KEY_SOUTH, ""), ICU);
        } catch (RuntimeException e) {
            return WidgetSouthTz.isSouth(nowTz);
        }
    }

    public static boolean resolve(String nowTz, String storedTz, String storedSouth, Canon canon) {
        // The stored flag counts only when it is exactly "1" or "0". Example: stored "1" under a
        // zone equal to the current one returns true whatever the inference says. A stored ""
        // falls through to isSouth.
        if (("1".equals(storedSouth) || "0".equals(storedSouth)) && sameTz(nowTz, storedTz, canon)) {
            return "1".equals(storedSouth);
        }
        return WidgetSouthTz.isSouth(nowTz);
    }

    public static boolean sameTz(String now, String stored, Canon canon) {
        if (now == null || stored == null) return false;
        String a = now.trim(), b = stored.trim();
        if (a.isEmpty() || b.isEmpty()) return false;
        // The cheap literal comparison runs first; ICU is only consulted when the ids differ, so
        // two aliases of one zone can still match.
        if (a.equalsIgnoreCase(b)) return true;
        if (canon == null) return false;
        String ca = canon.of(a), cb = canon.of(b);
        // Both canonical ids must exist, and they are compared case-insensitively.
        return ca != null && cb != null && !ca.isEmpty()
            && ca.toLowerCase(Locale.ROOT).equals(cb.toLowerCase(Locale.ROOT));
    }

    /** 转成存储用的 {南半球标记, 时区};缺任一项返回 null。 */
    public static String[] toStore(Boolean south, String tz) {
        if (south != null && tz != null && !tz.trim().isEmpty()) {
            // The time zone is stored trimmed, which is why sameTz trims both sides before
            // comparing.
            return new String[] {south ? "1" : "0", tz.trim()};
        }
        return null;
    }

    /** 保存南半球标记和当时的时区(缺项则清除);有变化才写,返回是否写入。 */
    public static boolean save(Context c, Boolean south, String tz) {
        SharedPreferences p = WidgetPalette.prefs(c);
        String[] v = toStore(south, tz);
        String curS = p.getString(KEY_SOUTH, ""), curT = p.getString(KEY_TZ, "");
        if (v == null) {
            // When the input is incomplete, both keys are removed together unless they are already
            // empty, so a flag never survives without its time zone.
            if (curS.isEmpty() && curT.isEmpty()) return false;
            p.edit().remove(KEY_SOUTH).remove(KEY_TZ).apply();
            return true;
        }
        if (v[0].equals(curS) && v[1].equals(curT)) return false;
        // apply() queues the write asynchronously. true means a change was queued, not that it has
        // reached storage.
        p.edit().putString(KEY_SOUTH, v[0]).putString(KEY_TZ, v[1]).apply();
        return true;
    }
}
