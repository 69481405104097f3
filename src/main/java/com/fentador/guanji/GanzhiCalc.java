/*
 * Computes the four pillars (year, month, day and hour stem-branch pairs) for an instant from a
 * solar-term table held in static state. load reads the stream as UTF-8, and loadFromString uses
 * two regexes to keep the 12 even-indexed terms of each year, sorted by time, then publishes the
 * new map under LOCK. compute must run after a successful load: it takes a snapshot of the table,
 * sets the year pillar by that year's 立春, and scans three years of terms for the previous and next
 * term to fix the month. It passes the instant, the zone offset and a longitude to WidgetTst, and
 * the returned face time decides the day and hour. The southern-hemisphere option rotates the
 * month branch and the next term's index by six.
 */
package com.fentador.guanji;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 干支 / 节气 的计算逻辑。
 *
 * <p><b>使用流程</b>：</p>
 * <ol>
 *   <li>先调 {@link #load(InputStream)}，把 jieqi_table.json 加载进内存里的静态表。</li>
 *   <li>再调 {@link #compute(long, java.util.TimeZone, boolean, Double)} 拿到 {@link Result}，
 *       Result 含四柱以及真太阳时刷新所需的时间戳。</li>
 * </ol>
 *
 * <p><b>线程</b>：静态表的读写通过 {@code LOCK} 同步，后加载的表会替换先前的表。</p>
 *
 * <p><b>表格结构</b>：内存里是一个
 * {@code Map<Integer year,
 * List<Jie>>}，每年 12 个节已排序；
 * compute 时按 instant 线性扫描求"上一 / 下一节"。</p>
 */
public final class GanzhiCalc {

    /**
     * Every member is static, so this constructor only stops the class from being instantiated.
     */
    private GanzhiCalc() {}

    // ──────────────────────────── 常量表 ────────────────────────────

    public static final String STEMS    = "甲乙丙丁戊己庚辛壬癸";
    /**
     * Positions in STEMS (0..9) and BRANCHES (0..11) are the stem and branch indices used
     * everywhere else, including in every Result field.
     */
    public static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";

    public static final int WOOD  = 0; // 甲乙
    public static final int FIRE  = 1; // 丙丁
    public static final int EARTH = 2; // 戊己
    public static final int METAL = 3; // 庚辛
    public static final int WATER = 4; // 壬癸

    /** 天干 index → 五行（甲乙=木 / 丙丁=火 / 戊己=土 / 庚辛=金 / 壬癸=水）。 */
    private static final int[] STEM_ELEMENT = {
            WOOD, WOOD, FIRE, FIRE, EARTH, EARTH, METAL, METAL, WATER, WATER };

    /** 地支 index → 五行。 */
    private static final int[] BRANCH_ELEMENT = {
            WATER,   // 子 水
            EARTH,   // 丑 土
            WOOD,    // 寅 木
            WOOD,    // 卯 木
            EARTH,   // 辰 土
            FIRE,    // 巳 火
            FIRE,    // 午 火
            EARTH,   // 未 土
            METAL,   // 申 金
            METAL,   // 酉 金
            EARTH,   // 戌 土
            WATER }; // 亥 水

    /** 12 个"节"（非中气），index 0~11 按 立春 → 小寒 顺序（对应 JSON 中的偶数索引 2i）。 */
    public static final String[] JIE_ZH = {
            "立春", "惊蛰", "清明", "立夏", "芒种", "小暑",
            "立秋", "白露", "寒露", "立冬", "大雪", "小寒" };

    /**
     * Kept parallel to JIE_ZH, so one Jie.index selects both names.
     */
    public static final String[] JIE_EN = {
            "Lichun", "Jingzhe", "Qingming", "Lixia", "Mangzhong", "Xiaoshu",
            "Liqiu", "Bailu", "Hanlu", "Lidong", "Daxue", "Xiaohan" };

    /** 各节所开始的月的 "月支" 下标：立春=寅 … 小寒=丑。 */
    private static final int[] JIE_MONTH_BRANCH = {
             2,  3,  4,  5,  6,  7,   //  寅 卯 辰 巳 午 未
             8,  9, 10, 11,  0,  1 }; //  申 酉 戌 亥 子 丑

    // ──────────────────────────── 数据结构 ────────────────────────────

    /** 一次计算得到的"年 / 月 / 日 / 时 + 下一节"信息。 */
    public static final class Result {

        /** true = compute 时传入 south=true，月干支与 nextJie 已按南半球换算。 */
        public final boolean south;

        /**
         * These hold indices only: stems are 0..9 and branches 0..11, and hourBranch is the
         * shichen index from compute.
         */
        public final int yearStem, yearBranch;
        public final int monthStem, monthBranch;
        public final int dayStem, dayBranch;
        public final int hourStem, hourBranch;

        /** 下一节（始终是"节"，不是中气）；表中没有后续数据时为 null。 */
        public final Jie nextJie;

        /** 按公历日期计算的、从今日到下一节的天数。
         *  -1 表示下一节未知。*/
        public final int daysToNextJie;

        /** 当前时辰的起止小时（真太阳时）。*/
        public final int shichenStartHour;
        public final int shichenEndHour;

        /** 真太阳时面值、下次翻页时刻、下次时辰切换时刻（毫秒），以及计算所用的经度。*/
        public long tstFaceMs;
        /**
         * These fields are not final and are filled in by compute after construction, so a Result
         * built any other way leaves them at 0.
         */
        public long nextFlipMs;
        public long nextShichenMs;
        public double lng;

        public Result(int yearStem, int yearBranch,
                      int monthStem, int monthBranch,
                      int dayStem,   int dayBranch,
                      int hourStem,  int hourBranch,
                      Jie nextJie,
                      int daysToNextJie,
                      int shichenStartHour,
                      int shichenEndHour,
                      boolean south) {
            // No range check is done here; a bad index only fails later, when a pillar string is
            // built and charAt throws.
            this.south = south;
            this.yearStem = yearStem; this.yearBranch = yearBranch;
            this.monthStem = monthStem; this.monthBranch = monthBranch;
            this.dayStem = dayStem;     this.dayBranch = dayBranch;
            this.hourStem = hourStem;   this.hourBranch = hourBranch;
            this.nextJie = nextJie;
            this.daysToNextJie = daysToNextJie;
            this.shichenStartHour = shichenStartHour;
            this.shichenEndHour = shichenEndHour;
        }

        /** 四柱干支，以空格分隔，如 "丙午 甲辰 乙亥 丙戌"。 */
        public String bazi() {
            return year() + " " + month() + " " + day() + " " + hour();
        }

        public String year() {
            // The leading "" forces string concatenation; without it, char + char would add the
            // two code points as ints.
            return "" + STEMS.charAt(yearStem) + BRANCHES.charAt(yearBranch);
        }
        public String month() {
            return "" + STEMS.charAt(monthStem) + BRANCHES.charAt(monthBranch);
        }
        public String day() {
            return "" + STEMS.charAt(dayStem) + BRANCHES.charAt(dayBranch);
        }
        public String hour() {
            return "" + STEMS.charAt(hourStem) + BRANCHES.charAt(hourBranch);
        }
    }

    /** 12 个节中的一节（非中气）：index 0=立春/1=惊蛰 …… 11=小寒，utcMillis=交节时刻（UTC 毫秒）。 */
    public static final class Jie implements Comparable<Jie> {
        public final int  index;
        public final long utcMillis;
        public Jie(int index, long utcMillis) {
            this.index = index;
            this.utcMillis = utcMillis;
        }
        /**
         * Ordering uses utcMillis alone, which is what Collections.sort relies on in
         * loadFromString.
         */
        @Override public int compareTo(Jie o) {
            return Long.compare(this.utcMillis, o.utcMillis);
        }
    }

    // ──────────────────────────── 静态表 ────────────────────────────

    private static Map<Integer, List<Jie>> table;
    /**
     * These start at opposite extremes so that any parsed year replaces them; they are always
     * replaced together with table.
     */
    private static int minYear = Integer.MAX_VALUE;
    private static int maxYear = Integer.MIN_VALUE;
    /**
     * Guards publishing and reading the table reference so that a reader never sees a
     * half-assigned state.
     */
    private static final Object LOCK = new Object();

    /** 从 jieqi_table.json（或等价 InputStream）中读取并加载节气表。
     *
     *  <p>实现不用 JSON 库，而是用正则做轻量解析：只从 "years" 键之后
     *  逐年提取节气条目。</p> */
    public static void load(InputStream in) throws IOException {
        // The whole stream is buffered in memory until read returns 0 or -1; the stream is not
        // closed here, so the caller still owns it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
        String json = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        loadFromString(json);
    }

    /** {@link #load(InputStream)} 的字符串版本。*/
    public static void loadFromString(String json) {
        Map<Integer, List<Jie>> tmp = new HashMap<>();

        // 定位 "years" 键
        int yearsKey = json.indexOf("\"years\"");
        // Every failure path throws before the synchronized block, so a bad input leaves the
        // previously loaded table in place.
        if (yearsKey < 0) throw new IllegalArgumentException("jieqi_table.json: no \"years\" key");

        // 用正则逐年提取 "YYYY": [[i,utcMs,"..."], ...]
        Pattern yearPat = Pattern.compile("\"(\\d{4})\"\\s*:\\s*\\[((?:\\s*\\[[^\\]]*\\]\\s*,?)+)\\s*\\]");
        // Each entry must be [digits, digits, "label"]; the label is matched but never captured.
        Pattern jiePat  = Pattern.compile("\\[\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*\"[^\"]*\"\\s*\\]");

        Matcher ym = yearPat.matcher(json);
        // Matching starts at the "years" key, so four-digit keys that appear earlier in the text
        // are not taken as years.
        ym.region(yearsKey, json.length());
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        while (ym.find()) {
            int year = Integer.parseInt(ym.group(1));
            String jieBlock = ym.group(2);
            List<Jie> list = new ArrayList<>(12);
            Matcher jm = jiePat.matcher(jieBlock);
            while (jm.find()) {
                int idx = Integer.parseInt(jm.group(1));
                // 奇数索引是中气（只要 12 个节），跳过
                if ((idx % 2) != 0) continue;
                long ms = Long.parseLong(jm.group(2));
                // Even JSON indices 0, 2 … 22 become Jie indices 0 … 11; for example, 22 becomes
                // 11 (小寒).
                list.add(new Jie(idx / 2, ms));  // 偶数索引 /2 = 节 idx 0~11
            }
            // A year needs exactly 12 even-indexed entries, otherwise the whole load fails.
            if (list.size() != 12) {
                throw new IllegalArgumentException(
                        "jieqi_table.json: year " + year + " has " + list.size() + " jie");
            }
            Collections.sort(list);
            // If the same year key appears twice, the later block replaces the earlier one in the
            // map.
            tmp.put(year, list);
            if (year < minY) minY = year;
            if (year > maxY) maxY = year;
        }
        if (tmp.isEmpty()) throw new IllegalArgumentException("jieqi_table.json: no years parsed");
        // The map is built off-lock in tmp and swapped in with a single assignment, so a compute
        // already running keeps the snapshot it took.
        synchronized (LOCK) {
            table = tmp;
            minYear = minY;
            maxYear = maxY;
        }
    }

    /**
     * True after any successful load; nothing in the class sets the table back to null.
     */
    public static boolean isLoaded() {
        synchronized (LOCK) { return table != null; }
    }

    /**
     * Both getters throw IllegalStateException until load has succeeded.
     */
    public static int minYear() { tableOrThrow(); return minYear; }
    public static int maxYear() { tableOrThrow(); return maxYear; }

    /** 返回该年立春时刻 utcMillis；该年数据缺失返回 Long.MIN_VALUE。 */
    public static long lichun(int year) {
        Map<Integer, List<Jie>> tbl = tableOrThrow();
        List<Jie> list = tbl.get(year);
        // A year missing from the table gives Long.MIN_VALUE, and compute then treats 立春 as
        // unknown.
        if (list == null) return Long.MIN_VALUE;
        for (Jie j : list) {
            if (j.index == 0) return j.utcMillis;
        }
        return Long.MIN_VALUE;
    }

    /**
     * Returns the current map reference; callers keep that snapshot even if a later load replaces
     * it.
     */
    private static Map<Integer, List<Jie>> tableOrThrow() {
        synchronized (LOCK) {
            if (table == null) throw new IllegalStateException(
                    "GanzhiCalc.load() not called");
            return table;
        }
    }

    // ──────────────────────────── 核心：compute ────────────────────────────

    /** 使用系统默认时区的 {@link #compute(long, java.util.TimeZone)}。*/
    public static Result compute(long instant) {
        return compute(instant, TimeZone.getDefault());
    }

    /** 北半球、经度取时区的中央经度的 {@link #compute(long, java.util.TimeZone, boolean, Double)}。*/
    public static Result compute(long instant, TimeZone tz) {
        // A null longitude makes the four-argument compute fall back to WidgetTst.centralLng.
        return compute(instant, tz, /* south = */ false, /* lng = */ null);
    }

    /** 不覆盖经度的版本：longitudeOverride=null。 */
    public static Result compute(long instant, TimeZone tz, boolean south) {
        return compute(instant, tz, south, /* longitudeOverride = */ null);
    }

    /**
     * 计算 instant 时刻的四柱与下一节。
     *
     * <p>年柱以立春为界、月柱以节为界（均按 UTC 时刻比较）；
     * 日柱与时辰按 {@link WidgetTst} 换算出的真太阳时面值计算。</p>
     *
     * @param instant           UTC 毫秒。
     * @param tz                时区，用于公历日期和 {@code zoneOffset}。
     * @param south             true=南半球（月支、节 index +6），false=北半球。
     * @param longitudeOverride 真太阳时所用经度；null 时取时区的中央经度。
     */
    public static Result compute(long instant, TimeZone tz, boolean south, Double longitudeOverride) {
        // Throws IllegalStateException if nothing has been loaded.
        Map<Integer, List<Jie>> tbl = tableOrThrow();

        // 公历日期（按 tz）
        Calendar origCal = Calendar.getInstance(tz);
        origCal.setTimeInMillis(instant);
        int year  = origCal.get(Calendar.YEAR);
        int month = origCal.get(Calendar.MONTH) + 1;
        int day   = origCal.get(Calendar.DAY_OF_MONTH);
        int civilHour = origCal.get(Calendar.HOUR_OF_DAY);

        // 年柱：立春前算上一年
        long li = lichun(year);
        // Without a known 立春 the civil year is used unchanged. For example, an instant in early
        // February 2024 before that year's 立春 counts as 2023.
        int yearRefYear = (li != Long.MIN_VALUE && instant < li) ? (year - 1) : year;
        // Counting from year 4 as 甲子: for 2024, 2020 mod 10 = 0 (甲) and 2020 mod 12 = 4 (辰), which
        // gives 甲辰.
        int yStemIdx = Math.floorMod(yearRefYear - 4, 10);
        int yBranchIdx = Math.floorMod(yearRefYear - 4, 12);

        // 上一节 / 下一节
        Jie prev = null, next = null;
        // Scanning the neighbouring years finds a previous term in early January and a next term
        // in late December; years absent from the table are simply skipped.
        for (int y = year - 1; y <= year + 1; y++) {
            List<Jie> yearJies = tbl.get(y);
            if (yearJies == null) continue;
            for (Jie j : yearJies) {
                // A term whose instant equals the input counts as already passed, so the new month
                // starts exactly at the term.
                if (j.utcMillis <= instant) {
                    if (prev == null || j.utcMillis > prev.utcMillis) prev = j;
                } else {
                    if (next == null || j.utcMillis < next.utcMillis) next = j;
                }
            }
        }

        // 月支：取上一节对应的月支；没有上一节时按公历月份推算
        int mBranchIdx;
        if (prev == null) {
            // Fallback used only when no earlier term was found: each civil month takes the branch
            // it mostly falls in, so January gives 1 (丑) and December gives 12 mod 12 = 0 (子).
            mBranchIdx = Math.floorMod(month, 12);
        } else {
            mBranchIdx = JIE_MONTH_BRANCH[prev.index];
        }

        // 月干：由年干定寅月的天干，再按月支顺推
        int mStemStart = ((yStemIdx % 5) * 2 + 2) % 10;
        // The branch is turned into a step count from 寅. For 子 (0), floorMod(-2, 12) = 10, so in a
        // 甲 year the month is (2 + 10) % 10 = 2, giving 丙子.
        int mStemIdx = (mStemStart + Math.floorMod(mBranchIdx - 2, 12)) % 10;

        // 日柱与时辰按真太阳时
        long jdnCivil = jdn(year, month, day);
        double lng = (longitudeOverride != null) ? longitudeOverride : WidgetTst.centralLng(tz, instant);
        // tz.getOffset(instant) is the full offset at that instant, daylight saving included.
        long faceMs = WidgetTst.faceMs(instant, tz.getOffset(instant), lng);
        // 真太阳时面值所在日的 JDN
        long jdnTst = WidgetTst.dayJdn(faceMs);
        int dStemIdx   = dayStemOfJdn(jdnTst);
        int dBranchIdx = dayBranchOfJdn(jdnTst);
        // The hour is shifted by one before halving: 23 gives 24 % 24 / 2 = 0 (子), 0 gives 0 (子),
        // 1 gives 1 (丑) and 22 gives 11 (亥).
        int shichenIdx = ((WidgetTst.faceHour(faceMs) + 1) % 24) / 2;  // 子 0,丑 1,寅 2,...亥 11
        // Hour stem from the day stem: on a 甲 day, 子 is 甲; on a 乙 day, 子 is 2 (丙). At 23:xx the
        // stem of the same face day is used.
        int hStemIdx = (dStemIdx % 5 * 2 + shichenIdx) % 10;
        // Start and end are the first and last whole hours of the shichen: 子 gives 23 and 0, and 丑
        // gives 1 and 2.
        int shichenStartHour = Math.floorMod(shichenIdx * 2 - 1, 24);  // 每个时辰 2 小时
        int shichenEndHour   = (shichenStartHour + 1) % 24;

        // 到下一节的公历日差
        int daysToNext = -1;
        if (next != null) {
            Calendar nextCal = Calendar.getInstance(tz);
            nextCal.setTimeInMillis(next.utcMillis);
            long nextJdn = jdn(nextCal.get(Calendar.YEAR),
                               nextCal.get(Calendar.MONTH) + 1,
                               nextCal.get(Calendar.DAY_OF_MONTH));
            // This is a difference of calendar dates, not of elapsed 24-hour spans: a term later
            // today gives 0, and one at 00:30 tomorrow gives 1.
            daysToNext = (int) (nextJdn - jdnCivil);
        }

        // 南半球换算
        if (south) {
            // The stem is left as computed from the northern month, and the branch moves by 6, so
            // 丙寅 becomes 丙申 and the stem and branch keep the same parity.
            mStemIdx   = southStem(mStemIdx);
            mBranchIdx = southBranch(mBranchIdx);
            if (next != null) {
                // The term's index shifts by six, so 立春 (0) is reported as 6 (立秋); the utcMillis
                // and daysToNext stay the same, and the table entry itself is not changed.
                next = new Jie(southBranch(next.index), next.utcMillis);
            }
        }

        Result r = new Result(yStemIdx, yBranchIdx, mStemIdx, mBranchIdx,
                              dStemIdx, dBranchIdx, hStemIdx, shichenIdx,
                              next, daysToNext,
                              shichenStartHour, shichenEndHour, south);
        r.tstFaceMs     = faceMs;
        // nextFlipMs and nextShichenMs get the same offset and longitude that produced faceMs.
        r.nextFlipMs    = WidgetTst.nextFlipMs(instant, tz.getOffset(instant), lng);
        r.nextShichenMs = WidgetTst.nextShichenMs(instant, tz.getOffset(instant), lng);
        r.lng           = lng;
        return r;
    }

    // ──────────────────────────── 日干支 ────────────────────────────

    /** 公历日期 → 儒略日数 (JDN)。 */
    public static long jdn(int y, int m, int d) {
        // Integer-only Gregorian JDN; a = 1 for January and February makes the year start in
        // March. For example, jdn(2000, 1, 1) = 2451545.
        long a = (14 - m) / 12;
        long y2 = y + 4800 - a;
        long m2 = m + 12 * a - 3;
        return d + (153 * m2 + 2) / 5 + 365 * y2 + y2 / 4 - y2 / 100 + y2 / 400 - 32045;
    }

    /** 由 JDN 求日干 / 日支下标。 */
    public static int dayStemOfJdn(long jdn)   { return (int) Math.floorMod(jdn + 9, 10); }
    /**
     * For JDN 2451545 this gives stem (2451545 + 9) mod 10 = 4 (戊) and branch (2451545 + 1) mod 12
     * = 6 (午), so 2000-01-01 is 戊午.
     */
    public static int dayBranchOfJdn(long jdn) { return (int) Math.floorMod(jdn + 1, 12); }

    // ──────────────────────────── 南半球 ────────────────────────────

    /** 南半球地支 +6（对冲）。 */
    public static int southBranch(int idx) { return Math.floorMod(idx + 6, 12); }
    /** 南半球天干不变，只归一化到 0..9。 */
    public static int southStem(int idx)   { return Math.floorMod(idx, 10); }

    // ──────────────────────────── 五行 ────────────────────────────

    /** 天干 index (0=甲…9=癸) → 五行 WOOD/FIRE/EARTH/METAL/WATER (0..4)。 */
    public static int stemElement(int idx)   { return STEM_ELEMENT[idx]; }
    /** 地支 index (0=子…11=亥) → 五行 0..4。 */
    public static int branchElement(int idx) { return BRANCH_ELEMENT[idx]; }

 }
