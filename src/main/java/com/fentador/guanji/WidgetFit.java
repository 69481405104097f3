/*
 * Pure layout arithmetic for the home-screen widget. Text width comes from a Measurer: EM_TABLE
 * multiplies an em estimate from em by the font size, and android() measures with real TextPaints.
 * If measuring fails, it falls back to EM_TABLE. cardRight, choose and remain compare those widths
 * with the available space to pick which blocks and which candidate strings fit. The rest are
 * string and date helpers that only shape text: Chinese-digit years, date-and-weekday joining,
 * deduplicated candidate ladders, lunar year adjustment and quote length limits.
 */
package com.fentador.guanji;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.LinkedHashSet;

/**
 * 桌面小组件自适应排版的纯逻辑:量宽、挑选放得下的文案、年份与日期文字。
 *
 * <p>只吃数字和字串,不读取系统;例外是 {@link #android()},用真 Paint 量宽。
 */
public final class WidgetFit {
    private WidgetFit() {}

    /** 字体档(量宽换算用)。0=无衬线常规 1=无衬线 medium 2=衬线。 */
    public static final int FACE_SANS = 0;
    public static final int FACE_MEDIUM = 1;
    public static final int FACE_SERIF = 2;

    // ===== 量宽层 =====

    /** 文字 em 数(相对当前字号)。汉字等全角=1em,数字 0.6,空格 0.25,拉丁 0.55。 */
    public static float em(String s) {
        if (s == null) return 0f;
        float t = 0f;
        // Walks code points rather than chars, so a surrogate pair is counted once. Example:
        // "2024年" is 4 × 0.6 + 1 = 3.4em. Any other character not matched below also counts as
        // 1em.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            boolean wide = (cp >= 0x2E80 && cp <= 0x9FFF)
                    || (cp >= 0xF900 && cp <= 0xFAFF)
                    || (cp >= 0xFF00 && cp <= 0xFF60);
            if (wide) t += 1f;
            else if (cp >= '0' && cp <= '9') t += 0.6f;
            else if (cp == ':' || cp == 0xB7 || cp == '.' || cp == ',') t += 0.3f;
            else if (cp == ' ') t += 0.25f;
            else if (cp == '/') t += 0.4f;
            else if (cp == '-' || cp == 0x2013 || cp == 0x2212) t += 0.5f;
            else if (cp < 0x80 || latinExt(cp)) t += 0.55f;
            else t += 1f;
        }
        return t;
    }

    /** 拉丁扩展字母(带重音等),按拉丁窄字计宽。 */
    public static boolean latinExt(int cp) {
        // × and ÷ are excluded here, so they fall through to the 1em default in em.
        return (cp >= 0xC0 && cp <= 0x24F && cp != 0xD7 && cp != 0xF7) // 拉丁1/扩展A/B(剔 ×÷)
            || (cp >= 0x1E00 && cp <= 0x1EFF);                          // 拉丁扩展附加(越南语带声调等)
    }

    /** 按字号和字体档量文字像素宽。 */
    public interface Measurer {
        float width(String text, float size, int face);
    }

    /** 便利默认:em 估宽 × 字号(纯 JVM 可用;真机用 {@link #android()})。 */
    public static final Measurer EM_TABLE = new CanonMeasurerAdapter();

    static float emWidth(String text, float size, int face) {
        return em(text) * size;
    }

    /** 真机:用 Paint 量像素宽,量不了才落回 EM 表。 */
    public static Measurer android() { return AndroidMeasurer.INSTANCE; }

    /**
     * 可用宽度内能放下哪些块,按位返回:1=第一块,2=第一块加第二块,4=第三块。
     */
    public static int cardRight(float avail, float first, float second, float third) {
        // Each bit is tested separately. Example: avail 100 with blocks 60, 50 and 30 gives 1, not
        // 2 (since 110 > 100), plus 4, for a result of 5.
        int fits = first <= avail ? 1 : 0;
        if (first + second <= avail) fits |= 2;
        if (third <= avail) return fits | 4;
        return fits;
    }

    /** 依次试候选文案,返回第一条放得下(或为空)的下标;都放不下返回 -1。 */
    public static int choose(float avail, float size, int face, Measurer measurer, String... options) {
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                String s = options[i];
                // Null or empty options are accepted without measuring. A 0.5 px tolerance lets a
                // width of 100.4 fit in 100.
                if (s == null || s.isEmpty() || measurer.width(s, size, face) <= 0.5f + avail) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** 年份逐位写成汉字数字(〇一二…九),负号忽略。 */
    public static String cnYear(int year) {
        StringBuilder sb = new StringBuilder();
        // Each decimal digit of the absolute year indexes one character of the table. Example:
        // -2024 becomes digits 2, 0, 2 and 4, giving four characters.
        for (char c : String.valueOf(Math.abs(year)).toCharArray()) {
            sb.append("\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d".charAt(c - '0'));
        }
        return sb.toString();
    }

    /** 拼日期和星期:weekFirst 时星期在前(comma 决定用 ", " 还是空格分隔),否则日期在前。 */
    public static String dateWk(String date, String week, boolean weekFirst, boolean comma) {
        if (week != null && !week.isEmpty()) {
            if (date != null && !date.isEmpty()) {
                if (weekFirst) {
                    // Examples: ("5月1日", "周四", true, true) gives "周四, 5月1日", and with weekFirst
                    // false it gives "5月1日 周四". comma only matters when the weekday comes first.
                    return week + (comma ? ", " : " ") + date;
                }
                return date + " " + week;
            }
            return week;
        }
        return date == null ? "" : date;
    }

    /** 去掉空项和重复项,保持原顺序。 */
    public static String[] lunarLadder(String... options) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        // Example: ("A", "", "A", "B") gives ["A", "B"].
        for (String s : options) {
            if (s != null && !s.isEmpty()) {
                seen.add(s);
            }
        }
        return seen.toArray(new String[0]);
    }

    /** 公历 1–3 月而农历月份已到 10 月以后时,农历年仍是上一年。 */
    public static int lunarYear(int year, int month, int lunarMonth) {
        // Example: year 2025, month 2 and lunar month 12 give 2024. In April or later the solar
        // year is returned unchanged.
        return month <= 3 && lunarMonth >= 10 ? year - 1 : year;
    }

    /** 引文最多能放的字数:每行字数 × 行数(英文按 0.55em 一个字符)。 */
    public static int quoteMaxLen(float width, float size, String lang, int lines) {
        if (!(width <= 0f) && !(size <= 0f)) {
            int perLine = Math.max(0, (int) Math.floor(width / ("en".equals(lang) ? size * 0.55f : size)));
            return Math.max(1, lines) * perLine;
        }
        return 0;
    }

    /** 放下 text(加间距 gap)后剩余的宽度;text 为空时不扣。 */
    public static float remain(float avail, float gap, float size, int face, Measurer measurer, String text) {
        // Example: avail 100, gap 4 and a 30 px text leave 66. A null or empty text leaves 100,
        // with no gap deducted.
        return avail - (text != null && !text.isEmpty() ? measurer.width(text, size, face) + gap : 0f);
    }

    /** 单例:每个字体档懒建一个 TextPaint 并复用。 */
    public static final class AndroidMeasurer implements Measurer {
        static final AndroidMeasurer INSTANCE = new AndroidMeasurer();
        private final TextPaint[] paints = new TextPaint[3];

        private AndroidMeasurer() {}

        private TextPaint paint(int face) {
            // Creation is guarded by the array lock, so two threads never build separate paints
            // for one face.
            synchronized (paints) {
                TextPaint p = paints[face];
                if (p == null) {
                    p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    switch (face) {
                        case WidgetFit.FACE_MEDIUM:
                            p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                            break;
                        case WidgetFit.FACE_SERIF:
                            p.setTypeface(Typeface.SERIF);
                            break;
                        default:
                            p.setTypeface(Typeface.SANS_SERIF);
                    }
                    paints[face] = p;
                }
                return p;
            }
        }

        @Override
        public float width(String text, float size, int face) {
            // An out-of-range face is clamped to the nearest valid one, 0 or 2, before indexing
            // the paints array.
            int f = Math.max(FACE_SANS, Math.min(FACE_SERIF, face));
            try {
                TextPaint p = paint(f);
                // The paint is shared, and setTextSize mutates it. The lock keeps another thread's
                // size from landing between setting and measuring.
                synchronized (p) {
                    p.setTextSize(size);
                    return p.measureText(text);
                }
            } catch (RuntimeException | LinkageError e) {
                // Any runtime or linkage failure, for example when no Android framework is
                // present, falls back to the em estimate.
                return EM_TABLE.width(text, size, face);
            }
        }
    }
}
