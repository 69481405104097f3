package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The rules the widgets rest on: pillars, hemisphere, true solar time, tiers, themes, quotes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GanzhiCalcTest {
    static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");
    static final long DAY = 86_400_000L;

    private TimeZone savedZone;
    private Application app;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(SHANGHAI);
        app = RuntimeEnvironment.getApplication();
        assertTrue(GanzhiWidget.ensureLoaded(app));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    static long beijing(int y, int mo, int d, int h, int mi) {
        Calendar c = Calendar.getInstance(SHANGHAI);
        c.clear();
        c.set(y, mo - 1, d, h, mi);
        return c.getTimeInMillis();
    }

    static GanzhiCalc.Result at(long t, boolean south, double lng) {
        return GanzhiCalc.compute(t, SHANGHAI, south, lng);
    }

    @Test
    public void pillarsAtKnownInstants() {
        // The shipped table against the published 立春 instants (16:26:53 and 20:40 Beijing time).
        long li2024 = GanzhiCalc.lichun(2024);
        long li2000 = GanzhiCalc.lichun(2000);
        assertEquals(beijing(2024, 2, 4, 16, 27), li2024, 60_000);
        assertEquals(beijing(2000, 2, 4, 20, 40), li2000, 90_000);
        assertTrue(GanzhiCalc.minYear() <= 2000 && GanzhiCalc.maxYear() >= 2100);
        // Either side of 立春 the year and the month change together.
        assertEquals("癸卯 乙丑 戊戌 庚申", at(li2024 - 60_000, false, 120).bazi());
        assertEquals("甲辰 丙寅 戊戌 庚申", at(li2024 + 60_000, false, 120).bazi());
        assertEquals("己卯 丁丑", at(li2000 - 60_000, false, 120).bazi().substring(0, 5));
        assertEquals("庚辰 戊寅", at(li2000 + 60_000, false, 120).bazi().substring(0, 5));
        // Before the table's first term (立春 1999) the month follows the civil month.
        assertEquals("戊寅 乙丑", at(beijing(1999, 1, 20, 12, 0), false, 120).bazi().substring(0, 5));
        // Either side of the next jie (惊蛰, 30 days on) only the month changes.
        GanzhiCalc.Result after = at(li2024 + 60_000, false, 120);
        assertEquals(1, after.nextJie.index);
        assertEquals(30, after.daysToNextJie);
        long jingzhe = after.nextJie.utcMillis;
        assertEquals("甲辰 丙寅", at(jingzhe - 60_000, false, 120).bazi().substring(0, 5));
        assertEquals("甲辰 丁卯", at(jingzhe + 60_000, false, 120).bazi().substring(0, 5));
        // Either side of 23:00 (true solar time runs 14 minutes behind the clock in early February):
        // from 23:00 on, the day is the next one and the hour is its 子.
        GanzhiCalc.Result late = at(beijing(2024, 2, 4, 22, 50), false, 120);
        assertEquals("甲辰 丙寅 戊戌 癸亥", late.bazi());
        assertEquals(21, late.shichenStartHour);
        GanzhiCalc.Result zi = at(beijing(2024, 2, 4, 23, 20), false, 120);
        assertEquals("甲辰 丙寅 己亥 甲子", zi.bazi());
        assertEquals(23, zi.shichenStartHour);
        assertEquals(0, zi.shichenEndHour);
    }

    @Test
    public void southernHemisphereFlipsTheMonth() {
        long t = beijing(2024, 2, 10, 12, 0);
        GanzhiCalc.Result north = at(t, false, 120);
        GanzhiCalc.Result south = at(t, true, 120);
        assertEquals("甲辰 丙寅 甲辰 庚午", north.bazi());
        assertEquals("甲辰 丙申 甲辰 庚午", south.bazi());
        assertEquals(1, north.nextJie.index);
        assertEquals(7, south.nextJie.index);
        assertEquals(north.nextJie.utcMillis, south.nextJie.utcMillis);
        assertTrue(south.south);
        // A southern zone counts as south until a flag saved under that same zone says otherwise.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"));
        assertTrue(WidgetHemi.deviceSouth(app));
        WidgetHemi.save(app, false, "Australia/Sydney");
        assertFalse(WidgetHemi.deviceSouth(app));
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        assertFalse(WidgetHemi.deviceSouth(app));
    }

    @Test
    public void trueSolarTimeAtAKnownLongitude() {
        long t = beijing(2024, 4, 16, 0, 30);
        long offset = SHANGHAI.getOffset(t);
        // 3.6 degrees of longitude are 14.4 minutes; the equation of time peaks near +16.4 minutes
        // in early November and dips near -14.2 minutes in mid February.
        assertEquals(14.4 * 60_000, WidgetTst.faceMs(t, offset, 120) - WidgetTst.faceMs(t, offset, 116.4), 1000);
        assertEquals(16.4, WidgetTst.eotMin(beijing(2024, 11, 3, 20, 0)), 0.3);
        assertEquals(-14.2, WidgetTst.eotMin(beijing(2024, 2, 11, 20, 0)), 0.3);
        // At Urumqi (87.6 E) on Beijing time, 00:30 is still the 亥 hour of the day before.
        assertEquals("甲辰 戊辰 庚戌 丙子", at(t, false, 120).bazi());
        GanzhiCalc.Result west = at(t, false, 87.6);
        assertEquals("甲辰 戊辰 己酉 乙亥", west.bazi());
        // The next shichen and the next day both start at 23:00 true solar time.
        assertTrue(west.nextShichenMs > t);
        assertEquals(west.nextShichenMs, west.nextFlipMs);
        assertEquals("乙亥", at(west.nextShichenMs - 1000, false, 87.6).hour());
        assertEquals("庚戌 丙子", at(west.nextShichenMs, false, 87.6).bazi().substring(6));
        // Without an override the longitude is the zone's central meridian.
        assertEquals(120.0, GanzhiCalc.compute(t, SHANGHAI).lng, 1e-9);
    }

    @Test
    public void tierFollowsTheSize() {
        Object[][] cases = {
                {140f, 100f, WidgetTier.Sub.MINI_S}, {160f, 100f, WidgetTier.Sub.MINI_M},
                {200f, 100f, WidgetTier.Sub.MINI_L}, {200f, 50f, WidgetTier.Sub.MINI_S},
                {300f, 50f, WidgetTier.Sub.BAR_XS}, {260f, 100f, WidgetTier.Sub.BAR_S},
                {300f, 100f, WidgetTier.Sub.BAR_M}, {330f, 100f, WidgetTier.Sub.BAR_L},
                {200f, 140f, WidgetTier.Sub.SQUARE_S}, {170f, 200f, WidgetTier.Sub.SQUARE_M},
                {180f, 190f, WidgetTier.Sub.SQUARE_L}, {300f, 140f, WidgetTier.Sub.WIDE_S},
                {300f, 150f, WidgetTier.Sub.WIDE_M}, {300f, 210f, WidgetTier.Sub.WIDE_L},
                {300f, 300f, WidgetTier.Sub.LARGE_S}, {300f, 340f, WidgetTier.Sub.LARGE_L},
        };
        for (Object[] c : cases) {
            assertEquals(Arrays.toString(c), c[2], WidgetTier.pickSub((Float) c[0], (Float) c[1]));
        }
        float[][] legacy = WidgetTier.legacySizes(100, 0, 300, 200);
        assertEquals("[100.0, 200.0] [300.0, 200.0]", Arrays.toString(legacy[0]) + " " + Arrays.toString(legacy[1]));
        for (WidgetTier.Tier tier : WidgetTier.Tier.values()) {
            String key = WidgetTier.key(tier);
            assertEquals(tier, GanzhiWidget.tierOfProvider(GanzhiWidget.providerOf(key).getName()));
        }
    }

    @Test
    public void paletteStyleAndBackgroundNames() {
        assertEquals("wbg_sky_dusk_wood_dark", WidgetPalette.backgroundName("sky", "dusk", "wood", "dark"));
        assertEquals("wbg_sky_day_fire_light", WidgetPalette.backgroundName("sky", "", "fire", "light"));
        assertEquals("wbg_ink_paper", WidgetPalette.backgroundName("nope", "", "nope", ""));
        // The day palette follows the day stem (戊 is earth); seal is always dark, sky dark at night.
        WidgetPalette.Theme day = WidgetPalette.resolveTheme("day", "light", "", "auto", true, 4, "", "", "", "", 12);
        assertEquals("wbg_ink_earth_light", WidgetPalette.backgroundName(day));
        WidgetPalette.Theme seal = WidgetPalette.resolveTheme("wood", "light", "", "auto", false, 0, "seal", "", "",
                "", 12);
        assertEquals("wbg_seal_wood_dark", WidgetPalette.backgroundName(seal));
        WidgetPalette.Theme night = WidgetPalette.resolveTheme("", "light", "water", "auto", false, 0, "", "sky", "",
                "off", 22);
        assertEquals("wbg_sky_night_water_dark", WidgetPalette.backgroundName(night));
        assertFalse(night.quote);
        WidgetPalette.Theme follow = WidgetPalette.resolveTheme("metal", "auto", "", "auto", true, 0, "card", "", "",
                "", 8);
        assertTrue(follow.c.dark && follow.c.followSystem);
        assertEquals("wbg_card_metal", WidgetPalette.backgroundName(follow));
        // Every theme the settings can give draws on its own background.
        for (String style : WidgetPalette.STYLES) {
            for (String palette : WidgetPalette.KEYS) {
                for (String appearance : new String[]{"light", "dark", "auto"}) {
                    for (int hour : new int[]{6, 12, 18, 22}) {
                        WidgetPalette.Theme t = WidgetPalette.resolveTheme(palette, appearance, "", "auto", hour > 20,
                                0, style, "", "", "", hour);
                        int res = WidgetPalette.backgroundRes(app, t);
                        assertEquals(WidgetPalette.backgroundName(t), app.getResources().getResourceEntryName(res));
                    }
                }
            }
        }
    }

    @Test
    public void quoteOfTheDayTakesTheFeedDayThenTheWeightedPool() {
        long now = beijing(2024, 2, 4, 16, 30);
        // The built-in pool gives a quote every day, never the same two days running.
        String previous = null;
        for (int d = 0; d < 60; d++) {
            String quote = GanzhiWidget.quoteFor(ctxAt(now + d * DAY), 28);
            assertNotNull(quote);
            assertNotEquals(previous, quote);
            previous = quote;
        }
        assertNull(GanzhiWidget.quoteFor(ctxAt(now), 0));
        // A feed's own entry for the day comes first; other days, and a day text too long for the
        // room, take the feed's pool.
        String feed = "{\"ok\":true,\"ver\":3,\"days\":[{\"d\":\"" + GanzhiWidget.dayKey(now)
                + "\",\"zh\":\"今日之言也\"}],\"pool\":[{\"id\":\"a\",\"wx\":\"木\",\"zh\":\"甲之言\"},"
                + "{\"id\":\"b\",\"wx\":\"火\",\"zh\":\"乙之言\"}]}";
        assertTrue(GanzhiWidget.saveFeed(app, feed, null));
        assertEquals("今日之言也", GanzhiWidget.quoteFor(ctxAt(now), 28));
        assertTrue(GanzhiWidget.quoteFor(ctxAt(now), 4).endsWith("之言"));
        String tomorrow = GanzhiWidget.quoteFor(ctxAt(now + DAY), 28);
        assertTrue(tomorrow, tomorrow.equals("甲之言") || tomorrow.equals("乙之言"));
        assertNotEquals(tomorrow, GanzhiWidget.quoteFor(ctxAt(now + 2 * DAY), 28));
        assertFalse(GanzhiWidget.saveFeed(app, "{\"ok\":false,\"days\":[]}", null));
    }

    private GanzhiWidget.Ctx ctxAt(long t) {
        GanzhiCalc.Result r = GanzhiCalc.compute(t, SHANGHAI, false, null);
        WidgetPalette.Theme theme = WidgetPalette.resolveTheme(app, 1, r.dayStem, 12);
        return new GanzhiWidget.Ctx(app, r, t, WidgetTier.Sub.WIDE_L, 406, 225, theme, 1);
    }
}
