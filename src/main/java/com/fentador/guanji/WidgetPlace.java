/*
 * Keeps a longitude in shared preferences together with the time zone ID it was saved under, and
 * hands it back only while the device's current zone still matches that ID. save writes values
 * through toStore, and deviceLng reads them back through resolve.
 */
package com.fentador.guanji;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

final class WidgetPlace {
    static final String KEY_LNG = "place_lng";
    static final String KEY_TZ = "place_tz";

    private WidgetPlace() {
    }

    /**
     * Yields null for a blank value, a zone mismatch, unparsable text, or a value outside [-180,
     * 180]. The negated range test also rejects NaN, because every comparison with NaN is false.
     */
    public static Double resolve(String deviceTz, String storedTz, String storedLng,
                          WidgetHemi.Canon canon) {
        if (storedLng == null || storedLng.trim().isEmpty()
                || !WidgetHemi.sameTz(deviceTz, storedTz, canon)) return null;
        try {
            double l = Double.parseDouble(storedLng.trim());
            if (!(l >= -180 && l <= 180)) return null;
            return l;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double deviceLng(Context c) {
        String dev = TimeZone.getDefault().getID();
        try {
            SharedPreferences sp = WidgetPalette.prefs(c);
            // A missing key reads as an empty string, which resolve treats as no stored place.
            return resolve(dev, sp.getString(KEY_TZ, ""),
                    sp.getString(KEY_LNG, ""), WidgetHemi.ICU);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns true only when preferences actually changed. Invalid input clears both keys
     * together, so a longitude is never left without its zone.
     */
    public static boolean save(Context c, Double lng, String deviceTz) {
        SharedPreferences sp = WidgetPalette.prefs(c);
        String[] stored = toStore(lng, deviceTz);
        String olng = sp.getString(KEY_LNG, "");
        String otz = sp.getString(KEY_TZ, "");
        if (stored == null) {
            if (olng.isEmpty() && otz.isEmpty()) return false;
            sp.edit().remove(KEY_LNG).remove(KEY_TZ).apply();
            return true;
        }
        if (stored[0].equals(olng) && stored[1].equals(otz)) return false;
        sp.edit().putString(KEY_LNG, stored[0]).putString(KEY_TZ, stored[1]).apply();
        return true;
    }

    public static String[] toStore(Double longitude, String deviceTz) {
        if (longitude == null || longitude.isNaN() || longitude.isInfinite()
                || longitude < -180 || longitude > 180
                || deviceTz == null || deviceTz.trim().isEmpty()) return null;
        return new String[]{Double.toString(longitude), deviceTz.trim()};
    }
}
