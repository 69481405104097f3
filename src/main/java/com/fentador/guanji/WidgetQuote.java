/*
 * Chooses the quote a widget shows for a given day key. parseFeed or parseBuiltin turns JSON into
 * a Feed through WidgetJson. todayText first uses the feed's own entry for that key and otherwise
 * falls back to a weighted pick from the pool. pick is deterministic: it seeds an FNV-1a hash with
 * the key and the feed version, so the same inputs always give the same item. pickDay replays the
 * previous key's pick so that two days in a row differ whenever more than one candidate qualifies.
 */
package com.fentador.guanji;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class WidgetQuote {
    /**
     * Changing the prefix reshuffles every day's choice. Each weight multiplies an item's own w:
     * an item whose wx equals the requested wx counts 12 times its w, an item with no wx counts 4
     * times, and an item with a different wx counts once.
     */
    static final String SEED_PREFIX = "gj-widget|";
    static final int W_GENERIC = 4;
    static final int W_SAME = 12;
    static final int W_OTHER = 1;

    public static final class Item {
        public String id = "";
        public String wx = "";
        public String zh = "";
        public String tw = "";
        public String en = "";
        public String from = "";
        public String to = "";
        public int w = 1;
        public boolean active = true;
    }

    public static final class Day {
        public String d = "";
        public String wx = "";
        public String id = "";
        public String zh = "";
        public String tw = "";
        public String en = "";
    }

    /**
     * A day in days overrides the pool only when its d equals the requested key exactly. ttl
     * defaults to 21,600 when absent.
     */
    public static final class Feed {
        public boolean ok;
        public long ver;
        public long ts;
        public long ttl = 21_600L;
        public final List<Day> days = new ArrayList<>();
        public final List<Item> pool = new ArrayList<>();
    }

    private WidgetQuote() {
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static Item item(Map<String, Object> o) {
        Item q = new Item();
        q.id = WidgetJson.str(o, "id", "");
        q.wx = WidgetJson.str(o, "wx", "");
        q.zh = WidgetJson.str(o, "zh", "");
        q.tw = WidgetJson.str(o, "tw", "");
        q.en = WidgetJson.str(o, "en", "");
        q.from = WidgetJson.str(o, "from", "");
        q.to = WidgetJson.str(o, "to", "");
        q.w = (int) WidgetJson.num(o, "w", 1);
        q.active = WidgetJson.bool(o, "active", true);
        return q;
    }

    public static List<Item> items(List<Object> a) {
        List<Item> out = new ArrayList<>();
        if (a == null) return out;
        for (Object o : a) {
            Map<String, Object> m = WidgetJson.obj(o);
            // Entries that are not objects are dropped silently, and a null list gives an empty
            // result.
            if (m != null) out.add(item(m));
        }
        return out;
    }

    /**
     * Throws IllegalArgumentException when the root is not an object or days is not an array; a
     * missing pool just leaves the pool empty. ok is false unless the JSON says otherwise, and
     * validFeed relies on that.
     */
    public static Feed parseFeed(String json) {
        Map<String, Object> root = WidgetJson.obj(WidgetJson.parse(json));
        if (root == null) throw new IllegalArgumentException("feed not object");
        Feed f = new Feed();
        f.ok = WidgetJson.bool(root, "ok", false);
        f.ver = (long) WidgetJson.num(root, "ver", 0);
        f.ts = (long) WidgetJson.num(root, "ts", 0);
        f.ttl = (long) WidgetJson.num(root, "ttl", 21_600);
        List<Object> days = WidgetJson.arr(root.get("days"));
        if (days == null) throw new IllegalArgumentException("days not array");
        for (Object o : days) {
            Map<String, Object> m = WidgetJson.obj(o);
            if (m == null) continue;
            Day d = new Day();
            d.d = WidgetJson.str(m, "d", "");
            d.wx = WidgetJson.str(m, "wx", "");
            d.id = WidgetJson.str(m, "id", "");
            d.zh = WidgetJson.str(m, "zh", "");
            d.tw = WidgetJson.str(m, "tw", "");
            d.en = WidgetJson.str(m, "en", "");
            f.days.add(d);
        }
        f.pool.addAll(items(WidgetJson.arr(root.get("pool"))));
        return f;
    }

    /**
     * A root that is not an object still gives an ok feed with version 0 and an empty pool. days
     * always stay empty here.
     */
    public static Feed parseBuiltin(String json) {
        Map<String, Object> root = WidgetJson.obj(WidgetJson.parse(json));
        Feed f = new Feed();
        f.ok = true;
        f.ver = root == null ? 0L : (long) WidgetJson.num(root, "ver", 0);
        if (root != null) f.pool.addAll(items(WidgetJson.arr(root.get("pool"))));
        return f;
    }

    public static int compareById(Item a, Item b) {
        return compareIds(a, b);
    }

    private static int compareIds(Item a, Item b) {
        return orEmpty(a.id).compareTo(orEmpty(b.id));
    }

    /**
     * Uses plain lexicographic comparison with inclusive bounds, so keys and bounds must share one
     * sortable format. For example, key "b" passes from "a" / to "c", while key "d" fails. An
     * empty bound leaves that side open.
     */
    public static boolean inWindow(Item it, String key) {
        if (it.from != null && !it.from.isEmpty() && key.compareTo(it.from) < 0) return false;
        if (it.to != null && !it.to.isEmpty() && key.compareTo(it.to) > 0) return false;
        return true;
    }

    public static String text(Item it, String lang) {
        if ("en".equals(lang)) return orEmpty(it.en);
        // Traditional text falls back to zh when tw is empty. English has no fallback, so items
        // without en are never picked for English.
        if ("tw".equals(lang)) return it.tw == null || it.tw.isEmpty() ? orEmpty(it.zh) : it.tw;
        return orEmpty(it.zh);
    }

    public static String dayText(Day d, String lang) {
        if ("en".equals(lang)) return orEmpty(d.en);
        if ("tw".equals(lang)) return d.tw == null || d.tw.isEmpty() ? orEmpty(d.zh) : d.tw;
        return orEmpty(d.zh);
    }

    /**
     * English counts UTF-16 units; other languages count code points, so a character outside the
     * BMP counts once.
     */
    public static int len(String s, String lang) {
        if (s == null) return 0;
        return "en".equals(lang) ? s.length() : s.codePointCount(0, s.length());
    }

    public static int libMax(String lang) {
        return "en".equals(lang) ? 70 : 28;
    }

    /**
     * Standard 32-bit FNV-1a over the UTF-8 bytes. Masking after each multiply keeps h in [0,
     * 2^32).
     */
    public static long fnv1a32(String s) {
        long h = 2_166_136_261L;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xff;
            h = (h * 16_777_619L) & 0xffff_ffffL;
        }
        return h;
    }

    /**
     * Filters the candidates, then sorts them by id so the result does not depend on pool order.
     * Each candidate's weight is added into a running total, and the first candidate whose
     * cumulative sum exceeds hash % total wins. For example, weights 12, 4 and 1 give sums 12, 16
     * and 17; a hash with remainder 13 selects the second candidate.
     */
    public static Item pick(String key, String wx, List<Item> pool, long ver,
                            int maxLen, String lang, String avoidId) {
        if (pool == null || key == null) return null;
        List<Item> cand = new ArrayList<>();
        for (Item it : pool) {
            if (it == null || !it.active || it.w <= 0) continue;
            if (!inWindow(it, key)) continue;
            String text = text(it, lang);
            if (text.isEmpty() || len(text, lang) > maxLen) continue;
            cand.add(it);
        }
        if (cand.isEmpty()) return null;
        Collections.sort(cand, new ItemComparator());
        long[] cum = new long[cand.size()];
        long total = 0;
        for (int i = 0; i < cand.size(); i++) {
            Item it = cand.get(i);
            int weight = (it.wx == null || it.wx.isEmpty()) ? W_GENERIC
                    : (it.wx.equals(wx) ? W_SAME : W_OTHER);
            total += it.w * (long) weight;
            cum[i] = total;
        }
        long r = fnv1a32(SEED_PREFIX + key + "|" + ver);
        int idx = cand.size() - 1;
        long pos = total > 0 ? r % total : 0;
        for (int i = 0; i < cum.length; i++) {
            if (cum[i] > pos) {
                idx = i;
                break;
            }
        }
        // If the chosen item is the one to avoid, the next candidate in id order is taken instead,
        // wrapping to the first.
        if (cand.size() > 1 && avoidId != null
                && avoidId.equals(cand.get(idx).id)) {
            idx = (idx + 1) % cand.size();
        }
        return cand.get(idx);
    }

    public static String prevIdFor(String prevKey, String wx, List<Item> pool,
                                   long ver, int maxLen, String lang) {
        Item it = pick(prevKey, wx, pool, ver, maxLen, lang, null);
        return it == null ? null : it.id;
    }

    /**
     * Recomputes the previous key's pick without any avoidance and passes its id on, so today's
     * pick steps off it.
     */
    public static Item pickDay(String todayKey, String wx, String yKey,
                               String prevWx, List<Item> pool, long ver,
                               int maxLen, String lang) {
        String prevId = prevIdFor(yKey, prevWx, pool, ver, maxLen, lang);
        return pick(todayKey, wx, pool, ver, maxLen, lang, prevId);
    }

    public static Item mainOf(String todayKey, String wx, String yKey,
                              String prevWx, List<Item> pool, long ver,
                              String lang) {
        return pickDay(todayKey, wx, yKey, prevWx, pool, ver, libMax(lang), lang);
    }

    /**
     * Tries the pick made under the library maximum first, so every widget size shares one quote
     * whenever that quote fits. Only when it is too long does it pick again under min(maxLen,
     * libMax).
     */
    public static Item pickForSize(String todayKey, String wx, String yKey,
                                   String prevWx, List<Item> pool, long ver,
                                   int maxLen, String lang) {
        if (maxLen <= 0 || pool == null || todayKey == null) return null;
        Item main = mainOf(todayKey, wx, yKey, prevWx, pool, ver, lang);
        if (main != null && len(text(main, lang), lang) <= maxLen) return main;
        return pickDay(todayKey, wx, yKey, prevWx, pool, ver,
                Math.min(maxLen, libMax(lang)), lang);
    }

    /**
     * Only the first day entry whose d matches the key is used. If its text is empty, the loop
     * breaks and the pool pick below is used. If the text is too long, a shorter pool pick
     * replaces it directly.
     */
    public static String todayText(Feed f, String todayKey, String wx,
                                   String yKey, String prevWx, int maxLen,
                                   String lang) {
        if (f == null || !f.ok || maxLen <= 0 || todayKey == null) return null;
        for (Day d : f.days) {
            if (!todayKey.equals(d.d)) continue;
            String t = dayText(d, lang);
            if (t.isEmpty()) break;
            if (len(t, lang) <= maxLen) return t;
            Item alt = pickDay(todayKey, wx, yKey, prevWx, f.pool, f.ver,
                    Math.min(maxLen, libMax(lang)), lang);
            return alt == null ? null : text(alt, lang);
        }
        Item pick = pickForSize(todayKey, wx, yKey, prevWx, f.pool, f.ver,
                maxLen, lang);
        return pick == null ? null : text(pick, lang);
    }

    public static boolean validFeed(String json) {
        // Input longer than 262,144 characters is rejected before parsing, and any runtime failure
        // while parsing counts as invalid.
        if (json == null || json.isEmpty() || json.length() > 262_144) return false;
        try {
            return parseFeed(json).ok;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Reads until read returns zero or less and decodes the bytes as UTF-8. The stream is left
     * open for the caller.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
