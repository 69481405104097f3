/*
 * Decides whether the app is running inside a container on a Huawei or HarmonyOS device. It reads
 * the manufacturer, the HarmonyOS brand and version through reflection, two /proc files and
 * Build.DISPLAY, then folds them into a bit mask in containerSignals. readContainerSignals caches
 * that mask for the life of the process, and sigText turns it into readable text.
 */
package com.fentador.guanji;

import android.os.Build;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DeviceOs {
    public static final int SIG_DISPLAY = 4;
    public static final int SIG_ISULA = 1;
    public static final int SIG_VER5 = 2;
    /**
     * Holds the mask once readContainerSignals has computed it, and is null before that. It is
     * volatile so that other threads see the stored value.
     */
    private static volatile Integer sContainer;

    private DeviceOs() {
    }

    /**
     * Returns SIG_ISULA, SIG_VER5 and SIG_DISPLAY ORed together. For example, a non-Harmony
     * "Huawei" device with "isula" in procCrud and display "System 1.0" has major 0, so it scores
     * 1|4 = 5.
     */
    public static int containerSignals(String brand, boolean sysIsHarmony, String harmonyVersion,
                                       String procCrud, String display) {
        int major = sysIsHarmony ? harmonyMajor(harmonyVersion) : 0;
        int score = 0;
        // HarmonyOS major versions 1 to 4 report no container signals
        if (major < 1 || major > 4) {
            if (hasIsula(procCrud)) {
                score |= SIG_ISULA;
            }
            // SIG_VER5 can only be set when sysIsHarmony is true, because otherwise major is 0.
            if (major >= 5) {
                score |= SIG_VER5;
            }
            if ("huawei".equals(normBrand(brand)) && display != null && display.trim().startsWith("System")) {
                score |= SIG_DISPLAY;
            }
        }
        return score;
    }

    /**
     * Takes the digits before the first dot, so "5.0.1" gives 5. A malformed version, or one whose
     * number overflows an int, gives 0.
     */
    public static int harmonyMajor(String harmonyVersion) {
        String v = normHarmonyVer(harmonyVersion);
        if (v.isEmpty()) {
            return 0;
        }
        int dot = v.indexOf('.');
        String major = dot < 0 ? v : v.substring(0, dot);
        try {
            return Integer.parseInt(major);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean hasIsula(String procCrud) {
        return procCrud != null && procCrud.toLowerCase(Locale.ROOT).contains("isula");
    }

    /**
     * A true sysIsHarmony counts on its own, whatever the brand is.
     */
    public static boolean isHuawei(String brand, boolean sysIsHarmony) {
        return sysIsHarmony || "huawei".equals(normBrand(brand));
    }

    public static String normBrand(String manufacturer) {
        return manufacturer == null ? "" : manufacturer.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean normHarmony(Object osBrand) {
        return osBrand != null && "harmony".equals(String.valueOf(osBrand).trim().toLowerCase(Locale.ROOT));
    }

    public static String normHarmonyVer(String version) {
        if (version == null) return "";
        String v = version.trim();
        // Accepts only dot-separated digits, so a version like "5.0-beta" becomes "".
        return v.matches("[0-9]+(\\.[0-9]+)*") ? v : "";
    }

    public static String readBrand() {
        try {
            return normBrand(Build.MANUFACTURER);
        } catch (Throwable t) {
            return "";
        }
    }

    public static int readContainerSignals() {
        Integer cached = sContainer;
        // Once cached, the mask never changes for the rest of the process.
        if (cached != null) return cached;
        boolean hw = readHarmony();
        String display;
        try {
            display = Build.DISPLAY;
        } catch (Throwable t) {
            display = "";
        }
        // The two /proc files are joined with a newline so that "isula" in either one matches.
        // When hw is false, the version passed is empty.
        int signals = containerSignals(
                readBrand(), hw, hw ? readHarmonyVer() : "",
                readProc("/proc/self/cgroup", 16 * 1024) + "\n"
                        + readProc("/proc/self/mountinfo", 256 * 1024),
                display);
        sContainer = signals;
        return signals;
    }

    public static boolean readHarmony() {
        try {
            // Any failure here, such as the class or method being absent, gives false.
            Object osBrand = Class.forName("com.huawei.system.BuildEx")
                    .getMethod("getOsBrand").invoke(null);
            return normHarmony(osBrand);
        } catch (Throwable t) {
            return false;
        }
    }

    public static String readHarmonyVer() {
        try {
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, "hw_sc.build.platform.version", "");
            return normHarmonyVer(v == null ? null : String.valueOf(v));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns at most cap bytes, so longer files are cut off. A multi-byte UTF-8 character split
     * at cap decodes as a replacement character. An unreadable file gives "".
     */
    public static String readProc(String path, int cap) {
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[cap];
                int n = 0;
                while (n < cap) {
                    int r = in.read(buf, n, cap - n);
                    // The loop ends at end of stream, since it never asks for zero bytes.
                    if (r <= 0) break;
                    n += r;
                }
                return new String(buf, 0, n, StandardCharsets.UTF_8);
            } finally {
                try { in.close(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * For example, 5 gives "isula,display" and 0 gives "".
     */
    public static String sigText(int signals) {
        StringBuilder s = new StringBuilder();
        if ((signals & SIG_ISULA) != 0) s.append("isula");
        if ((signals & SIG_VER5) != 0) s.append(s.length() > 0 ? "," : "").append("ver5");
        if ((signals & SIG_DISPLAY) != 0) s.append(s.length() > 0 ? "," : "").append("display");
        return s.toString();
    }
}
