/*
 * Draws each home-screen widget provider under Robolectric with the default zone set to
 * Asia/Shanghai and the clock pinned to NOW, then reads back what the launcher would show. setUp
 * must pin the zone and clock before any drawing, and tearDown restores the zone because
 * TimeZone.setDefault is JVM-wide. place reports a size and per-widget settings, sends an explicit
 * refresh broadcast and idles the main looper, after which getViewFor returns the drawn views.
 * textOf flattens visible text, so assertions compare pillar, lunar and term strings as
 * substrings. The tests also cover the refresh alarm, removal, locale, broadcasts, taps and
 * previews.
 */
package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

/**
 * The widgets as a launcher shows them: providers placed through ShadowAppWidgetManager, sizes
 * reported as OPTION_APPWIDGET_SIZES, the clock held at 2024-02-04 16:30 Beijing time (just after
 * 立春 at 16:27), so every drawn text is known.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", instrumentedPackages = "com.fentador.guanji")
public class GanzhiWidgetTest {
    /** 2024-02-04 16:30:00 +08:00. */
    static final long NOW = 1707035400000L;

    /**
     * Holds the zone found before the test so tearDown can put it back and later tests in the same
     * JVM are not shifted to +08:00.
     */
    private TimeZone savedZone;
    private Application app;
    private AppWidgetManager manager;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // With Shanghai as default, NOW reads as 16:30 local, which is inside the 申 hour and just
        // after the term change the class comment names.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // Moves Robolectric's shadow clock rather than the host clock, so code reading system time
        // sees NOW.
        SystemClock.setCurrentTimeMillis(NOW);
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        widgets = shadowOf(manager);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void everyTierDrawsInEveryStyleLightAndDark() {
        // Each row is a provider class followed by the width × height pairs, in dp, that a
        // launcher might report for it; every pair is drawn in every style and appearance.
        Object[][] tiers = {
                {GanzhiWidgetMini.class, new float[][]{{200, 106}, {160, 80}, {140, 50}}},
                {GanzhiWidgetBar.class, new float[][]{{406, 106}, {300, 80}, {260, 80}, {300, 50}}},
                {GanzhiWidgetSquare.class, new float[][]{{200, 300}, {200, 170}, {200, 135}}},
                // wide L, narrow wide L, M (the card takes L and M) and S
                {GanzhiWidget.class, new float[][]{{406, 225}, {280, 225}, {300, 180}, {340, 120}}},
                {GanzhiWidgetLarge.class, new float[][]{{406, 463}, {280, 400}, {406, 300}}},
        };
        for (Object[] tier : tiers) {
            // Placed with size 0×0 so place skips its own refresh; each size below is reported
            // first and then drawn through updateOne.
            @SuppressWarnings("unchecked")
            int id = place((Class<? extends AppWidgetProvider>) tier[0], 0, 0);
            for (float[] size : (float[][]) tier[1]) {
                setSize(id, size[0], size[1]);
                for (String style : WidgetPalette.STYLES) {
                    for (String appearance : new String[]{"light", "dark", "auto"}) {
                        String what = tier[0] + " " + size[0] + "x" + size[1] + " " + style + " " + appearance;
                        settings(id, style, appearance);
                        // Clearing the log first means only messages from this one updateOne are
                        // checked, and any WARN or worse fails with the full combination in the
                        // message.
                        ShadowLog.clear();
                        GanzhiWidget.updateOne(app, id);
                        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GanzhiWidget")) {
                            assertTrue(what + ": " + item.msg + " " + item.throwable, item.type < Log.WARN);
                        }
                        View root = widgets.getViewFor(id);
                        // textOf strips spaces, so the four pillars that compute returns
                        // space-separated appear here run together.
                        assertTrue(what, textOf(root).contains("甲辰丙寅戊戌庚申"));
                        // The expected layout comes from asking GanzhiWidget.cardWide about the
                        // tier that WidgetTier.pickSub picks for this size. w_card_label exists in
                        // the drawn views exactly when that answer is true.
                        boolean card = GanzhiWidget.cardWide(new WidgetPalette.Theme(null, style, "", true),
                                WidgetTier.pickSub(size[0], size[1]));
                        assertEquals(what, card, root.findViewById(R.id.w_card_label) != null);
                    }
                }
            }
        }
    }

    @Test
    public void drawnTextHoldsPillarsLunarDateNextJieAndShichen() {
        // 2024-02-04 is 腊月廿五 (the new year fell on 2024-02-10); 惊蛰 comes on 2024-03-05.
        int id = place(GanzhiWidgetLarge.class, 406, 463);
        // The returned array holds the lunar month at index 1 and the day at index 2; 12 and 25
        // match the 腊月廿五 text checked below.
        int[] lunar = WidgetLunar.of(2024, 2, 4);
        assertEquals(12, lunar[1]);
        assertEquals(25, lunar[2]);
        GanzhiCalc.Result r = GanzhiCalc.compute(NOW, TimeZone.getDefault(), false, null);
        assertEquals("甲辰 丙寅 戊戌 庚申", r.bazi());
        String large = textOf(widgets.getViewFor(id));
        assertTrue(large, large.contains("甲辰丙寅戊戌庚申"));
        assertTrue(large, large.contains("农历腊月廿五"));
        // 30 days: from February 4 to March 4 is 29 days in the leap February of 2024, plus one
        // more to March 5.
        assertTrue(large, large.contains("距惊蛰还有30天"));
        // 16:30 falls in 申 hour, which spans 15:00 to 16:59 on the clock.
        assertTrue(large, large.contains("申时15:00–16:59"));
        assertTrue(large, large.contains("土木土金"));

        // The bar tier is checked for the lunar day without the 农历 prefix that the large tier
        // shows.
        int bar = place(GanzhiWidgetBar.class, 406, 106);
        String line = textOf(widgets.getViewFor(bar));
        assertTrue(line, line.contains("甲辰丙寅戊戌庚申"));
        assertTrue(line, line.contains("腊月廿五"));
    }

    @Test
    public void drawingArmsTheNextRefreshAlarm() {
        place(GanzhiWidgetSquare.class, 200, 225);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The earliest pending alarm is the one the draw in place armed.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        // 17:00 local comes before the next shichen (申 ends near 17:14 civil time at 120°E).
        assertEquals(NOW + 30 * 60_000L + 1500L, next.triggerAtTime);
        // Although a square widget was placed, the alarm's intent names GanzhiWidget and
        // ACTION_REFRESH, so one receiver class handles the shared refresh.
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(GanzhiWidget.ACTION_REFRESH, fired.getAction());
        assertEquals(GanzhiWidget.class.getName(), fired.getComponent().getClassName());
    }

    @Test
    public void sharedAlarmStaysUntilTheLastWidgetOfAnyProviderGoes() {
        int large = place(GanzhiWidgetLarge.class, 406, 463);
        int mini = place(GanzhiWidgetMini.class, 200, 106);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Removing the mini widget while a large one remains must keep the alarm; only removing
        // the last widget of any provider clears it.
        remove(GanzhiWidgetMini.class, mini);
        assertNotNull(alarms.peekNextScheduledAlarm());
        remove(GanzhiWidgetLarge.class, large);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void englishDeviceDrawsEnglishTexts() {
        // The method-level en-rUS qualifier replaces the class's zh-rCN for this test only.
        String large = textOf(widgets.getViewFor(place(GanzhiWidgetLarge.class, 406, 463)));
        assertTrue(large, large.contains("Sunday,February4,2024"));
        assertTrue(large, large.contains("Shenhour15:00–16:59"));
        assertTrue(large, large.contains("AwakeningofInsectsin30days"));
        // The pillars and the wordmark are the only Han text allowed; (?s) lets . match line
        // breaks, and \p{IsHan} matches any Han character left in the rest.
        String rest = large.replace("甲辰丙寅戊戌庚申", "").replace(app.getString(R.string.widget_wordmark), "");
        assertFalse(large, rest.matches("(?s).*\\p{IsHan}.*"));
    }

    @Test
    public void refreshTimeAndLocaleBroadcastsRedraw() {
        int id = place(GanzhiWidget.class, 406, 225);
        String[] actions = {GanzhiWidget.ACTION_REFRESH, Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_LOCALE_CHANGED};
        // The style flips on every action, starting with card, so each redraw shows as
        // w_card_label appearing or disappearing; a missed broadcast would leave the previous
        // state and fail.
        boolean card = false;
        for (String action : actions) {
            card = !card;
            settings(id, card ? "card" : "ink", "light");
            Intent intent = new Intent(action);
            // Only the app's own refresh is addressed to the class; the system actions go out
            // implicitly and must reach the widget through its receiver's intent filters.
            if (action.equals(GanzhiWidget.ACTION_REFRESH)) {
                intent.setClass(app, GanzhiWidget.class);
            }
            app.sendBroadcast(intent);
            // Runs the queued broadcast and anything it posts before the drawn views are read.
            ShadowLooper.idleMainLooper();
            View root = widgets.getViewFor(id);
            assertEquals(action, card, root.findViewById(R.id.w_card_label) != null);
        }
    }

    @Test
    public void tapOpensMainActivityWithItsRoute() {
        int id = place(GanzhiWidget.class, 406, 225);
        // Clicking the root fires the widget's pending intent, and Robolectric records the
        // activity it starts.
        widgets.getViewFor(id).findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(GanzhiWidget.ACTION_ROUTE, open.getAction());
        assertEquals(GanzhiWidget.ROUTE_PAIPAN, open.getStringExtra(GanzhiWidget.EXTRA_ROUTE));
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Switching to the card style and redrawing makes w_card_btn_box present, so its own route
        // can be checked.
        settings(id, "card", "light");
        GanzhiWidget.updateOne(app, id);
        widgets.getViewFor(id).findViewById(R.id.w_card_btn_box).performClick();
        Intent instant = shadowOf(app).getNextStartedActivity();
        assertEquals(GanzhiWidget.ROUTE_INSTANT, instant.getStringExtra(GanzhiWidget.EXTRA_ROUTE));
    }

    @Test
    public void previewIsBuiltForEachSize() {
        // keys and layouts are parallel arrays: each preview key must produce its matching layout,
        // and that layout must show the pillars once inflated.
        String[] keys = {"mini", "bar", "square", "wide", "large"};
        int[] layouts = {R.layout.widget_ganzhi_mini, R.layout.widget_ganzhi_bar, R.layout.widget_ganzhi_square,
                R.layout.widget_ganzhi_wide, R.layout.widget_ganzhi_large};
        for (int k = 0; k < keys.length; k++) {
            RemoteViews preview = GanzhiWidget.buildPreview(app, keys[k]);
            assertNotNull(keys[k], preview);
            assertEquals(keys[k], layouts[k], preview.getLayoutId());
            // apply inflates the RemoteViews into a throwaway parent, giving real views for
            // textOf.
            View shown = preview.apply(app, new FrameLayout(app));
            assertTrue(keys[k], textOf(shown).contains("甲辰丙寅戊戌庚申"));
        }
    }

    /** Places one widget of the provider; a positive size is reported before the first draw. */
    private int place(Class<? extends AppWidgetProvider> provider, float w, float h) {
        // The shadow needs an initial layout; after the refresh below, getViewFor returns what the
        // provider drew instead.
        int id = widgets.createWidget(provider, R.layout.widget_ganzhi_wide);
        if (w > 0) {
            setSize(id, w, h);
            // Every placed widget starts in the ink style with the light appearance; tests that
            // need another style call settings again.
            settings(id, "ink", "light");
            // The refresh goes to GanzhiWidget whatever provider was placed, the same route the
            // alarm uses.
            app.sendBroadcast(new Intent(GanzhiWidget.ACTION_REFRESH).setClass(app, GanzhiWidget.class));
            ShadowLooper.idleMainLooper();
        }
        return id;
    }

    /** Removes a placed widget and sends its provider DELETED then DISABLED, as the system does. */
    private void remove(Class<? extends AppWidgetProvider> provider, int id) {
        // The id is dropped from the shadow's widgetInfos map by reflection, so the widget is no
        // longer listed as placed when the broadcasts arrive.
        Map<Integer, ?> placed = ReflectionHelpers.getField(widgets, "widgetInfos");
        placed.remove(id);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // DISABLED follows DELETED, matching the system's order for the last widget of a provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, provider));
        ShadowLooper.idleMainLooper();
    }

    private void setSize(int id, float w, float h) {
        // A one-entry size list, so the provider has a single size to lay out for.
        Bundle options = new Bundle();
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                new ArrayList<>(Collections.singletonList(new SizeF(w, h))));
        manager.updateAppWidgetOptions(id, options);
    }

    private void settings(int id, String style, String appearance) {
        // Preference keys carry the widget id as a suffix; commit writes synchronously, so the
        // next draw reads the new values.
        WidgetPalette.prefs(app).edit().putString("palette_" + id, "day").putString("style_" + id, style)
                .putString("appearance_" + id, appearance).putString("quote_" + id, "on").commit();
    }

    /** The shown text of every visible TextView, in layout order, without spaces. */
    static String textOf(View view) {
        // An invisible view contributes nothing, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString().replace(" ", "");
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(textOf(group.getChildAt(i)));
        }
        return out.toString();
    }
}
