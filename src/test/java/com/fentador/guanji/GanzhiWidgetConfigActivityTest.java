/*
 * The widget settings screen, started as the launcher starts it: APPWIDGET_CONFIGURE with the id
 * of a widget bound through Robolectric's ShadowAppWidgetManager with the sizes it is shown at.
 */
package com.fentador.guanji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GanzhiWidgetConfigActivityTest {
    /**
     * The per-widget keys this test reads and writes are "palette_", "appearance_", "style_" and
     * "quote_" followed by the widget id, all in these preferences.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = WidgetPalette.prefs(ctx);
    /**
     * Ids are handed out by pre-increment, so the first widget placed in a test gets 41 and every
     * later place call gets a new id.
     */
    private int nextId = 40;

    /** Binds a widget of the given provider shown at w x h dp, as a launcher does before configuring it. */
    private int place(Class<? extends AppWidgetProvider> provider, float w, float h) {
        int id = ++nextId;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(ctx, provider);
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        // The provider bound here and the size set below are what separate the cases in
        // quoteSwitchShowsOnlyForTheWideAndLargeTiers, so the screen takes both from the manager.
        shadowOf(awm).addBoundWidget(id, info);
        Bundle options = new Bundle();
        // One SizeF is given in OPTION_APPWIDGET_SIZES; the tests rely on 300 by 220 being WIDE_L
        // and 300 by 300 being LARGE.
        options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(Arrays.asList(new SizeF(w, h))));
        awm.updateAppWidgetOptions(id, options);
        return id;
    }

    private static Intent configure(Context c) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(c, GanzhiWidgetConfigActivity.class);
    }

    private GanzhiWidgetConfigActivity open(int id) {
        // setup() runs create, start and resume, so on return the radios already reflect the saved
        // keys and the result code is already set.
        return Robolectric.buildActivity(GanzhiWidgetConfigActivity.class,
                configure(ctx).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private void putKeys(int id, String palette, String appearance, String style, String quote) {
        // commit() writes synchronously, so the keys are in place before the activity reads them
        // on open.
        prefs.edit().putString("palette_" + id, palette).putString("appearance_" + id, appearance)
                .putString("style_" + id, style).putString("quote_" + id, quote).commit();
    }

    private void assertKeys(int id, String palette, String appearance, String style, String quote) {
        assertEquals(palette, prefs.getString("palette_" + id, null));
        assertEquals(appearance, prefs.getString("appearance_" + id, null));
        assertEquals(style, prefs.getString("style_" + id, null));
        assertEquals(quote, prefs.getString("quote_" + id, null));
    }

    private static int checked(Activity a, int groupId) {
        return ((RadioGroup) a.findViewById(groupId)).getCheckedRadioButtonId();
    }

    /**
     * Checks both the result code and that the result intent carries the same widget id, as the
     * AppWidgetManager configure protocol expects.
     */
    private static void assertResultOk(Activity a, int id) {
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(id, sa.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void opensWithTheWidgetsOwnSettingsCheckedAndResultOk() {
        int id = place(GanzhiWidget.class, 300, 220);
        // None of these values are defaults, so they must come back as the checked radios and an
        // off quote switch; the screen stays open and already reports RESULT_OK.
        putKeys(id, "wood", "dark", "sky", "off");
        GanzhiWidgetConfigActivity a = open(id);
        assertEquals(R.id.cfg_pal_wood, checked(a, R.id.cfg_palette));
        assertEquals(R.id.cfg_ap_dark, checked(a, R.id.cfg_appearance));
        assertEquals(R.id.cfg_st_sky, checked(a, R.id.cfg_style));
        assertFalse(((Switch) a.findViewById(R.id.cfg_quote)).isChecked());
        assertFalse(a.isFinishing());
        assertResultOk(a, id);
    }

    @Test
    public void sealDimsTheAppearanceGroupAndShowsItsHint() {
        GanzhiWidgetConfigActivity a = open(place(GanzhiWidget.class, 300, 220));
        RadioGroup appearance = a.findViewById(R.id.cfg_appearance);
        // Choosing seal disables every appearance radio and dims them and their section to 0.4
        // alpha with the seal hint shown; choosing ink reverses all three.
        a.findViewById(R.id.cfg_st_seal).performClick();
        for (int i = 0; i < appearance.getChildCount(); i++) {
            assertFalse(appearance.getChildAt(i).isEnabled());
            assertEquals(0.4f, appearance.getChildAt(i).getAlpha(), 0.001f);
        }
        assertEquals(0.4f, a.findViewById(R.id.cfg_sec_appearance).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cfg_seal_hint).getVisibility());
        a.findViewById(R.id.cfg_st_ink).performClick();
        assertTrue(appearance.getChildAt(0).isEnabled());
        assertEquals(1f, a.findViewById(R.id.cfg_sec_appearance).getAlpha(), 0.001f);
        assertEquals(View.GONE, a.findViewById(R.id.cfg_seal_hint).getVisibility());
    }

    @Test
    public void cardLocksTheQuoteSwitchOnlyWhereTheCardHidesTheQuote() {
        // 300x220 is WIDE_L, where the card takes the quote's place.
        GanzhiWidgetConfigActivity wide = open(place(GanzhiWidget.class, 300, 220));
        Switch quote = wide.findViewById(R.id.cfg_quote);
        wide.findViewById(R.id.cfg_st_card).performClick();
        // On WIDE_L the card style disables the quote switch and dims both the switch and its hint
        // to 0.4; switching back to ink enables it again.
        assertFalse(quote.isEnabled());
        assertEquals(0.4f, quote.getAlpha(), 0.001f);
        assertEquals(0.4f, wide.findViewById(R.id.cfg_quote_hint).getAlpha(), 0.001f);
        wide.findViewById(R.id.cfg_st_ink).performClick();
        assertTrue(quote.isEnabled());
        // 300x300 is LARGE, where card and quote both fit.
        GanzhiWidgetConfigActivity large = open(place(GanzhiWidgetLarge.class, 300, 300));
        large.findViewById(R.id.cfg_st_card).performClick();
        assertTrue(((Switch) large.findViewById(R.id.cfg_quote)).isEnabled());
    }

    @Test
    public void quoteSwitchShowsOnlyForTheWideAndLargeTiers() {
        // Each row gives a provider, a width and a height in dp, and the visibility that both the
        // quote switch and its hint must have.
        Object[][] cases = {
                {GanzhiWidget.class, 300f, 220f, View.VISIBLE}, {GanzhiWidgetLarge.class, 300f, 300f, View.VISIBLE},
                {GanzhiWidgetMini.class, 200f, 100f, View.GONE}, {GanzhiWidgetBar.class, 300f, 100f, View.GONE},
                {GanzhiWidgetSquare.class, 200f, 200f, View.GONE}};
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            GanzhiWidgetConfigActivity a = open(place((Class<? extends AppWidgetProvider>) c[0], (float) c[1], (float) c[2]));
            assertEquals(c[0].toString(), c[3], a.findViewById(R.id.cfg_quote).getVisibility());
            assertEquals(c[0].toString(), c[3], a.findViewById(R.id.cfg_quote_hint).getVisibility());
        }
    }

    @Test
    public void saveWritesTheWidgetsKeysAndRedrawsIt() {
        int id = place(GanzhiWidget.class, 300, 220);
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        // Forcing the shadow to rebuild views on every update makes a redraw show up as a
        // different View object from the one drawn at open.
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true);
        GanzhiWidgetConfigActivity a = open(id);
        View drawnAtOpen = shadowOf(awm).getViewFor(id);
        assertNotNull(drawnAtOpen);
        a.findViewById(R.id.cfg_pal_fire).performClick();
        a.findViewById(R.id.cfg_ap_light).performClick();
        a.findViewById(R.id.cfg_st_wuxing).performClick();
        // The switch is on for a freshly placed widget, so this one click turns it off, which is
        // why "off" is saved.
        a.findViewById(R.id.cfg_quote).performClick();
        a.findViewById(R.id.cfg_save).performClick();
        assertKeys(id, "fire", "light", "wuxing", "off");
        // Save must write all four keys, push a new view to the manager, then finish with
        // RESULT_OK.
        assertNotSame(drawnAtOpen, shadowOf(awm).getViewFor(id));
        assertTrue(a.isFinishing());
        assertResultOk(a, id);
    }

    @Test
    public void cancelKeepsWhatWasSeededFromTheAppSettings() {
        // The app-wide style and quote are set before the widget is placed; opening seeds the
        // widget's keys from them, with palette "day" and no appearance key.
        prefs.edit().putString(WidgetPalette.KEY_APP_STYLE, "wuxing").putString(WidgetPalette.KEY_APP_QUOTE, "off").commit();
        int id = place(GanzhiWidget.class, 300, 220);
        GanzhiWidgetConfigActivity a = open(id);
        assertEquals(R.id.cfg_pal_day, checked(a, R.id.cfg_palette));
        assertEquals(R.id.cfg_st_wuxing, checked(a, R.id.cfg_style));
        a.findViewById(R.id.cfg_pal_water).performClick();
        a.findViewById(R.id.cfg_st_card).performClick();
        // Cancel drops the water and card picks but leaves the keys seeded at open, and still
        // returns RESULT_OK.
        a.findViewById(R.id.cfg_cancel).performClick();
        assertTrue(a.isFinishing());
        assertKeys(id, "day", null, "wuxing", "off");
        assertResultOk(a, id);
    }

    @Test
    public void anIntentWithoutAWidgetIdClosesAtOnceCanceled() {
        // Without EXTRA_APPWIDGET_ID the screen finishes during setup with RESULT_CANCELED and
        // writes no preferences at all.
        GanzhiWidgetConfigActivity a = Robolectric.buildActivity(GanzhiWidgetConfigActivity.class, configure(ctx)).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void radioIdsAndKeysMapBothWays() {
        String[] pal = {"", "day", "paper", "wood", "fire", "earth", "metal", "water"};
        int[] palIds = {R.id.cfg_pal_app, R.id.cfg_pal_day, R.id.cfg_pal_paper, R.id.cfg_pal_wood,
                R.id.cfg_pal_fire, R.id.cfg_pal_earth, R.id.cfg_pal_metal, R.id.cfg_pal_water};
        String[] ap = {"auto", "light", "dark"};
        int[] apIds = {R.id.cfg_ap_auto, R.id.cfg_ap_light, R.id.cfg_ap_dark};
        String[] st = {"ink", "wuxing", "sky", "seal", "card"};
        int[] stIds = {R.id.cfg_st_ink, R.id.cfg_st_wuxing, R.id.cfg_st_sky, R.id.cfg_st_seal, R.id.cfg_st_card};
        int id = place(GanzhiWidget.class, 300, 220);
        for (int i = 0; i < pal.length; i++) {
            // i % 3 and i % 5 pair the eight palettes with rotating appearances and styles, so all
            // three appearance ids and all five style ids are covered over the loop.
            putKeys(id, pal[i], ap[i % 3], st[i % 5], "on");
            GanzhiWidgetConfigActivity a = open(id);
            assertEquals(palIds[i], checked(a, R.id.cfg_palette));
            assertEquals(apIds[i % 3], checked(a, R.id.cfg_appearance));
            assertEquals(stIds[i % 5], checked(a, R.id.cfg_style));
            // Clearing after open shows that save writes every key from the checked controls
            // rather than keeping what was stored.
            prefs.edit().clear().commit();
            a.findViewById(R.id.cfg_save).performClick();
            assertKeys(id, pal[i], ap[i % 3], st[i % 5], "on");
        }
        // Unknown keys pre-select the app palette and ink, which save back as "" and ink.
        putKeys(id, "jade", "dim", "neon", "on");
        open(id).findViewById(R.id.cfg_save).performClick();
        assertKeys(id, "", "auto", "ink", "on");
    }
}
