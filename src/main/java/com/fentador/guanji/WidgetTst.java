/*
 * Converts a UTC instant into a true-solar-time "face" clock for a given longitude, and finds the
 * next instants at which that clock changes day or shichen. faceMs adds the longitude (240000 ms
 * per degree) and the equation of time from eotMin to the instant. It then shifts the result by
 * whole days through shiftMs so it stays within half a day of the caller's reference tz00 +
 * instant. nextFlipMs and nextShichenMs invert that mapping by fixed-point iteration and then
 * confirm the answer by probing faceMs second by second.
 */
package com.fentador.guanji;

/**
 * 真太阳时（TST）面时计算：面时 ms、下一次日翻与下一次时辰切换的时刻。
 */
public final class WidgetTst {
    private WidgetTst() {}

    public static final long DAY_MS = 86400000L;
    public static final long JDN_EPOCH = 2440588L; // 1970-01-01 的儒略日数（JDN）

    /** 面时 ms 所在日的儒略日数；23 时起算作翌日。 */
    public static long dayJdn(long lst) {
        long dayStart = Math.floorDiv(lst, DAY_MS);
        // floorDiv keeps the remainder in 0..DAY_MS-1 even for negative input, so the hour is
        // always 0–23. Hour 23 already counts as the next day: lst = 82800000 (23:00 on day 0)
        // gives 2440588 + 1.
        boolean past23 = (lst - dayStart * DAY_MS) / 3600000L >= 23;
        return dayStart + JDN_EPOCH + (past23 ? 1 : 0);
    }

    /** ΔT 分段近似（秒），y 为年份。 */
    public static double deltaT(double y) {
        double u, t;
        // Branches are tried from the latest year down, and y below 1900 uses the same parabola in
        // u as y from 2150. Example: y = 2010 takes the 2005 branch with t = 10, giving 62.92 +
        // 3.2217 + 0.5589 = 66.7006 s.
        if (y >= 2150) {
            u = (y - 1820) / 100;
            return -20 + 32 * u * u;
        }
        if (y >= 2050) {
            u = (y - 1820) / 100;
            return -20 + 32 * u * u - 0.5628 * (2150 - y);
        }
        if (y >= 2005) {
            t = y - 2000;
            return 62.92 + 0.32217 * t + 0.005589 * t * t;
        }
        if (y >= 1986) {
            t = y - 2000;
            return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t + 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t;
        }
        if (y >= 1961) {
            t = y - 1975;
            return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
        }
        if (y >= 1941) {
            t = y - 1950;
            return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
        }
        if (y >= 1920) {
            t = y - 1920;
            return 21.2 + 0.84493 * t - 0.0761 * t * t + 0.0020936 * t * t * t;
        }
        if (y >= 1900) {
            t = y - 1900;
            return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
        }
        u = (y - 1820) / 100;
        return -20 + 32 * u * u;
    }

    /** 均时差（分钟），ms 为 UTC 毫秒。 */
    public static double eotMin(long ms) {
        // d is the Julian date of the instant, half a day below JDN_EPOCH at ms = 0. T counts
        // years from 2451545.0 and only picks the year passed to deltaT.
        double d = ms / 86400000.0 + 2440587.5;
        double T = (d - 2451545.0) / 365.25;
        // ΔT seconds are converted to days before the centuries count TTj is formed, so every
        // later term uses the corrected time.
        double TTj = (d + deltaT(2000 + T) / 86400.0 - 2451545.0) / 36525.0;
        double L0 = 280.46646 + 36000.76983 * TTj + 0.0003032 * TTj * TTj;
        double M = 357.52911 + (35999.05029 - 0.0001537 * TTj) * TTj;
        // Degrees to radians; the same factor is used for every conversion below.
        double Mr = M * 0.017453292519943295;
        double C = (1.914602 - 0.004817 * TTj - 0.000014 * TTj * TTj) * Math.sin(Mr) + (0.019993 - 0.000101 * TTj) * Math.sin(2 * Mr) + 0.000289 * Math.sin(3 * Mr);
        double O = 125.04 - 1934.136 * TTj;
        double om = O * 0.017453292519943295;
        double L = L0 + C - 0.00569 - 0.00478 * Math.sin(om);
        double lam = L * 0.017453292519943295;
        // 章动
        double omN = (125.04452 - 1934.136261 * TTj) * 0.017453292519943295;
        // Doubled angle arguments for the correction sums below; those sums are in arcseconds, and
        // dividing by 3600 yields degrees.
        double ls2 = (280.4665 + 36000.7698 * TTj) * 0.017453292519943295 * 2;
        double lm2 = (218.3165 + 481267.8813 * TTj) * 0.017453292519943295 * 2;
        double dps = (-17.2 * Math.sin(omN) - 1.32 * Math.sin(ls2)
                - 0.23 * Math.sin(lm2) + 0.21 * Math.sin(2 * omN)) / 3600.0;
        double deps = (9.2 * Math.cos(omN) + 0.57 * Math.cos(ls2)
                + 0.1 * Math.cos(lm2) - 0.09 * Math.cos(2 * omN)) / 3600.0;
        // eps is in radians and already includes the deps correction, so the cos(eps) terms use
        // the corrected angle.
        double eps = (23.43929111111111 + (-46.815 * TTj - 0.00059 * TTj * TTj + 0.001813 * TTj * TTj * TTj) / 3600.0) * 0.017453292519943295 + deps * 0.017453292519943295;
        // atan2 keeps al in the same quadrant as lam, in degrees within (-180, 180].
        double al = Math.atan2(Math.cos(eps) * Math.sin(lam), Math.cos(lam)) / 0.017453292519943295;
        // tau counts millennia, ten times coarser than TTj.
        double tau = TTj / 10;
        double L0m = 280.4664567 + 360007.6982779 * tau + 0.03032028 * tau * tau + tau * tau * tau / 49931.0
                - tau * tau * tau * tau / 15300.0 - tau * tau * tau * tau * tau / 2e6;
        // mod puts the difference in [0, 360) before it is recentred; for example 350 becomes -10
        // degrees, which is -40 minutes.
        double rra = mod(L0m - 0.0057183 - al + dps * Math.cos(eps), 360);
        return (rra > 180 ? rra - 360 : rra) * 4; // 1° = 4 分钟
    }

    /**
     * Java % keeps the dividend's sign, so adding n and taking % again gives a value in [0, n) for
     * positive n: mod(-30, 360) = 330.
     */
    private static double mod(double a, double n) {
        return ((a % n) + n) % n;
    }

    /** 整日偏移 ms：A 加上它后落在 C 前后半日之内。 */
    public static double shiftMs(double A, double C) {
        // Returns a whole number of days k·86400000 such that A plus it lies in (C - 12 h, C + 12
        // h]. Example: A - C = 30 h gives ceil(18/24) = 1, a shift of -24 h, leaving 6 h.
        return -Math.ceil((A - C - 43200000) / 86400000.0) * 86400000.0;
    }

    /** 真刻 T0（取整到秒）→ 面时 ms：加经度与均时差，再按整日对齐到本地时刻附近，取整到秒。 */
    public static long faceMs(long T0, long tz00, double L) {
        // floorDiv rounds toward negative infinity, so negative instants also land on the whole
        // second at or before T0.
        long Bms = Math.floorDiv(T0, 1000) * 1000;
        // L·240000 turns longitude into ms (86400000 / 360 per degree); 120° adds 8 h.
        double CL = eotMin(Bms) * 60000.0 + (L * 240000 + Bms);
        // The day shift is measured against tz00 + Bms, so near midnight the face value takes the
        // day of that reference rather than the raw solar day.
        return (long) Math.floor((shiftMs(CL, tz00 + (double) Bms) + CL) / 1000.0) * 1000L;
    }

    /** 下一次面日（dayJdn）翻页的时刻 ms。 */
    public static long nextFlipMs(long T0, long tz00, double L) {
        long Bms = Math.floorDiv(T0, 1000) * 1000;
        // cm is the current face time. hi is the next 23:00 face boundary, where dayJdn rolls
        // over; if it is already past 23:00, hi is the following day's 23:00.
        long cm = faceMs(Bms, tz00, L);
        long dayIdx = Math.floorDiv(cm, DAY_MS);
        boolean past23 = (cm - dayIdx * DAY_MS) / 3600000L >= 23;
        double hi = (past23 ? dayIdx + 1 : dayIdx) * DAY_MS + 23 * 3600000L;
        double lngMs = L * 240000;
        // cs repeats the whole-day shift that faceMs uses at Bms and is held fixed while solving.
        double cs = shiftMs(eotMin(Bms) * 60000.0 + (Bms + lngMs), (double) tz00 + Bms);
        // Solves face(T) = hi, that is T = hi - eot - longitude - shift. The first guess uses eot
        // at Bms, and two more passes re-evaluate eot at the current guess.
        double T = hi - (eotMin(Bms) * 60000.0 + lngMs + cs);
        for (int k = 0; k < 2; k++)
            T = hi - (eotMin((long) T) * 60000.0 + lngMs + cs);
        // Rounds up to a whole second: T = 1500.2 gives ceil 1501, plus 999 is 2500, floorDiv
        // gives 2, so 2000.
        long Tc = Math.floorDiv((long) Math.ceil(T) + 999, 1000) * 1000;
        // The result is always strictly after T0, at least the next whole second.
        if (Tc <= T0) Tc = Math.floorDiv(T0, 1000) * 1000 + 1000;
        long day0 = dayJdn(cm);
        // Probes up to three consecutive seconds and returns the first whose face day differs from
        // day0; otherwise it returns the second after the last probe.
        for (int k = 0; k < 3; k++, Tc += 1000) {
            if (dayJdn(faceMs(Tc, tz00, L)) != day0) return Tc;
        }
        return Tc;
    }

    /** 下一次时辰切换的时刻 ms。 */
    public static long nextShichenMs(long T0, long tz00, double L) {
        long Bms = Math.floorDiv(T0, 1000) * 1000;
        long cm = faceMs(Bms, tz00, L);
        long day0 = Math.floorDiv(cm, DAY_MS) * DAY_MS;
        int h0 = (int) ((cm - day0) / 3600000L);
        int tgt = h0 % 2 == 1 ? h0 + 2 : h0 + 1; // 时辰自奇数时起：奇时跳两小时，偶时跳一小时
        // hi can run past the end of the face day: h0 = 23 gives tgt = 25, which is 01:00 of the
        // next day.
        double hi = day0 + tgt * 3600000.0;
        double lngMs = L * 240000;
        double cs = shiftMs(eotMin(Bms) * 60000.0 + (Bms + lngMs), (double) tz00 + Bms);
        double T = hi - (eotMin(Bms) * 60000.0 + lngMs + cs);
        for (int k = 0; k < 2; k++)
            T = hi - (eotMin((long) T) * 60000.0 + lngMs + cs);
        long Tc = Math.floorDiv((long) Math.ceil(T) + 999, 1000) * 1000;
        if (Tc <= T0) Tc = Math.floorDiv(T0, 1000) * 1000 + 1000;
        // (h + 1) % 24 / 2 numbers the shichen 0–11. It groups hours 23 and 0 as 0, hours 1 and 2
        // as 1, and hours 21 and 22 as 11.
        int eff0 = (h0 + 1) % 24 / 2;
        for (int k = 0; k < 3; k++, Tc += 1000) {
            if ((faceHour(faceMs(Tc, tz00, L)) + 1) % 24 / 2 != eff0) return Tc;
        }
        return Tc;
    }

    /** 面时 ms 的小时数（0–23）。 */
    public static int faceHour(long tstMs) {
        // floorDiv keeps the hour in 0–23 for negative values too.
        long day0 = Math.floorDiv(tstMs, DAY_MS) * DAY_MS;
        return (int) ((tstMs - day0) / 3600000L);
    }

    /** 时区标准偏移（一月与七月中取小者）对应的中央经线（度）。 */
    public static double centralLng(java.util.TimeZone tz, long nowMs) {
        java.util.Calendar cal = java.util.Calendar.getInstance(tz);
        cal.setTimeInMillis(nowMs);
        int year = cal.get(java.util.Calendar.YEAR);
        // clear() resets every field, including milliseconds, so each set() gives exactly noon on
        // 1 January or 1 July (months 0 and 6) in that zone.
        cal.clear();
        cal.set(year, 0, 1, 12, 0, 0);
        long jan = tz.getOffset(cal.getTimeInMillis());
        cal.clear();
        cal.set(year, 6, 1, 12, 0, 0);
        long jul = tz.getOffset(cal.getTimeInMillis());
        // The smaller of the two offsets is used, and hours times 15 give degrees.
        long stdMs = Math.min(jan, jul);
        // Wraps the result to [-180, 180): +8 h gives 120, while +14 h gives 210, which wraps to
        // -150.
        return mod(180 + (stdMs / 3600000.0) * 15, 360) - 180;
    }
}
