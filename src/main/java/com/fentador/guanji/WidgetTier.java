/*
 * Sorts a widget's size in dp into a layout tier and a finer size bucket. It also decides from a
 * set of sizes whether the quote shows, and converts tiers to and from lower-case keys.
 * legacySizes rebuilds size pairs from older min/max options so they can go through the same
 * selection.
 */
package com.fentador.guanji;

import java.util.List;
import java.util.Locale;

public final class WidgetTier {
    // Layout tiers chosen from the widget's width and height in dp.
    public enum Tier {MINI, BAR, SQUARE, WIDE, LARGE}

    // Size buckets within each tier.
    public enum Sub {
        MINI_L(Tier.MINI), MINI_M(Tier.MINI), MINI_S(Tier.MINI),
        BAR_L(Tier.BAR), BAR_M(Tier.BAR), BAR_S(Tier.BAR), BAR_XS(Tier.BAR),
        SQUARE_L(Tier.SQUARE), SQUARE_M(Tier.SQUARE), SQUARE_S(Tier.SQUARE),
        WIDE_L(Tier.WIDE), WIDE_M(Tier.WIDE), WIDE_S(Tier.WIDE),
        LARGE_L(Tier.LARGE), LARGE_S(Tier.LARGE);

        public final Tier tier;

        Sub(Tier t) {
            tier = t;
        }
    }

    private WidgetTier() {
    }

    /**
     * Height below 110 gives a one-line tier; then a width of 250 separates narrow from wide. For
     * example, 200×100 is MINI, 300×100 is BAR, 200×200 is SQUARE, 300×200 is WIDE and 300×300 is
     * LARGE.
     */
    public static Tier pickTier(float minW, float minH) {
        if (minH < 110) return minW < 250 ? Tier.MINI : Tier.BAR;
        if (minW < 250) return Tier.SQUARE;
        if (minH < 250) return Tier.WIDE;
        return Tier.LARGE;
    }

    /**
     * Buckets are chosen inside the tier picked above. For example, 300×50 is BAR, and a height
     * below 54 makes it BAR_XS; 200×170 is SQUARE and falls to SQUARE_M, because the height is
     * under 190.
     */
    public static Sub pickSub(float minW, float minH) {
        switch (pickTier(minW, minH)) {
            case MINI:
                if (minW < 150 || minH < 60) return Sub.MINI_S;
                return minW >= 180 ? Sub.MINI_L : Sub.MINI_M;
            case BAR:
                if (minH < 54) return Sub.BAR_XS;
                if (minW >= 330) return Sub.BAR_L;
                if (minW >= 280) return Sub.BAR_M;
                return Sub.BAR_S;
            case SQUARE:
                if (minH < 150) return Sub.SQUARE_S;
                return (minH >= 190 && minW >= 180) ? Sub.SQUARE_L : Sub.SQUARE_M;
            case WIDE:
                if (minH >= 210) return Sub.WIDE_L;
                return minH >= 150 ? Sub.WIDE_M : Sub.WIDE_S;
            default: // LARGE
                return minH >= 340 ? Sub.LARGE_L : Sub.LARGE_S;
        }
    }

    // False as soon as a size is LARGE or a tall SQUARE_L; otherwise true if any
    // size is WIDE. Without any usable [w, h] pair, the given default is returned.
    public static boolean cardHidesQuote(List<float[]> sizes, boolean fallback) {
        boolean any = false, hides = false;
        if (sizes != null) {
            for (float[] s : sizes) {
                if (s == null || s.length < 2) continue;
                Sub sub = pickSub(s[0], s[1]);
                if (sub.tier == Tier.LARGE) return false;
                // SQUARE_L already implies a height of at least 190 and a width of at least 180,
                // so only the height of 280 adds a real condition here.
                if (sub == Sub.SQUARE_L && s[1] >= 280 && s[0] >= 180) return false;
                any = true;
                if (sub.tier == Tier.WIDE) hides = true;
            }
        }
        return any ? hides : fallback;
    }

    /**
     * Returns the largest bucket of each tier.
     */
    public static Sub defaultSub(Tier tier) {
        switch (tier) {
            case MINI:
                return Sub.MINI_L;
            case BAR:
                return Sub.BAR_L;
            case SQUARE:
                return Sub.SQUARE_L;
            case WIDE:
                return Sub.WIDE_L;
            default:
                return Sub.LARGE_L;
        }
    }

    public static String key(Tier tier) {
        return tier.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Null, "wide" and any unknown key all map to WIDE.
     */
    public static Tier tierOf(String key) {
        if (key == null) return Tier.WIDE;
        switch (key) {
            case "mini":
                return Tier.MINI;
            case "bar":
                return Tier.BAR;
            case "square":
                return Tier.SQUARE;
            case "large":
                return Tier.LARGE;
            default:
                return Tier.WIDE;
        }
    }

    // Builds two [w, h] pairs from legacy min/max size options, each side falling
    // back to the other bound; a pair with a non-positive side is null.
    public static float[][] legacySizes(int sizeMinW, int sizeMinH,
                                        int sizeMaxW, int sizeMaxH) {
        // Each bound pairs one side's minimum with the other side's maximum. For example, (100, 0,
        // 300, 200) gives minW 100, minH 200, maxW 300, and maxH 200 (the empty sizeMinH borrows
        // sizeMaxH), so the result is [100, 200] and [300, 200].
        int minW = sizeMinW > 0 ? sizeMinW : sizeMaxW;
        int minH = sizeMaxH > 0 ? sizeMaxH : sizeMinH;
        int maxW = sizeMaxW > 0 ? sizeMaxW : minW;
        int maxH = sizeMinH > 0 ? sizeMinH : sizeMaxH;
        float[] min = minW > 0 && minH > 0 ? new float[]{minW, minH} : null;
        float[] max = maxW > 0 && maxH > 0 ? new float[]{maxW, maxH} : null;
        return new float[][]{min, max};
    }
}
