/*
 * Renders the app's home-screen widgets as RemoteViews and keeps them refreshed. Every refresh
 * runs through updateAll or updateOne. These load the jieqi table, compute one GanzhiCalc.Result
 * for the current time, and then, for each widget, resolve a theme and build one RemoteViews per
 * reported size. Inside build, a Ctx with prepared text ladders is created, a tier-specific build*
 * method fills text and sizes, and applyStyle then adds the theme decoration. The build* methods
 * must run before applyStyle because they set ctx.quoteShown, which the decoration reads. After
 * rendering, scheduleNext arms one alarm for the next moment the shown text changes; that refresh
 * broadcast may first fetch a quote feed on a background thread, cached in shared preferences and
 * in static fields guarded by the class lock.
 */
package com.fentador.guanji;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.icu.util.ChineseCalendar;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as the wide provider and also holds the static rendering code used for every provider in
 * PROVIDERS; tierOfProvider tells the providers apart by class-name suffix, so a renamed provider
 * class would fall back to the wide tier.
 */
public class GanzhiWidget extends AppWidgetProvider {
    /**
     * Broadcast handled by onPinned; the intent must carry AppWidgetManager.EXTRA_APPWIDGET_ID,
     * otherwise it is ignored.
     */
    public static final String ACTION_PINNED = "com.fentador.guanji.widget.PINNED";
    /**
     * Action of the alarm broadcast built by refreshIntent; onReceive may start a feed fetch
     * before redrawing.
     */
    public static final String ACTION_REFRESH = "com.fentador.guanji.widget.REFRESH";
    /**
     * Action and extra put on the activity intent by routeIntent, so MainActivity can tell which
     * screen a widget tap asked for.
     */
    public static final String ACTION_ROUTE = "com.fentador.guanji.ROUTE";
    public static final String EXTRA_ROUTE = "gj_route";
    static final float FIVE_BOTTOM_DP = 17f;
    static final float FIVE_KEEP_DP = 4f;
    static final float FIVE_LEFT_DP = 45f;
    /**
     * Preference keys for the quote feed: the server base URL, the raw JSON, the time of the last
     * fetch attempt in epoch millis, and the feed version parsed from the JSON.
     */
    static final String KEY_FEED_BASE = "feed_base";
    static final String KEY_FEED_JSON = "feed_json";
    static final String KEY_FEED_TS = "feed_ts";
    static final String KEY_FEED_VER = "feed_ver";
    /**
     * Minimum height in dp at which LARGE_L shows the full wuxing dial (ringDp returns 96) and the
     * ink top divider; below it both are dropped.
     */
    static final float RING_DIAL_MIN_H = 360f;
    /**
     * Route values sent in EXTRA_ROUTE: ROUTE_PAIPAN for a plain tap on the widget, ROUTE_INSTANT
     * for the card button.
     */
    public static final String ROUTE_INSTANT = "instant";
    public static final String ROUTE_PAIPAN = "paipan";
    private static final String TAG = "GanzhiWidget";
    /**
     * Five characters indexed by the element number from GanzhiCalc.stemElement; quoteFor passes
     * one of them to WidgetQuote.todayText to match quotes to the day.
     */
    static final String WX_CHARS = "\u6728\u706b\u571f\u91d1\u6c34";
    /**
     * Lazily filled caches shared by all widgets. Every read and write happens under the
     * GanzhiWidget class lock (synchronized static methods or the block in saveFeed).
     * cachedFeedJson is the exact JSON that cachedFeed was parsed from.
     */
    private static WidgetQuote.Feed builtin;
    private static WidgetQuote.Feed cachedFeed;
    private static String cachedFeedJson;

    /**
     * Every provider class updated by updateAll. A widget whose provider is missing here is never
     * redrawn by the refresh path.
     */
    static final Class<?>[] PROVIDERS = {
        GanzhiWidget.class, GanzhiWidgetLarge.class, GanzhiWidgetMini.class,
        GanzhiWidgetBar.class, GanzhiWidgetSquare.class,
    };

    /**
     * Pillar character views in year, month, day, hour order, with stem and branch interleaved;
     * setPillars writes stem k to index 2k and branch k to index 2k+1, so this order must stay
     * paired.
     */
    static final int[] IDS_P4 = {
            R.id.w_year_stem, R.id.w_year_branch, R.id.w_month_stem, R.id.w_month_branch,
            R.id.w_day_stem, R.id.w_day_branch, R.id.w_hour_stem, R.id.w_hour_branch,
    };
    /**
     * Same layout as IDS_P4 for the medium block of the wide layout, used when the sub is not
     * WIDE_L.
     */
    static final int[] IDS_P4_M = {
            R.id.w_year_stem_m, R.id.w_year_branch_m, R.id.w_month_stem_m, R.id.w_month_branch_m,
            R.id.w_day_stem_m, R.id.w_day_branch_m, R.id.w_hour_stem_m, R.id.w_hour_branch_m,
    };
    /**
     * Column headers for the four pillars; setLabels fills them from the widget_lbl_short array in
     * the same order.
     */
    static final int[] IDS_LBL = {R.id.w_head_year, R.id.w_head_month, R.id.w_head_day, R.id.w_head_hour};
    static final int[] IDS_LBL_M = {R.id.w_head_year_m, R.id.w_head_month_m, R.id.w_head_day_m, R.id.w_head_hour_m};

    /**
     * Views in the first three pillar columns; buildWideCard gives each the same right padding,
     * which sets the spacing between the four columns.
     */
    static final int[] CARD_GAP_IDS = {
            R.id.w_year_stem, R.id.w_month_stem, R.id.w_day_stem,
            R.id.w_year_branch, R.id.w_month_branch, R.id.w_day_branch,
    };

    /**
     * Element-name text views under each pillar, filled only in the LARGE_L layout.
     */
    static final int[] IDS_WX = {R.id.w_year_wx, R.id.w_month_wx, R.id.w_day_wx, R.id.w_hour_wx};

    /**
     * Drawables indexed by element number 0 to 4; every array down to FIVE_DARK uses the same
     * element order, matching the widget_wx_* name order in buildLarge.
     */
    static final int[] DOT_DAY = {
            R.drawable.wdeco_dot_day_mu, R.drawable.wdeco_dot_day_huo, R.drawable.wdeco_dot_day_tu,
            R.drawable.wdeco_dot_day_jin, R.drawable.wdeco_dot_day_shui,
    };
    static final int[] DOT_HOUR = {
            R.drawable.wdeco_dot_hour_mu, R.drawable.wdeco_dot_hour_huo, R.drawable.wdeco_dot_hour_tu,
            R.drawable.wdeco_dot_hour_jin, R.drawable.wdeco_dot_hour_shui,
    };
    /**
     * Smaller badge drawables used instead of the DOT arrays when the wuxing ring is below dial
     * size (ringDp under 96).
     */
    static final int[] BADGE_DAY = {
            R.drawable.wdeco_badge_day_mu, R.drawable.wdeco_badge_day_huo, R.drawable.wdeco_badge_day_tu,
            R.drawable.wdeco_badge_day_jin, R.drawable.wdeco_badge_day_shui,
    };
    static final int[] BADGE_HOUR = {
            R.drawable.wdeco_badge_hour_mu, R.drawable.wdeco_badge_hour_huo, R.drawable.wdeco_badge_hour_tu,
            R.drawable.wdeco_badge_hour_jin, R.drawable.wdeco_badge_hour_shui,
    };
    /**
     * FIVE is used when the palette follows the system theme; FIVE_LIGHT and FIVE_DARK are the
     * fixed variants for a forced appearance.
     */
    static final int[] FIVE = {
            R.drawable.wdeco_five_mu, R.drawable.wdeco_five_huo, R.drawable.wdeco_five_tu,
            R.drawable.wdeco_five_jin, R.drawable.wdeco_five_shui,
    };

    static final int[] FIVE_LIGHT = {
            R.drawable.wdeco_five_mu_light, R.drawable.wdeco_five_huo_light, R.drawable.wdeco_five_tu_light,
            R.drawable.wdeco_five_jin_light, R.drawable.wdeco_five_shui_light,
    };
    static final int[] FIVE_DARK = {
            R.drawable.wdeco_five_mu_dark, R.drawable.wdeco_five_huo_dark, R.drawable.wdeco_five_tu_dark,
            R.drawable.wdeco_five_jin_dark, R.drawable.wdeco_five_shui_dark,
    };

    /**
     * Every optional decoration view; applyStyle hides all of them first, so only the views the
     * current theme and size ask for end up visible, even when a layout is reused.
     */
    static final int[] DECO_IDS = {
            R.id.w_div_top, R.id.w_div_mid, R.id.w_div_foot, R.id.w_ink_cols,
            R.id.w_ink_dot, R.id.w_five, R.id.w_deco_main, R.id.w_ring_box, R.id.w_ring_box2,
            R.id.w_mist, R.id.w_mist_m,
            R.id.w_seal_frame, R.id.w_seal_frame_m, R.id.w_seal_logo,
    };

    /**
     * Replaces the alpha byte of an ARGB color, e.g. alpha(0xFF112233, 153) gives 0x99112233;
     * alpha is expected to be 0 to 255, since higher bits would spill past the top byte.
     */
    public static int alpha(int color, int alpha) {
        return color & 0xFFFFFF | alpha << 24;
    }

    /**
     * Appends one character and colors only that character with an exclusive span, so text
     * appended later does not inherit the color.
     */
    private static void appendChar(SpannableStringBuilder builder, char ch, int color) {
        int start = builder.length();
        builder.append(ch);
        builder.setSpan(new ForegroundColorSpan(color), start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Adds the theme decoration after the build* method has filled the content. The method reads
     * ctx.quoteShown and the sub and size to pick which dividers, rings, dots, mist or seal frames
     * to show, and with which tint and alpha. Only one theme branch (ink, wuxing, sky or seal)
     * runs.
     */
    public static void applyStyle(Ctx ctx, RemoteViews views) {
        WidgetTier.Sub sub = ctx.sub;
        WidgetTier.Tier tier = sub.tier;
        WidgetPalette.Colors c = ctx.c;
        boolean dark = c.dark;
        // mainDiv marks the layouts that have a main divider; footRow is always true outside the
        // square tier and otherwise depends on the square height thresholds.
        boolean mainDiv = sub == WidgetTier.Sub.SQUARE_L || sub == WidgetTier.Sub.SQUARE_M
                || sub == WidgetTier.Sub.WIDE_L || tier == WidgetTier.Tier.LARGE;
        boolean footRow = tier != WidgetTier.Tier.SQUARE || squareFootRow(ctx);
        // mainDeco targets the main decoration view; midDeco targets the separate mid-block copy
        // that the WIDE_M and WIDE_S layouts use.
        boolean mainDeco = tier == WidgetTier.Tier.SQUARE || tier == WidgetTier.Tier.LARGE
                || ctx.sub == WidgetTier.Sub.WIDE_L;
        boolean midDeco = tier == WidgetTier.Tier.WIDE && ctx.sub != WidgetTier.Sub.WIDE_L;
        int dayElement = GanzhiCalc.stemElement(ctx.r.dayStem);
        int hourElement = GanzhiCalc.branchElement(ctx.r.hourBranch);
        // Reset step: without it, decoration from a previous theme's styling would not be cleared
        // in this RemoteViews.
        for (int id : DECO_IDS) {
            views.setViewVisibility(id, View.GONE);
        }
        // The gap above the quote only makes sense when a build* method actually placed a quote.
        if (tier == WidgetTier.Tier.WIDE || tier == WidgetTier.Tier.LARGE) {
            views.setViewVisibility(R.id.w_gap_mid, ctx.quoteShown ? View.VISIBLE : View.GONE);
        }
        // LARGE_L below RING_DIAL_MIN_H drops the top divider; other main-divider layouts always
        // keep it.
        boolean topDiv = mainDiv && (ctx.sub != WidgetTier.Sub.LARGE_L || ctx.h >= RING_DIAL_MIN_H);
        if (tier == WidgetTier.Tier.LARGE) {
            views.setViewVisibility(R.id.w_gap_top, ctx.t.isInk() && topDiv ? View.VISIBLE : View.GONE);
        }
        // Line alpha 46 of 255 on dark backgrounds, 31 on light ones; the wuxing ring reuses the
        // light value but uses 56 when dark.
        int lineAlpha = dark ? 46 : 31;
        if (ctx.t.isInk()) {
            if (topDiv) {
                tint(views, R.id.w_div_top, c.ink, lineAlpha);
            }
            if (mainDiv) {
                // When no quote is shown in a wide or large layout, the divider moves to the
                // footer instead of sitting between the main block and the quote.
                tint(views, tier != WidgetTier.Tier.SQUARE && !ctx.quoteShown ? R.id.w_div_foot : R.id.w_div_mid,
                        c.ink, lineAlpha);
            }
            if (tier == WidgetTier.Tier.LARGE) {
                tint(views, R.id.w_ink_cols, c.ink, lineAlpha);
            }
            if (inkDotShown(ctx)) {
                tint(views, R.id.w_ink_dot, c.seal, 153);
            }
            if (mainDeco) {
                tint(views, R.id.w_deco_main, c.wx(dayElement), 15);
            }
        } else if (ctx.t.isWuxing()) {
            int ringDp = ringDp(ctx);
            // A positive ringDp takes the place of the five-element strip, which is why this
            // branch returns early; fiveDotsShown also returns false whenever ringDp is positive.
            if (ringDp > 0) {
                // a full dial for the large ring, small badges otherwise
                boolean dial = ringDp >= 96;
                // The medium wide and the LARGE_S or narrow LARGE_L layouts place the ring in a
                // second box, so the view ids are switched together as a set.
                boolean second = ringSecondBox(ctx);
                int box = second ? R.id.w_ring_box2 : R.id.w_ring_box;
                int ring = second ? R.id.w_ring2 : R.id.w_ring;
                int nodes = second ? R.id.w_ring_nodes2 : R.id.w_ring_nodes;
                int dayDot = second ? R.id.w_dot_day2 : R.id.w_dot_day;
                int hourDot = second ? R.id.w_dot_hour2 : R.id.w_dot_hour;
                WidgetPalette.Colors light = c.light();
                WidgetPalette.Colors night = c.night();
                views.setViewVisibility(box, View.VISIBLE);
                // Light and night colors are passed together so a system-following palette can
                // switch without a redraw on API 31+; otherwise the current color c.ink is used.
                tintDayNight(ctx, views, ring, light.ink, night.ink, c.ink, dark ? 56 : lineAlpha);
                // Chooses the node art by dial or badge size and by appearance: the neutral
                // drawable when following the system, otherwise the explicit dark or light
                // variant.
                views.setImageViewResource(nodes,
                        c.followSystem ? (dial ? R.drawable.wdeco_ring_nodes : R.drawable.wdeco_badge_nodes)
                        : dark ? (dial ? R.drawable.wdeco_ring_nodes_dark : R.drawable.wdeco_badge_nodes_dark)
                        : (dial ? R.drawable.wdeco_ring_nodes_light : R.drawable.wdeco_badge_nodes_light));
                views.setInt(nodes, "setImageAlpha", 215);
                // The hour dot sits slightly transparent (alpha 230) and the day dot fully opaque,
                // so the day element stands out.
                views.setImageViewResource(hourDot, (dial ? DOT_HOUR : BADGE_HOUR)[hourElement]);
                tintDayNight(ctx, views, hourDot, light.wx(hourElement), night.wx(hourElement), c.wx(hourElement),
                        230);
                views.setImageViewResource(dayDot, (dial ? DOT_DAY : BADGE_DAY)[dayElement]);
                tintDayNight(ctx, views, dayDot, light.wx(dayElement), night.wx(dayElement), c.wx(dayElement), 255);
                return;
            }
            // Shows the element strip for the day stem only when fiveDotsShown finds enough
            // vertical or side room for the current sub.
            if (fiveDotsShown(ctx)) {
                views.setViewVisibility(R.id.w_five, View.VISIBLE);
                views.setImageViewResource(R.id.w_five,
                        (c.followSystem ? FIVE : dark ? FIVE_DARK : FIVE_LIGHT)[dayElement]);
            }
        } else if (ctx.t.isSky()) {
            // Sky theme: a footer divider in wide and large layouts, a mid divider in the square
            // layout only when its footer row is visible.
            if (tier == WidgetTier.Tier.WIDE || tier == WidgetTier.Tier.LARGE) {
                tint(views, R.id.w_div_foot, c.ink, 51);
            } else if (tier == WidgetTier.Tier.SQUARE && footRow) {
                tint(views, R.id.w_div_mid, c.ink, 51);
            }
            // Mist is tinted with the deep color and alpha 61 on dark backgrounds, or with the
            // paper color and alpha 20 on light ones.
            if (mainDeco) {
                tint(views, R.id.w_mist, dark ? c.deep : c.paper, dark ? 61 : 20);
            }
            if (midDeco) {
                tint(views, R.id.w_mist_m, dark ? c.deep : c.paper, dark ? 61 : 20);
            }
        } else if (ctx.t.isSeal()) {
            // In the square tier the seal frame needs sealFrameFits, meaning at least 5dp spare
            // beside each pillar character; other tiers always show it when mainDeco is set.
            if (mainDeco && sealFrameFits(ctx)) {
                tint(views, R.id.w_seal_frame, c.seal, 179);
            }
            if (midDeco) {
                tint(views, R.id.w_seal_frame_m, c.seal, 179);
            }
            if (sealLogoShown(ctx)) {
                tint(views, R.id.w_seal_logo, c.seal, 36);
            }
        }
    }

    /**
     * Eight pillar characters with a space between pillars, for example for the bar layout.
     */
    public static SpannableStringBuilder bazi8(Ctx ctx) {
        return bazi8(ctx, true);
    }

    /**
     * Builds the RemoteViews for one widget at one size. The method picks the layout from the
     * tier, with the card layout taking over WIDE_L and WIDE_M under a card theme. It then fills
     * content, applies decoration and wires click intents. The widthDp and heightDp values are the
     * size the launcher reported, not the tier default.
     */
    public static RemoteViews build(Context context, GanzhiCalc.Result result, long now, WidgetTier.Sub sub,
            float widthDp, float heightDp, WidgetPalette.Theme theme, int appWidgetId) {
        Ctx ctx = new Ctx(context, result, now, sub, widthDp, heightDp, theme, appWidgetId);
        int layout;
        switch (sub.tier) {
            case MINI:
                layout = R.layout.widget_ganzhi_mini;
                break;
            case BAR:
                layout = R.layout.widget_ganzhi_bar;
                break;
            case SQUARE:
                layout = R.layout.widget_ganzhi_square;
                break;
            case LARGE:
                layout = R.layout.widget_ganzhi_large;
                break;
            default:
                layout = R.layout.widget_ganzhi_wide;
                break;
        }
        boolean cardWide = cardWide(theme, sub);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                cardWide ? R.layout.widget_ganzhi_wide_card : layout);
        // The root background comes from the theme rather than from the layout, so one layout
        // serves every palette.
        views.setInt(R.id.w_root, "setBackgroundResource", WidgetPalette.backgroundRes(context, theme));
        switch (sub.tier) {
            case MINI:
                buildMini(ctx, views);
                break;
            case BAR:
                buildBar(ctx, views);
                break;
            case SQUARE:
                buildSquare(ctx, views);
                break;
            case LARGE:
                buildLarge(ctx, views);
                break;
            default:
                if (cardWide) {
                    buildWideCard(ctx, views);
                } else {
                    buildWide(ctx, views);
                }
                break;
        }
        // Must come after the build* call, because decoration depends on ctx.quoteShown and
        // ctx.cardBtnShown set while building.
        applyStyle(ctx, views);
        // The whole widget opens the paipan route. In the card layout the right side opens the
        // instant route only when the button fits, so a hidden button never leaves a tap target
        // that does something unexpected.
        views.setOnClickPendingIntent(R.id.w_root, openIntent(context, appWidgetId));
        if (cardWide) {
            PendingIntent instant = routeIntent(context, appWidgetId, ROUTE_INSTANT);
            views.setOnClickPendingIntent(R.id.w_card_right,
                    ctx.cardBtnShown ? instant : openIntent(context, appWidgetId));
            views.setOnClickPendingIntent(R.id.w_card_btn_box, instant);
        }
        return views;
    }

    /**
     * Fills the one-row bar layout. Sizes come from the sub (BAR_L down to BAR_XS). The logo is
     * dropped when the pillars and clock leave too little room. Then the richest next-jieqi label
     * and date line that fit side by side are chosen.
     */
    public static void buildBar(Ctx ctx, RemoteViews views) {
        WidgetTier.Sub sub = ctx.sub;
        int infoRes;
        float baziDp;
        float clockDp;
        switch (sub) {
            case BAR_L:
                infoRes = R.dimen.w_bar_l_info;
                baziDp = 20f;
                clockDp = 20f;
                break;
            case BAR_M:
                infoRes = R.dimen.w_bar_m_info;
                clockDp = 16f;
                baziDp = 17f;
                break;
            case BAR_S:
                baziDp = 16f;
                infoRes = R.dimen.w_bar_s_info;
                clockDp = 15f;
                break;
            default:
                infoRes = R.dimen.w_bar_xs_info;
                baziDp = 14f;
                clockDp = 13f;
                break;
        }
        boolean large = sub == WidgetTier.Sub.BAR_L;
        views.setViewVisibility(R.id.w_logo, large ? View.VISIBLE : View.GONE);
        if (large) {
            logoColor(ctx, views, R.id.w_logo);
        }
        views.setTextViewText(R.id.w_bazi, bazi8(ctx));
        views.setTextViewTextSize(R.id.w_bazi, TypedValue.COMPLEX_UNIT_DIP, baziDp);
        clock(ctx, views, R.id.w_clock, clockDp);
        // BAR_XS gets tighter vertical padding; other bars reserve dotKeep extra dp on the right
        // for the ink dot.
        if (sub == WidgetTier.Sub.BAR_XS) {
            views.setViewPadding(R.id.w_content, (int) ctx.dp(12f), (int) ctx.dp(2f), (int) ctx.dp(12f),
                    (int) ctx.dp(2f));
        }
        float info = ctx.dimen(infoRes);
        float dotKeep = dotKeepDp(ctx);
        if (sub != WidgetTier.Sub.BAR_XS) {
            views.setViewPadding(R.id.w_content, (int) ctx.dp(12f), (int) ctx.dp(6f),
                    (int) ctx.dp(dotKeep + 12f), (int) ctx.dp(6f));
        }
        // Usable width in px: the widget width minus 12dp padding on each side and the ink-dot
        // reserve, matching the padding set just above.
        float avail = ctx.dp(ctx.w - 24f - dotKeep);
        if (large) {
            float logoPx = ctx.dp(40f);
            // Estimated row width: the eight pillar characters at baziDp, plus the 40dp logo, plus
            // 11 gaps of 0.04 em. For example at baziDp 20 that allowance is 8.8dp. If this plus
            // the clock exceeds avail minus 2dp, the logo is hidden.
            float baziPx = ctx.m.width(bazi8(ctx).toString(), ctx.dp(baziDp), 2) + logoPx
                    + ctx.dp(baziDp * 0.04f * 11f);
            if (clockWidthPx(ctx, clockDp) + baziPx > avail - ctx.dp(2f)) {
                views.setViewVisibility(R.id.w_logo, View.GONE);
            }
        }
        // the longest next-jieqi label that still leaves room for a date line
        String jie;
        // Labelled block: break pickJie leaves it with jie still set to the accepted label, and
        // falling out of the loop reaches jie = null. Labels are tried longest first.
        pickJie: {
            if (sub != WidgetTier.Sub.BAR_XS && !ctx.jqL0.isEmpty()) {
                String[] dates = large
                        ? new String[]{join(ctx, join(ctx, ctx.dateWk()[0], ctx.lunL0), ctx.scL1),
                        join(ctx, ctx.dateWk()[0], ctx.lunL1), join(ctx, ctx.dateWk()[1], ctx.lunL1)}
                        : new String[]{join(ctx, ctx.dateWk()[0], ctx.lunL0), join(ctx, ctx.dateWk()[0], ctx.lunL1),
                        join(ctx, ctx.dateWk()[1], ctx.lunL1)};
                float firstWidth = ctx.m.width(dates[0], info, 0);
                String[] jieLadder = {ctx.jqL0, ctx.jqL1};
                for (int k = 0; k < 2; k++) {
                    jie = jieLadder[k];
                    float remain = WidgetFit.remain(avail, ctx.dp(8f), info, 0, ctx.m, jie);
                    // A jieqi label is accepted if the longest or the shortest date option still
                    // fits beside it, so a date line can always be shown next to the label.
                    if (firstWidth <= remain || ctx.m.width(dates[dates.length - 1], info, 0) <= remain) {
                        break pickJie;
                    }
                }
            }
            jie = null;
        }
        if (jie != null) {
            views.setViewVisibility(R.id.w_next_jie, View.VISIBLE);
            views.setTextViewText(R.id.w_next_jie, jie);
            views.setTextViewTextSize(R.id.w_next_jie, TypedValue.COMPLEX_UNIT_PX, info);
            txt(views, R.id.w_next_jie, ctx.c, 1);
        } else {
            views.setViewVisibility(R.id.w_next_jie, View.GONE);
        }
        // With jie null, WidgetFit.remain is handed no label, so the date line gets the full row.
        float remain = WidgetFit.remain(avail, ctx.dp(8f), info, 0, ctx.m, jie);
        String[] dw = ctx.dateWk();
        // Date ladder from richest to shortest; the first option, with the shichen name appended,
        // exists only for BAR_L and fit drops the null for other bars.
        fit(ctx, views, R.id.w_dateline, remain, info, 1,
                sub == WidgetTier.Sub.BAR_L ? join(ctx, join(ctx, dw[0], ctx.lunL0), ctx.scL1) : null,
                join(ctx, dw[0], ctx.lunL0), join(ctx, dw[0], ctx.lunL1), join(ctx, dw[1], ctx.lunL1),
                join(ctx, dw[2], ctx.lunL2), dw[2]);
    }

    /**
     * Builds the views for one widget id. On API 31+ with reported sizes it returns a size-mapped
     * RemoteViews so the launcher picks the best match itself; otherwise it falls back to the
     * portrait/landscape pair built from the min and max size options.
     */
    private static RemoteViews buildForWidget(Context context, AppWidgetManager manager, int appWidgetId,
            GanzhiCalc.Result result, long now, WidgetTier.Tier tier) {
        // The theme is resolved once per widget so every size variant shares the same palette, day
        // stem and hour.
        WidgetPalette.Theme theme = WidgetPalette.resolveTheme(context, appWidgetId, result.dayStem, hourOf(now));
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        List<SizeF> sizes = sizesOf(options);
        if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
            HashMap<SizeF, RemoteViews> map = new HashMap<>();
            for (SizeF size : sizes) {
                map.put(size, build(context, result, now, WidgetTier.pickSub(size.getWidth(), size.getHeight()),
                        size.getWidth(), size.getHeight(), theme, appWidgetId));
            }
            return new RemoteViews(map);
        }
        float[][] slots = legacySlots(options);
        return buildLegacy(context, result, now, slots[0], slots[1], tier, theme, appWidgetId);
    }

    /**
     * Fills the large layout. LARGE_L adds the logo, element names and a two-line quote. An analog
     * clock and wordmark appear only when LARGE_L is at least 300dp wide. Line widths leave room
     * for a ring on the right when the wuxing theme draws one.
     */
    public static void buildLarge(Ctx ctx, RemoteViews views) {
        boolean large = ctx.sub == WidgetTier.Sub.LARGE_L;
        boolean analog = large && ctx.w >= 300f;
        float clockDp = large ? 34f : 30f;
        float pillarDp = large ? 40f : 32f;
        float info = ctx.dimen(large ? R.dimen.w_large_l_info : R.dimen.w_large_s_info);
        float foot = ctx.dimen(large ? R.dimen.w_large_l_foot : R.dimen.w_large_s_foot);
        float avail = ctx.dp(ctx.w - 32f);
        logoColor(ctx, views, R.id.w_logo);
        views.setViewVisibility(R.id.w_logo, large ? View.VISIBLE : View.GONE);
        if (!large) {
            views.setViewPadding(R.id.w_p4_rows, 0, (int) ctx.dp(2f), 0, (int) ctx.dp(2f));
        }
        clock(ctx, views, R.id.w_clock, clockDp);
        setPillars(ctx, views, IDS_P4, pillarDp);
        setLabels(ctx, views, IDS_LBL, ctx.dimen(large ? R.dimen.w_large_l_lbl : R.dimen.w_large_s_lbl));
        views.setViewVisibility(R.id.w_analog, analog ? View.VISIBLE : View.GONE);
        // Right-hand room reserved in dp: at least 76 for the analog clock, or the ring size when
        // it is larger; 0 when neither is shown.
        float ringRoom = Math.max(analog ? 76 : 0, ringDp(ctx));
        if (analog) {
            // The analog hand tints are set only on API 31+, using light/night state lists when
            // following the system; older versions keep the layout's own colors.
            if (Build.VERSION.SDK_INT >= 31) {
                WidgetPalette.Colors c = ctx.c;
                if (c.followSystem) {
                    WidgetPalette.Colors light = c.light();
                    WidgetPalette.Colors night = ctx.c.night();
                    views.setColorStateList(R.id.w_analog, "setDialTintList",
                            ColorStateList.valueOf(light.inkSoft), ColorStateList.valueOf(night.inkSoft));
                    views.setColorStateList(R.id.w_analog, "setHourHandTintList",
                            ColorStateList.valueOf(light.ink), ColorStateList.valueOf(night.ink));
                    views.setColorStateList(R.id.w_analog, "setMinuteHandTintList",
                            ColorStateList.valueOf(light.ink), ColorStateList.valueOf(night.ink));
                    views.setColorStateList(R.id.w_analog, "setSecondHandTintList",
                            ColorStateList.valueOf(light.seal), ColorStateList.valueOf(night.seal));
                } else {
                    views.setColorStateList(R.id.w_analog, "setDialTintList", ColorStateList.valueOf(c.inkSoft));
                    views.setColorStateList(R.id.w_analog, "setHourHandTintList", ColorStateList.valueOf(ctx.c.ink));
                    views.setColorStateList(R.id.w_analog, "setMinuteHandTintList",
                            ColorStateList.valueOf(ctx.c.ink));
                    views.setColorStateList(R.id.w_analog, "setSecondHandTintList",
                            ColorStateList.valueOf(ctx.c.seal));
                }
            }
            // The wordmark gets the width minus the reserved ring room, a 12dp gap and another
            // 33dp, and is hidden by fit if even that does not fit.
            fit(ctx, views, R.id.w_wordmark, avail - ctx.dp(ringRoom + 12f + 33f), info, 2,
                    ctx.s(R.string.widget_wordmark));
        } else {
            views.setViewVisibility(R.id.w_wordmark, View.GONE);
        }
        float dateRoom = ringRoom > 0f ? avail - ctx.dp(ringRoom + 12f) : avail;
        String[] dw = ctx.dateWk();
        fit(ctx, views, R.id.w_date, dateRoom, info, 1,
                join(ctx, dw[0], ctx.lunL0), join(ctx, dw[0], ctx.lunL1),
                join(ctx, dw[1], ctx.lunL1), join(ctx, dw[2], ctx.lunL2));
        if (large) {
            views.setViewVisibility(R.id.w_wx_row, View.VISIBLE);
            GanzhiCalc.Result r = ctx.r;
            int[] branches = {r.yearBranch, r.monthBranch, r.dayBranch, r.hourBranch};
            int[] names = {R.string.widget_wx_wood, R.string.widget_wx_fire, R.string.widget_wx_earth,
                    R.string.widget_wx_metal, R.string.widget_wx_water};
            for (int k = 0; k < 4; k++) {
                int element = GanzhiCalc.branchElement(branches[k]);
                views.setTextViewText(IDS_WX[k], ctx.s(names[element]));
                views.setTextViewTextSize(IDS_WX[k], TypedValue.COMPLEX_UNIT_PX, ctx.dimen(R.dimen.w_large_l_wx));
                // Element names use the element color at alpha 153, paired light/night on API 31+
                // when following the system, else the current color.
                int lightColor = alpha(ctx.c.light().wx(element), 153);
                int nightColor = alpha(ctx.c.night().wx(element), 153);
                WidgetPalette.Colors c = ctx.c;
                if (c.followSystem && Build.VERSION.SDK_INT >= 31) {
                    views.setColorInt(IDS_WX[k], "setTextColor", lightColor, nightColor);
                } else {
                    views.setTextColor(IDS_WX[k], alpha(c.wx(element), 153));
                }
            }
        } else {
            views.setViewVisibility(R.id.w_wx_row, View.GONE);
        }
        if (ctx.t.quote) {
            float quoteSize = ctx.dimen(large ? R.dimen.w_large_l_quote : R.dimen.w_large_s_quote);
            int lines = large ? 2 : 1;
            // The quote may use the row width minus 32dp padding and 20dp for the prefix;
            // quoteMaxLen turns that, the font size in dp and the line count into a character
            // limit for quoteFor.
            String quote = quoteFor(ctx,
                    WidgetFit.quoteMaxLen(ctx.w - 32f - 20f, quoteSize / ctx.density, ctx.lang, lines));
            if (quote != null) {
                views.setViewVisibility(R.id.w_quote_row, View.VISIBLE);
                ctx.quoteShown = true;
                views.setTextViewText(R.id.w_quote_prefix, ctx.s(R.string.widget_quote_prefix));
                views.setTextViewTextSize(R.id.w_quote_prefix, TypedValue.COMPLEX_UNIT_PX, quoteSize);
                txt(views, R.id.w_quote_prefix, ctx.c, 2);
                views.setTextViewText(R.id.w_quote, quote);
                views.setTextViewTextSize(R.id.w_quote, TypedValue.COMPLEX_UNIT_PX, quoteSize);
                views.setInt(R.id.w_quote, "setMaxLines", lines);
                txt(views, R.id.w_quote, ctx.c, 0);
            } else {
                views.setViewVisibility(R.id.w_quote_row, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.w_quote_row, View.GONE);
        }
        String jie;
        pickJie: {
            if (!ctx.jqL0.isEmpty()) {
                String[] jieLadder = {ctx.jqL0, ctx.jqL1};
                for (int k = 0; k < 2; k++) {
                    jie = jieLadder[k];
                    float remain = WidgetFit.remain(avail, ctx.dp(8f), foot, 0, ctx.m, jie);
                    // Here the test is whether the long shichen text still fits beside the label,
                    // unlike the bar, which tests the date line.
                    if (ctx.m.width(ctx.scL0, foot, 0) <= remain) {
                        break pickJie;
                    }
                }
            }
            jie = null;
        }
        if (jie != null) {
            views.setViewVisibility(R.id.w_next_jie, View.VISIBLE);
            views.setTextViewText(R.id.w_next_jie, jie);
            views.setTextViewTextSize(R.id.w_next_jie, TypedValue.COMPLEX_UNIT_PX, foot);
            txt(views, R.id.w_next_jie, ctx.c, 1);
        } else {
            views.setViewVisibility(R.id.w_next_jie, View.GONE);
        }
        // The shichen line uses whatever room the chosen jieqi label leaves, falling back from
        // scL0 to the short scL1.
        fit(ctx, views, R.id.w_shichen, WidgetFit.remain(avail, ctx.dp(8f), foot, 0, ctx.m, jie), foot, 1,
                ctx.scL0, ctx.scL1);
    }

    /**
     * Builds for launchers that report only min and max sizes. portrait and landscape are
     * width/height pairs from WidgetTier.legacySizes, and either may be null.
     */
    public static RemoteViews buildLegacy(Context context, GanzhiCalc.Result result, long now, float[] portrait,
            float[] landscape, WidgetTier.Tier tier, WidgetPalette.Theme theme, int appWidgetId) {
        // With no size at all, the tier's default sub is built at its preview size.
        if (portrait == null && landscape == null) {
            WidgetTier.Sub sub = WidgetTier.defaultSub(tier);
            float[] size = previewSize(sub);
            return build(context, result, now, sub, size[0], size[1], theme, appWidgetId);
        }
        // When the landscape size differs, the two-argument RemoteViews constructor takes the
        // landscape views first and the portrait views second; an equal size returns one view set.
        float[] main = portrait == null ? landscape : portrait;
        RemoteViews views = build(context, result, now, WidgetTier.pickSub(main[0], main[1]), main[0], main[1],
                theme, appWidgetId);
        if (landscape != null && (landscape[0] != main[0] || landscape[1] != main[1])) {
            return new RemoteViews(build(context, result, now, WidgetTier.pickSub(landscape[0], landscape[1]),
                    landscape[0], landscape[1], theme, appWidgetId), views);
        }
        return views;
    }

    /**
     * Fills the mini layout. MINI_S shows a compact text row with date and lunar lines. MINI_M and
     * MINI_L show the four pillar columns with a clock, date and lunar text beside them.
     */
    public static void buildMini(Ctx ctx, RemoteViews views) {
        boolean small = ctx.sub == WidgetTier.Sub.MINI_S;
        views.setViewVisibility(R.id.w_content, small ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.w_content_s, small ? View.VISIBLE : View.GONE);
        if (small) {
            views.setTextViewText(R.id.w_bazi, bazi8(ctx, false));
            views.setTextViewTextSize(R.id.w_bazi, TypedValue.COMPLEX_UNIT_DIP, 11f);
            clock(ctx, views, R.id.w_clock_s, 11f);
            float info = ctx.dimen(R.dimen.w_mini_s_info);
            // The date shares the row with the clock: width minus 16dp padding, minus the clock
            // width, minus a 4dp gap.
            float dateRoom = ctx.dp(ctx.w - 16f) - clockWidthPx(ctx, 11f) - ctx.dp(4f);
            fit(ctx, views, R.id.w_date_s, dateRoom, info, 1, ctx.dwk(ctx.dateL2, ctx.wkL2, false), ctx.dateL2);
            // The lunar line needs at least 52dp of height and a non-empty lunar string; lunL2 is
            // empty when lunarParts fails.
            if (ctx.h >= 52f && !ctx.lunL2.isEmpty()) {
                fit(ctx, views, R.id.w_lunar_s, ctx.dp(ctx.w - 16f), info, 1, ctx.lunL2);
                return;
            }
            views.setViewVisibility(R.id.w_lunar_s, View.GONE);
            return;
        }
        boolean large = ctx.sub == WidgetTier.Sub.MINI_L;
        float pillarDp = large ? 16f : 14f;
        float clockDp = large ? 15f : 12f;
        float gapDp = large ? 6f : 4f;
        setPillars(ctx, views, IDS_P4, pillarDp);
        // Right padding on the first three columns spaces the four columns apart; the last column
        // needs none.
        int[] gapIds = {R.id.w_year_stem, R.id.w_month_stem, R.id.w_day_stem, R.id.w_year_branch,
                R.id.w_month_branch, R.id.w_day_branch};
        for (int k = 0; k < 6; k++) {
            views.setViewPadding(gapIds[k], 0, 0, (int) ctx.dp(gapDp), 0);
        }
        clock(ctx, views, R.id.w_clock, clockDp);
        float info = ctx.dimen(large ? R.dimen.w_mini_l_info : R.dimen.w_mini_m_info);
        // The pillar block is measured as four one-character columns plus three gaps. For example,
        // at 14dp pillars, density 2 and 4dp gaps, that is 4 × (one character at 28px) plus 24px.
        float charsPx = ctx.m.width("\u4e19", ctx.dp(pillarDp), 2) * 4f;
        float pillarsPx = ctx.dp(gapDp) * 3f + charsPx;
        float dotKeep = dotKeepDp(ctx);
        views.setViewPadding(R.id.w_content, (int) ctx.dp(10f), (int) ctx.dp(6f), (int) ctx.dp(10f + dotKeep),
                (int) ctx.dp(6f));
        // Text room is the width minus 10dp side padding on each side and the dot reserve, minus
        // the pillar block and an 8dp gap.
        float textRoom = ctx.dp(ctx.w - 20f - dotKeep) - pillarsPx - ctx.dp(8f);
        fit(ctx, views, R.id.w_date, textRoom, info, 1, ctx.dwk(ctx.dateL2, ctx.wkL0, false),
                ctx.dwk(ctx.dateL2, ctx.wkL2, false), ctx.dateL2);
        fit(ctx, views, R.id.w_lunar, textRoom, info, 1, ctx.lunar());
    }

    /**
     * Builds the picker preview for a tier key outside any real widget. It uses the app-level
     * palette, appearance, style and quote preferences instead of per-widget settings, the tier's
     * default sub at preview size, and widget id 0. It returns null if the jieqi table cannot
     * load.
     */
    public static RemoteViews buildPreview(Context context, String tierKey) {
        Context app = context.getApplicationContext();
        if (!ensureLoaded(app)) {
            return null;
        }
        long now = System.currentTimeMillis();
        GanzhiCalc.Result result = GanzhiCalc.compute(now, TimeZone.getDefault(),
                WidgetHemi.deviceSouth(app), WidgetPlace.deviceLng(app));
        WidgetTier.Sub sub = WidgetTier.defaultSub(WidgetTier.tierOf(tierKey));
        float[] size = previewSize(sub);
        SharedPreferences prefs = WidgetPalette.prefs(app);
        WidgetPalette.Theme theme = WidgetPalette.resolveTheme("day", "auto", prefs.getString("app_palette", ""),
                prefs.getString("app_appearance", "auto"), WidgetPalette.isSystemDark(app),
                result.dayStem, "", prefs.getString("app_style", ""), "", prefs.getString("app_quote", ""),
                hourOf(now));
        return build(app, result, now, sub, size[0], size[1], theme, 0);
    }

    /**
     * Fills the square layout. Thresholds on height switch on the lunar row (202dp), the jieqi row
     * (217dp) and a quote (280dp tall and 180dp wide); these apply only to SQUARE_L. squareFootRow
     * decides the shichen row.
     */
    public static void buildSquare(Ctx ctx, RemoteViews views) {
        WidgetTier.Sub sub = ctx.sub;
        boolean large = sub == WidgetTier.Sub.SQUARE_L;
        boolean small = sub == WidgetTier.Sub.SQUARE_S;
        float clockDp = large ? 22f : small ? 18 : 20;
        float pillarDp = large ? 24f : small ? 18 : 22;
        float info = ctx.dimen(large ? R.dimen.w_square_l_info
                : small ? R.dimen.w_square_s_info : R.dimen.w_square_m_info);
        float padDp = small ? 8f : 10f;
        float avail = ctx.dp(ctx.w - padDp * 2f);
        if (small) {
            views.setViewPadding(R.id.w_content, (int) ctx.dp(8f), (int) ctx.dp(6f), (int) ctx.dp(8f),
                    (int) ctx.dp(6f));
        }
        clock(ctx, views, R.id.w_clock, clockDp);
        setPillars(ctx, views, IDS_P4, pillarDp);
        String[] dw = ctx.dateWk();
        boolean lunarRow = large && ctx.h >= 202f;
        boolean jieRow = large && ctx.h >= 217f;
        boolean footRow = squareFootRow(ctx);
        if (lunarRow) {
            views.setViewVisibility(R.id.w_lunar, View.VISIBLE);
            fit(ctx, views, R.id.w_date, avail, info, 1, dw[1], dw[2]);
            fit(ctx, views, R.id.w_lunar, avail, info, 1, ctx.lunar());
        } else {
            views.setViewVisibility(R.id.w_lunar, View.GONE);
            // Without a separate lunar row, the date and lunar text share one line, falling back
            // through shorter date and lunar forms to the bare short forms.
            fit(ctx, views, R.id.w_date, avail, info, 1,
                    join(ctx, dw[1], ctx.lunL0), join(ctx, dw[1], ctx.lunL1),
                    join(ctx, dw[2], ctx.lunL0), join(ctx, dw[2], ctx.lunL1),
                    join(ctx, dw[2], ctx.lunL2), dw[2] + " " + ctx.lunL2);
        }
        views.setViewVisibility(R.id.w_gap_top, small ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.w_gap_mid, footRow ? View.VISIBLE : View.GONE);
        if (small) {
            views.setViewVisibility(R.id.w_lbl_row, View.GONE);
        } else {
            views.setViewVisibility(R.id.w_lbl_row, View.VISIBLE);
            setLabels(ctx, views, IDS_LBL, ctx.dimen(R.dimen.w_square_l_lbl));
        }
        if (!footRow) {
            views.setViewVisibility(R.id.w_shichen, View.GONE);
        } else if (small) {
            fit(ctx, views, R.id.w_shichen, avail, info, 1, ctx.scL1);
        } else {
            fit(ctx, views, R.id.w_shichen, avail, info, 1, ctx.scL0, ctx.scL1);
        }
        if (jieRow) {
            fit(ctx, views, R.id.w_next_jie, avail, info, 1, ctx.jqL0, ctx.jqL1);
        } else {
            views.setViewVisibility(R.id.w_next_jie, View.GONE);
        }
        // The quote fits in one line of the content width minus 20dp padding and 14dp for the
        // prefix, sized from an 11sp base.
        if (large && ctx.h >= 280f && ctx.w >= 180f && ctx.t.quote) {
            String quote = quoteFor(ctx,
                    WidgetFit.quoteMaxLen(ctx.w - 20f - 14f, ctx.fontScale * 11f, ctx.lang, 1));
            if (quote != null) {
                views.setViewVisibility(R.id.w_quote, View.VISIBLE);
                ctx.quoteShown = true;
                views.setTextViewText(R.id.w_quote, ctx.s(R.string.widget_quote_prefix) + " " + quote);
                views.setTextViewTextSize(R.id.w_quote, TypedValue.COMPLEX_UNIT_PX, info);
                txt(views, R.id.w_quote, ctx.c, 1);
            } else {
                views.setViewVisibility(R.id.w_quote, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.w_quote, View.GONE);
        }
    }

    /**
     * Fills the wide layout. WIDE_L uses the larger block with clock, labels, logo and wordmark.
     * WIDE_M and WIDE_S use the compact block with pillars beside the text. Both end with a quote
     * row, the next-jieqi label and the shichen line at the footer size.
     */
    public static void buildWide(Ctx ctx, RemoteViews views) {
        WidgetTier.Sub sub = ctx.sub;
        boolean large = sub == WidgetTier.Sub.WIDE_L;
        boolean small = sub == WidgetTier.Sub.WIDE_S;
        float avail = ctx.dp(ctx.w - 24f);
        views.setViewVisibility(R.id.w_block_l, large ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.w_block_m, large ? View.GONE : View.VISIBLE);
        float foot;
        if (large) {
            float info = ctx.dimen(R.dimen.w_wide_l_info);
            foot = ctx.dimen(R.dimen.w_wide_l_foot);
            clock(ctx, views, R.id.w_clock, 26f);
            setPillars(ctx, views, IDS_P4, 28f);
            setLabels(ctx, views, IDS_LBL, ctx.dimen(R.dimen.w_wide_l_lbl));
            logoColor(ctx, views, R.id.w_logo);
            // The dot reserve is applied as right padding on the right column and subtracted from
            // every text width in that column.
            float dotKeep = dotKeepDp(ctx);
            views.setViewPadding(R.id.w_right, 0, 0, (int) ctx.dp(dotKeep), 0);
            // Below 300dp the wordmark is hidden outright; above that it gets what is left beside
            // the clock.
            if (ctx.w >= 300f) {
                fit(ctx, views, R.id.w_wordmark,
                        ctx.dp(ctx.w - 24f - 32f - dotKeep) - clockWidthPx(ctx, 26f) - ctx.dp(8f), info, 2,
                        ctx.s(R.string.widget_wordmark));
            } else {
                views.setViewVisibility(R.id.w_wordmark, View.GONE);
            }
            float textRoom = ctx.dp(ctx.w - 24f - 40f - dotKeep);
            fit(ctx, views, R.id.w_date, textRoom, info, 1, ctx.dateL0, ctx.dateL1, ctx.dateL2);
            // When the long date format already contains the weekday, the first weekday/lunar
            // option drops the weekday to avoid showing it twice.
            fit(ctx, views, R.id.w_wk_lunar, textRoom, info, 1,
                    ctx.l0HasWk ? ctx.lunL0 : join(ctx, ctx.wkL0, ctx.lunL0),
                    join(ctx, ctx.wkL0, ctx.lunL1), join(ctx, ctx.wkL2, ctx.lunL2), ctx.lunL2);
        } else {
            foot = ctx.dimen(small ? R.dimen.w_wide_s_info : R.dimen.w_wide_m_info);
            float clockDp = small ? 20f : 22f;
            float pillarDp = small ? 20f : 24f;
            clock(ctx, views, R.id.w_clock_m, clockDp);
            setPillars(ctx, views, IDS_P4_M, pillarDp);
            int[] gapIds = {R.id.w_year_stem_m, R.id.w_month_stem_m, R.id.w_day_stem_m, R.id.w_year_branch_m,
                    R.id.w_month_branch_m, R.id.w_day_branch_m};
            for (int k = 0; k < 6; k++) {
                views.setViewPadding(gapIds[k], 0, 0, (int) ctx.dp(6f), 0);
            }
            if (small) {
                views.setViewVisibility(R.id.w_lbl_row_m, View.GONE);
            } else {
                views.setViewVisibility(R.id.w_lbl_row_m, View.VISIBLE);
                setLabels(ctx, views, IDS_LBL_M, ctx.dimen(R.dimen.w_wide_m_lbl));
            }
            float charsPx = ctx.m.width("\u4e19", ctx.dp(pillarDp), 2) * 4f;
            // Compact text room is the width minus the pillar block (three 6dp gaps, four
            // characters, 8dp gap) and another 10dp.
            float textRoom = avail - (ctx.dp(6f) * 3f + charsPx + ctx.dp(8f)) - ctx.dp(10f);
            fit(ctx, views, R.id.w_date_m, textRoom, foot, 1, ctx.dateL0, ctx.dateL1, ctx.dateL2);
            fit(ctx, views, R.id.w_wk_lunar_m, textRoom, foot, 1,
                    ctx.l0HasWk ? ctx.lunL0 : join(ctx, ctx.wkL0, ctx.lunL0),
                    join(ctx, ctx.wkL0, ctx.lunL1), join(ctx, ctx.wkL2, ctx.lunL2), ctx.lunL2);
        }
        // WIDE_S never shows a quote; WIDE_L needs at least 222dp of height for it.
        if (!small && ctx.t.quote && (ctx.sub != WidgetTier.Sub.WIDE_L || !(ctx.h < 222f))) {
            float quoteSize = ctx.dimen(R.dimen.w_wide_l_quote);
            String quote = quoteFor(ctx,
                    WidgetFit.quoteMaxLen(ctx.w - 24f - 14f, quoteSize / ctx.density, ctx.lang, 1));
            if (quote != null) {
                views.setViewVisibility(R.id.w_quote, View.VISIBLE);
                ctx.quoteShown = true;
                views.setTextViewText(R.id.w_quote, ctx.s(R.string.widget_quote_prefix) + " " + quote);
                views.setTextViewTextSize(R.id.w_quote, TypedValue.COMPLEX_UNIT_PX, quoteSize);
                txt(views, R.id.w_quote, ctx.c, 0);
            } else {
                views.setViewVisibility(R.id.w_quote, View.GONE);
            }
        } else {
            views.setViewVisibility(R.id.w_quote, View.GONE);
        }
        String jie;
        pickJie: {
            // WIDE_S shows a jieqi label only from 330dp wide, and measures it against the short
            // shichen text instead of the long one.
            if (!ctx.jqL0.isEmpty() && (!small || ctx.w >= 330f)) {
                String[] jieLadder = {ctx.jqL0, ctx.jqL1};
                for (int k = 0; k < 2; k++) {
                    jie = jieLadder[k];
                    float remain = WidgetFit.remain(avail, ctx.dp(8f), foot, 0, ctx.m, jie);
                    if (ctx.m.width(small ? ctx.scL1 : ctx.scL0, foot, 0) <= remain) {
                        break pickJie;
                    }
                }
            }
            jie = null;
        }
        if (jie != null) {
            views.setViewVisibility(R.id.w_next_jie, View.VISIBLE);
            views.setTextViewText(R.id.w_next_jie, jie);
            views.setTextViewTextSize(R.id.w_next_jie, TypedValue.COMPLEX_UNIT_PX, foot);
            txt(views, R.id.w_next_jie, ctx.c, 1);
        } else {
            views.setViewVisibility(R.id.w_next_jie, View.GONE);
        }
        float remain = WidgetFit.remain(avail, ctx.dp(8f), foot, 0, ctx.m, jie);
        fit(ctx, views, R.id.w_shichen, remain, foot, 1, small ? ctx.scL1 : ctx.scL0, ctx.scL1);
    }

    /**
     * Fills the card variant of the wide layout. The top shows a label and the pillars; to the
     * right of them, a clock, shichen and button are added only while they fit. The gap between
     * columns grows into the spare width. Lunar and solar lines follow below.
     */
    public static void buildWideCard(Ctx ctx, RemoteViews views) {
        // The card counts as large only for WIDE_L at 300dp or wider; WIDE_M and narrow WIDE_L use
        // the smaller sizes.
        boolean large = ctx.sub == WidgetTier.Sub.WIDE_L && ctx.w >= 300f;
        float avail = ctx.dp(ctx.w - 28f);
        float pillarDp = large ? 34f : 24f;
        float labelPx = ctx.sp(large ? 12f : 10f);
        float linePx = ctx.sp(large ? 13.5f : 11f);
        float rightPx = ctx.sp(large ? 15f : 13f);
        float btnPx = ctx.sp(large ? 13f : 11.5f);
        // A south-hemisphere result puts the south label first; for a northern result the null
        // drops out and the plain label is used.
        fit(ctx, views, R.id.w_card_label, avail, labelPx, 2,
                ctx.r.south ? ctx.s(R.string.widget_card_label_south) : null,
                ctx.s(R.string.widget_card_label));
        setPillars(ctx, views, IDS_P4, pillarDp);
        String btnText = ctx.s(R.string.widget_card_btn);
        float charPx = ctx.m.width("\u4e19", ctx.dp(pillarDp), 2);
        float minGap = ctx.dp(large ? 10f : 6f);
        float maxGap = ctx.dp(large ? 26f : 18f);
        float rightGap = ctx.dp(12f);
        float clockW = ctx.m.width("88:88", rightPx, 0) + ctx.dp(1f);
        float scTextW = ctx.m.width(ctx.scL1, rightPx, 1);
        float scW = ctx.dp(5f) + scTextW;
        float btnTextW = ctx.m.width(btnText, btnPx, 0);
        float btnW = ctx.dp(24f) + btnTextW;
        // Width left beside the four pillar characters; three minimum gaps and the 12dp right gap
        // are taken out before asking cardRight which items fit.
        float pillarsRoom = avail - charPx * 4f;
        // bit mask of the right-hand items that fit: 1 clock, 2 shichen, 4 button
        int shown = WidgetFit.cardRight(pillarsRoom - minGap * 3f - rightGap, clockW, scW, btnW);
        boolean showClock = (shown & 1) != 0;
        boolean showSc = (shown & 2) != 0;
        boolean showBtn = (shown & 4) != 0;
        views.setViewVisibility(R.id.w_card_clock, showClock ? View.VISIBLE : View.GONE);
        if (showClock) {
            views.setTextViewTextSize(R.id.w_card_clock, TypedValue.COMPLEX_UNIT_PX, rightPx);
            txt(views, R.id.w_card_clock, ctx.c, 1);
        }
        views.setViewVisibility(R.id.w_card_sc, showSc ? View.VISIBLE : View.GONE);
        if (showSc) {
            views.setTextViewText(R.id.w_card_sc, ctx.scL1);
            views.setTextViewTextSize(R.id.w_card_sc, TypedValue.COMPLEX_UNIT_PX, rightPx);
            txt(views, R.id.w_card_sc, ctx.c, 0);
        }
        views.setViewVisibility(R.id.w_card_btn_box, showBtn ? View.VISIBLE : View.GONE);
        ctx.cardBtnShown = showBtn;
        if (showBtn) {
            views.setTextViewText(R.id.w_card_btn, btnText);
            views.setTextViewTextSize(R.id.w_card_btn, TypedValue.COMPLEX_UNIT_PX, btnPx);
            txt(views, R.id.w_card_btn, ctx.c, 2);
            tintDayNight(ctx, views, R.id.w_card_btn_bg, ctx.c.light().seal, ctx.c.night().seal, ctx.c.seal, 255);
        }
        // Spreads the spare width over the three column gaps, clamped between minGap and maxGap.
        // Example at density 1 for the large card: pillarsRoom 200, rightGap 12, clock 50 plus
        // shichen 40 = 90, which beats a 70 button, so the gap is (200 − 12 − 90) / 3 ≈ 32.7,
        // clamped to 26.
        float gap = Math.max(minGap, Math.min(maxGap,
                (pillarsRoom - rightGap - Math.max(showClock ? clockW + (showSc ? scW : 0f) : 0f,
                        showBtn ? btnW : 0f)) / 3f));
        for (int id : CARD_GAP_IDS) {
            views.setViewPadding(id, 0, 0, (int) gap, 0);
        }
        views.setViewPadding(R.id.w_card_mid, 0, (int) ctx.dp(large ? 10f : 4f), 0,
                (int) ctx.dp(large ? 12f : 6f));
        String[] parts = lunarParts(ctx.res, ctx.now);
        if (parts == null) {
            views.setViewVisibility(R.id.w_card_lunar, View.GONE);
        } else {
            int year = lunarYear(ctx.now);
            String yearText;
            // A year of 0 means the lunar lookup failed, so no year is shown; English shows
            // digits, other languages use WidgetFit.cnYear.
            if (year <= 0) {
                yearText = "";
            } else if ("en".equals(ctx.lang)) {
                yearText = String.valueOf(year);
            } else {
                yearText = WidgetFit.cnYear(year);
            }
            // Lunar ladder from year, month, day and shichen down to month and day only; fit drops
            // the year option when yearText is empty.
            fit(ctx, views, R.id.w_card_lunar, avail, linePx, 1,
                    !yearText.isEmpty()
                            ? ctx.s(R.string.widget_card_lunar_l0, yearText, parts[0], parts[1], ctx.scL1) : null,
                    ctx.s(R.string.widget_card_lunar_l1, parts[0], parts[1], ctx.scL1),
                    ctx.s(R.string.widget_card_lunar_l2, parts[0], parts[1]));
        }
        // digits become 8 so the widest rendering of the date is measured
        String solar = Ctx.fmt(ctx.s(R.string.widget_card_solar_fmt), Locale.ROOT, new Date(ctx.now))
                .replaceAll("[0-9]", "8");
        // The solar line is shown only if its widest form fits in the row; the view's own text is
        // not set here, so the layout supplies it.
        boolean showSolar = !solar.isEmpty() && ctx.m.width(solar, linePx, 0) <= avail;
        views.setViewVisibility(R.id.w_card_solar, showSolar ? View.VISIBLE : View.GONE);
        if (showSolar) {
            views.setTextViewTextSize(R.id.w_card_solar, TypedValue.COMPLEX_UNIT_PX, linePx);
            txt(views, R.id.w_card_solar, ctx.c, 1);
        }
    }

    /**
     * Loads the bundled quote feed once per process. A failed read or parse caches an empty Feed,
     * so the failure is logged once and not retried until the process restarts.
     */
    public static synchronized WidgetQuote.Feed builtinOf(Context context) {
        if (builtin != null) {
            return builtin;
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.widget_quotes_builtin)) {
            builtin = WidgetQuote.parseBuiltin(WidgetQuote.readAll(in));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "builtin quotes failed", e);
            builtin = new WidgetQuote.Feed();
        }
        return builtin;
    }

    /**
     * Cancelling matches the alarm through refreshIntent, which builds an equal PendingIntent
     * (same request code and action).
     */
    private static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try { am.cancel(refreshIntent(context)); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * The card theme replaces only the two larger wide subs; WIDE_S and the other tiers keep their
     * normal layouts under a card theme.
     */
    public static boolean cardWide(WidgetPalette.Theme theme, WidgetTier.Sub sub) {
        return theme.isCard() && (sub == WidgetTier.Sub.WIDE_L || sub == WidgetTier.Sub.WIDE_M);
    }

    /**
     * Clock size is in dp, not sp, so the clock does not grow with the system font scale.
     */
    public static void clock(Ctx ctx, RemoteViews views, int viewId, float sizeDp) {
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        clockColor(ctx, views, viewId);
    }

    /**
     * Role 3 (gold) for the seal theme, role 0 (ink) otherwise; see pick.
     */
    public static void clockColor(Ctx ctx, RemoteViews views, int viewId) {
        txt(views, viewId, ctx.c, ctx.t.isSeal() ? 3 : 0);
    }

    /**
     * Measures a worst-case "88:88:88" at the given size, so layout room stays stable as the time
     * changes.
     */
    public static float clockWidthPx(Ctx ctx, float sizeDp) {
        return ctx.m.width("88:88:88", ctx.dp(sizeDp), 1);
    }

    /**
     * Local-time day key such as "2024-03-05". It is built with Locale.ROOT so digits are always
     * ASCII, and it is used to look up a day's quote.
     */
    public static String dayKey(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return String.format(Locale.ROOT, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Extra right padding in dp kept free for the ink dot: 7 for the bars and WIDE_L, 9 for the
     * larger minis, 0 wherever the dot is not drawn.
     */
    public static float dotKeepDp(Ctx ctx) {
        if (!inkDotShown(ctx)) {
            return 0f;
        }
        switch (ctx.sub) {
            case BAR_L:
            case BAR_M:
            case BAR_S:
            case WIDE_L:
                return 7f;
            case MINI_L:
            case MINI_M:
                return 9f;
            default:
                return 0f;
        }
    }

    /**
     * Loads the jieqi table into GanzhiCalc once; every render path calls this first and quietly
     * skips drawing when it returns false.
     */
    public static boolean ensureLoaded(Context context) {
        if (GanzhiCalc.isLoaded()) {
            return true;
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.jieqi_table)) {
            GanzhiCalc.load(in);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "load jieqi_table failed", e);
            return false;
        }
    }

    /**
     * Parses the stored feed JSON, reusing the parsed object while the JSON string is unchanged.
     * An empty value, or JSON that fails to parse, clears the cache and returns null, and quoteFor
     * then falls back to the built-in quotes.
     */
    public static synchronized WidgetQuote.Feed feedOf(Context context) {
        String json = WidgetPalette.prefs(context).getString(KEY_FEED_JSON, "");
        if (json == null || json.isEmpty()) {
            cachedFeed = null;
            cachedFeedJson = null;
            return null;
        }
        if (cachedFeed != null && json.equals(cachedFeedJson)) {
            return cachedFeed;
        }
        try {
            cachedFeed = WidgetQuote.parseFeed(json);
            cachedFeedJson = json;
        } catch (RuntimeException e) {
            Log.w(TAG, "feed parse failed", e);
            cachedFeed = null;
            cachedFeedJson = null;
        }
        return cachedFeed;
    }

    /**
     * Shows the chosen text option in a view, or hides the view when nothing fits. Null and empty
     * entries are dropped first, so callers can pass optional options as null. WidgetFit.choose
     * returns an index into the remaining options, or a negative value when none fits. The chosen
     * text is returned.
     */
    public static String fit(Ctx ctx, RemoteViews views, int viewId, float maxPx, float sizePx, int role,
            String... ladder) {
        List<String> kept = new ArrayList<>();
        for (String s : ladder) {
            if (s != null && !s.isEmpty()) {
                kept.add(s);
            }
        }
        String[] options = kept.toArray(new String[0]);
        int choice = WidgetFit.choose(maxPx, sizePx, 0, ctx.m, options);
        if (choice < 0) {
            views.setViewVisibility(viewId, View.GONE);
            return null;
        }
        views.setViewVisibility(viewId, View.VISIBLE);
        views.setTextViewText(viewId, options[choice]);
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, sizePx);
        txt(views, viewId, ctx.c, role);
        return options[choice];
    }

    /**
     * Decides whether the five-element strip fits. Most cases need the strip's top to be at least
     * 21.5dp (21 for WIDE_S) from fiveTop. SQUARE_L and SQUARE_M instead need 49dp on each side of
     * the clock.
     */
    public static boolean fiveDotsShown(Ctx ctx) {
        if (!ctx.t.isWuxing() || ringDp(ctx) > 0) {
            return false;
        }
        // fontScale is capped at Ctx.FONT_SCALE_MAX of 1.0, so extra is always 0 while that cap
        // stays at 1.0.
        float extra = Math.max(0f, ctx.fontScale - 1f);
        switch (ctx.sub) {
            case BAR_L:
                return fiveTop(ctx, 39f, 1.8f, extra * 11f) >= 21.5f;
            case BAR_M:
                return fiveTop(ctx, 35.6f, 1.5f, extra * 11f) >= 21.5f;
            case BAR_S:
                return fiveTop(ctx, 33.3f, 1.3f, extra * 10f) >= 21.5f;
            case SQUARE_L:
            case SQUARE_M:
                return (ctx.dp(ctx.w) - clockWidthPx(ctx, ctx.sub == WidgetTier.Sub.SQUARE_L ? 22f : 20f)) / 2f
                        >= ctx.dp(49f);
            case MINI_L:
                return fiveTop(ctx, 46.4f, 0.5f, extra * 20f) >= 21.5f;
            case MINI_M:
                return fiveTop(ctx, 40f, 0.3f, extra * 18f) >= 21.5f;
            case WIDE_S:
                return fiveTop(ctx, 73.4f, 2f, extra * 10f) >= 21f;
            default:
                return false;
        }
    }

    /**
     * Top offset in dp of content centered vertically, moved by offsetDp. Example: h 106, content
     * 46.4, offset 0.5 and no extra gives (106 − 46.4) / 2 + 0.5 = 30.3, which passes the 21.5
     * test.
     */
    public static float fiveTop(Ctx ctx, float contentDp, float offsetDp, float extraDp) {
        return (ctx.h - contentDp - extraDp * 1.35f) / 2f + offsetDp;
    }

    /**
     * Local hour 0 to 23 used when resolving the theme, so time-of-day themes follow the device
     * clock.
     */
    public static int hourOf(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The ink dot shows only under the ink theme, never on the smallest mini, bar or square. On
     * larger squares it needs 18dp on each side of the clock.
     */
    public static boolean inkDotShown(Ctx ctx) {
        WidgetTier.Sub sub = ctx.sub;
        if (!ctx.t.isInk() || sub == WidgetTier.Sub.MINI_S || sub == WidgetTier.Sub.BAR_XS
                || sub == WidgetTier.Sub.SQUARE_S) {
            return false;
        }
        if (sub.tier == WidgetTier.Tier.SQUARE) {
            return (ctx.dp(ctx.w) - clockWidthPx(ctx, sub == WidgetTier.Sub.SQUARE_L ? 22f : 20f)) / 2f
                    >= ctx.dp(18f);
        }
        return true;
    }

    /**
     * Joins two parts with the locale separator and skips empty parts; e.g. ("Mon", "") gives
     * "Mon", and (null, null) gives "".
     */
    public static String join(Ctx ctx, String first, String second) {
        if (first != null && !first.isEmpty()) {
            if (second != null && !second.isEmpty()) {
                return first + ctx.sep + second;
            }
            return first;
        }
        return second == null ? "" : second;
    }

    /**
     * Runs on a worker thread and downloads the feed with 8-second timeouts. Only a 200 response
     * is read. The finally chain disconnects, always redraws the widgets and then calls
     * pending.finish, even if updateAll throws, so the broadcast held open by goAsync is released.
     */
    private static void fetchFeed(String url, Context context, SharedPreferences prefs,
            BroadcastReceiver.PendingResult pending) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() == 200) {
                try (InputStream in = conn.getInputStream()) {
                    // saveFeed writes the timestamp itself on success. For an invalid feed the
                    // timestamp is stamped here, so the same bad content is not fetched again
                    // until the TTL passes. A non-200 reply stamps nothing, so the next refresh
                    // tries again.
                    if (!saveFeed(context, WidgetQuote.readAll(in), null)) {
                        prefs.edit().putLong(KEY_FEED_TS, System.currentTimeMillis()).apply();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "feed fetch failed: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
            try {
                updateAll(context);
            } finally {
                pending.finish();
            }
        }
    }

    /**
     * Maps the first configured locale to "tw" for Chinese with the Hant script or a TW, HK or MO
     * region, to "en" for English, and to "zh" for everything else, including other languages.
     */
    public static String langOf(Resources res) {
        Locale l = res.getConfiguration().getLocales().get(0);
        String lang = l.getLanguage();
        if ("zh".equals(lang)) {
            String script = l.getScript(), country = l.getCountry();
            if ("Hant".equals(script) || "TW".equals(country) || "HK".equals(country)
                    || "MO".equals(country)) return "tw";
            return "zh";
        }
        if ("en".equals(lang)) return "en";
        return "zh";
    }

    /**
     * Missing options yield two null slots, which makes buildLegacy fall back to the preview size;
     * missing keys read as 0.
     */
    private static float[][] legacySlots(Bundle options) {
        if (options == null) {
            return new float[][]{null, null};
        }
        return WidgetTier.legacySizes(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0));
    }

    /**
     * Tints the logo image with the seal color, as a light/night pair on API 31+ when following
     * the system.
     */
    public static void logoColor(Ctx ctx, RemoteViews views, int viewId) {
        WidgetPalette.Colors c = ctx.c;
        if (c.followSystem && Build.VERSION.SDK_INT >= 31) {
            views.setColorInt(viewId, "setColorFilter", c.light().seal, ctx.c.night().seal);
            return;
        }
        views.setInt(viewId, "setColorFilter", c.seal);
    }

    /**
     * Returns {month text, day text} for the lunar date, or null when the lookup fails or an index
     * falls outside the resource arrays. A leap month gets the leap prefix, e.g. ymd {…, 4, 15, 1}
     * gives leap prefix + months[3] and days[14].
     */
    public static String[] lunarParts(Resources res, long now) {
        int[] ymd = lunarYmd(now);
        if (ymd == null) return null;
        String[] months = res.getStringArray(R.array.widget_lunar_months);
        String[] days = res.getStringArray(R.array.widget_lunar_days);
        // Guards the array indexing below; a month or day from the calendar outside 1..length
        // would otherwise throw.
        if (ymd[1] < 1 || ymd[1] > months.length || ymd[2] < 1 || ymd[2] > days.length) return null;
        return new String[]{
                (ymd[3] == 1 ? res.getString(R.string.widget_lunar_leap) : "") + months[ymd[1] - 1],
                days[ymd[2] - 1],
        };
    }

    /**
     * Empty string when no lunar date is available, so callers can test isEmpty instead of null.
     */
    public static String lunarText(Resources res, long now) {
        String[] parts = lunarParts(res, now);
        return parts == null ? "" : res.getString(R.string.widget_lunar_fmt, parts[0], parts[1]);
    }

    /**
     * 0 signals no lunar date; buildWideCard checks year <= 0 before showing a year.
     */
    public static int lunarYear(long now) {
        int[] ymd = lunarYmd(now);
        return ymd == null ? 0 : ymd[0];
    }

    /**
     * Returns {lunar year, month 1-based, day, leap flag 1 or 0}, or null. AD dates are looked up
     * first in WidgetLunar; dates it cannot answer fall back to ICU ChineseCalendar in the default
     * time zone.
     */
    public static int[] lunarYmd(long now) {
        Calendar g = new GregorianCalendar();
        g.setTimeInMillis(now);
        int sy = g.get(Calendar.YEAR), sm = g.get(Calendar.MONTH) + 1;
        if (g.get(Calendar.ERA) == GregorianCalendar.AD) {
            int[] lunar = WidgetLunar.of(sy, sm, g.get(Calendar.DAY_OF_MONTH));
            if (lunar != null) return lunar;
        }
        // The ICU path computes the year through WidgetFit.lunarYear from the Gregorian year, the
        // month and the lunar month, instead of reading ICU's own year field.
        try {
            android.icu.util.Calendar icu = new ChineseCalendar();
            icu.setTimeZone(android.icu.util.TimeZone.getDefault());
            icu.setTimeInMillis(now);
            int lunarMonth = icu.get(android.icu.util.Calendar.MONTH) + 1;
            boolean leap = icu.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
            return new int[]{WidgetFit.lunarYear(sy, sm, lunarMonth), lunarMonth,
                    icu.get(android.icu.util.Calendar.DAY_OF_MONTH), leap ? 1 : 0};
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, "lunar failed", e);
            return null;
        }
    }

    /**
     * Starts a background feed fetch when a base URL is set and the last attempt is older than the
     * feed's ttl, in seconds. It returns true only when the fetch was started; that fetch then
     * redraws the widgets, so the caller must not draw as well.
     */
    private boolean maybeFetchFeedAsync(Context context) {
        SharedPreferences prefs = WidgetPalette.prefs(context);
        String base = prefs.getString(KEY_FEED_BASE, "");
        if (base == null || base.isEmpty()) {
            return false;
        }
        long lastFetch = prefs.getLong(KEY_FEED_TS, 0L);
        WidgetQuote.Feed feed = feedOf(context);
        long ttl;
        // A missing feed or a non-positive ttl falls back to 21600 seconds, i.e. at most one fetch
        // every six hours.
        if (feed == null || (ttl = feed.ttl) <= 0L) {
            ttl = 21600L;
        }
        if (System.currentTimeMillis() - lastFetch <= ttl * 1000L) {
            return false;
        }
        // goAsync keeps the broadcast alive past onReceive; it must be called from within
        // onReceive, and fetchFeed must always call finish on the result.
        BroadcastReceiver.PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        String url = base + "/widget/feed?days=7&tz=" + URLEncoder.encode(TimeZone.getDefault().getID());
        // The application context is handed to the thread so it does not hold the receiver's
        // short-lived context.
        new Thread(() -> fetchFeed(url, app, prefs, pending), "gj-widget-feed").start();
        return true;
    }

    /**
     * Handles a widget pinned from inside the app: it copies the app's current settings to the new
     * widget before drawing it, so the first frame already shows them, then tells the plugin the
     * widget's id and tier.
     */
    private void onPinned(Context context, Intent intent) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        WidgetPalette.initWidgetFromApp(context, id);
        updateOne(context, id);
        GjWidgetPlugin.notifyPinned(id, tierKeyOf(context, id));
    }

    /**
     * A plain tap opens the paipan route; the request code is the widget id, so each widget keeps
     * its own intent.
     */
    private static PendingIntent openIntent(Context context, int appWidgetId) {
        return routeIntent(context, appWidgetId, ROUTE_PAIPAN);
    }

    /**
     * Color roles used by txt: 1 inkSoft, 2 seal, 3 gold; 0 and any other value give ink.
     */
    private static int pick(WidgetPalette.Colors colors, int role) {
        switch (role) {
            case 1:
                return colors.inkSoft;
            case 2:
                return colors.seal;
            case 3:
                return colors.gold;
            default:
                return colors.ink;
        }
    }

    public static WidgetTier.Tier pickTier(float widthDp, float heightDp) {
        return WidgetTier.pickTier(widthDp, heightDp);
    }

    /**
     * Default preview size in dp per tier; minis and bars are 106 tall, squares and wides 225, and
     * the large tier 406 × 463.
     */
    public static float[] previewSize(WidgetTier.Sub sub) {
        switch (sub.tier) {
            case MINI:
                return new float[]{200f, 106f};
            case BAR:
                return new float[]{406f, 106f};
            case SQUARE:
                return new float[]{200f, 225f};
            case WIDE:
                return new float[]{406f, 225f};
            default:
                return new float[]{406f, 463f};
        }
    }

    /**
     * Maps a tier key to its provider class; an unknown key goes through WidgetTier.tierOf and
     * otherwise ends in this class.
     */
    public static Class<?> providerOf(String tierKey) {
        switch (WidgetTier.tierOf(tierKey)) {
            case MINI:
                return GanzhiWidgetMini.class;
            case BAR:
                return GanzhiWidgetBar.class;
            case SQUARE:
                return GanzhiWidgetSquare.class;
            case LARGE:
                return GanzhiWidgetLarge.class;
            default:
                return GanzhiWidget.class;
        }
    }

    /**
     * Picks today's quote within maxLen characters, trying the downloaded feed first and the
     * built-in feed second. Both lookups get today's and yesterday's day keys and the element
     * character of each day's stem, computed from the local date's Julian day number; yesterday's
     * stem uses jdn − 1. Returns null when maxLen is not positive or neither feed has a match.
     */
    public static String quoteFor(Ctx ctx, int maxLen) {
        if (maxLen <= 0) {
            return null;
        }
        String today = dayKey(ctx.now);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ctx.now);
        long jdn = GanzhiCalc.jdn(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        String todayElement = String.valueOf(WX_CHARS.charAt(GanzhiCalc.stemElement(GanzhiCalc.dayStemOfJdn(jdn))));
        String yesterday = dayKey(ctx.now - WidgetTst.DAY_MS);
        String yesterdayElement = String.valueOf(
                WX_CHARS.charAt(GanzhiCalc.stemElement(GanzhiCalc.dayStemOfJdn(jdn - 1L))));
        String text = WidgetQuote.todayText(feedOf(ctx.ctx), today, todayElement, yesterday, yesterdayElement,
                maxLen, ctx.lang);
        if (text != null) {
            return text;
        }
        return WidgetQuote.todayText(builtinOf(ctx.ctx), today, todayElement, yesterday, yesterdayElement, maxLen,
                ctx.lang);
    }

    /**
     * Request code 1 and an explicit action keep this PendingIntent stable, so each scheduleNext
     * replaces the pending alarm and cancelAlarm finds it.
     */
    private static PendingIntent refreshIntent(Context context) {
        return PendingIntent.getBroadcast(context, 1,
                new Intent(context, GanzhiWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Draws every widget of one provider and returns how many ids it has, including ones whose
     * update failed, which keeps the refresh alarm alive.
     */
    private static int render(Context context, AppWidgetManager manager, ComponentName provider,
            GanzhiCalc.Result result, long now, WidgetTier.Tier tier) {
        int[] ids = manager.getAppWidgetIds(provider);
        if (ids == null) {
            return 0;
        }
        for (int id : ids) {
            // A failure on one widget is logged and skipped so the remaining widgets still update.
            try {
                manager.updateAppWidget(id, buildForWidget(context, manager, id, result, now, tier));
            } catch (RuntimeException e) {
                Log.w(TAG, "updateAppWidget " + id + " failed", e);
            }
        }
        return ids.length;
    }

    /**
     * Ring size in dp under the wuxing theme, 0 meaning no ring. LARGE_L draws the 96dp dial only
     * when at least 300 wide and RING_DIAL_MIN_H tall; narrower LARGE_L falls back to 36.
     */
    public static int ringDp(Ctx ctx) {
        if (!ctx.t.isWuxing()) {
            return 0;
        }
        switch (ctx.sub) {
            case LARGE_L:
                if (ctx.w < 300f) {
                    return 36;
                }
                return ctx.h >= RING_DIAL_MIN_H ? 96 : 0;
            case LARGE_S:
                return 36;
            case WIDE_L:
                return 44;
            case WIDE_M:
                return 20;
            case SQUARE_L:
                // SQUARE_L gets a 22dp ring only with at least 34dp free on each side of the 22dp
                // clock.
                return (ctx.dp(ctx.w) - clockWidthPx(ctx, 22f)) / 2f >= ctx.dp(34f) ? 22 : 0;
            default:
                return 0;
        }
    }

    /**
     * True for the layouts whose ring lives in the second box: WIDE_M, LARGE_S, and LARGE_L
     * narrower than 300dp.
     */
    public static boolean ringSecondBox(Ctx ctx) {
        WidgetTier.Sub sub = ctx.sub;
        return sub == WidgetTier.Sub.WIDE_M || sub == WidgetTier.Sub.LARGE_S
                || sub == WidgetTier.Sub.LARGE_L && ctx.w < 300f;
    }

    /**
     * Activity intent carrying the route and the widget id. PendingIntents with the same intent
     * and request code are merged and FLAG_UPDATE_CURRENT overwrites their extras, so each widget
     * and each route needs its own request code.
     */
    public static PendingIntent routeIntent(Context context, int appWidgetId, String route) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_ROUTE);
        intent.putExtra(EXTRA_ROUTE, route);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The instant route keeps the low 30 bits of the id and sets bit 30; e.g. widget 5 gets
        // 0x40000005, while its paipan intent uses 5, so the two never collide for ids below 2^30.
        return PendingIntent.getActivity(context,
                ROUTE_INSTANT.equals(route) ? (appWidgetId & 0x3FFFFFFF) | 0x40000000 : appWidgetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stores a valid feed with the current time and its version, and the base URL when one is
     * given. It returns false without writing anything for an invalid feed. The static cache is
     * cleared afterwards, so the next feedOf parses the new JSON.
     */
    public static boolean saveFeed(Context context, String json, String base) {
        if (!WidgetQuote.validFeed(json)) {
            return false;
        }
        long ver = 0L;
        // A version that cannot be parsed is stored as 0 instead of rejecting a feed that already
        // passed validFeed.
        try {
            ver = WidgetQuote.parseFeed(json).ver;
        } catch (RuntimeException ignored) {
        }
        SharedPreferences.Editor editor = WidgetPalette.prefs(context).edit()
                .putString(KEY_FEED_JSON, json)
                .putLong(KEY_FEED_TS, System.currentTimeMillis())
                .putLong(KEY_FEED_VER, ver);
        if (base != null && !base.isEmpty()) {
            editor.putString(KEY_FEED_BASE, base);
        }
        editor.apply();
        synchronized (GanzhiWidget.class) {
            cachedFeed = null;
            cachedFeedJson = null;
        }
        return true;
    }

    /**
     * Arms one alarm at the earliest moment the widget text can change: the next shichen boundary
     * (or one hour ahead if that has passed), the next 05:00, 11:00, 17:00 or 20:00, local
     * midnight, the next jie and the next flip time. Example: at 16:30 with the shichen ending at
     * 17:00, the alarm fires at 17:00 plus 1.5 seconds.
     */
    private static void scheduleNext(Context context, GanzhiCalc.Result result) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        long at = result.nextShichenMs <= now
                ? now + 60L * 60L * 1000L
                : result.nextShichenMs;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Calendar evening = (Calendar) cal.clone();
        // Hours already past today move to tomorrow, so each candidate is strictly in the future.
        for (int h : new int[]{5, 11, 17, 20}) {
            Calendar c = (Calendar) cal.clone();
            c.set(Calendar.HOUR_OF_DAY, h);
            if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
            at = Math.min(at, c.getTimeInMillis());
        }
        evening.set(Calendar.HOUR_OF_DAY, 20);
        if (evening.getTimeInMillis() <= now) evening.add(Calendar.DAY_OF_MONTH, 1);
        at = Math.min(at, evening.getTimeInMillis());
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        at = Math.min(at, midnight.getTimeInMillis());
        if (result.nextJie != null && result.nextJie.utcMillis > now) {
            at = Math.min(at, result.nextJie.utcMillis);
        }
        if (result.nextFlipMs > now) {
            at = Math.min(at, result.nextFlipMs);
        }
        // The 1.5-second delay lands the refresh just after the boundary so the new values are
        // computed; an earlier candidate falls back to one minute ahead.
        long triggerAt = (at <= now ? now + 60L * 1000L : at) + 1500L;
        try {
            // An RTC alarm does not wake a sleeping device; the refresh fires at the next wake-up
            // instead.
            am.set(AlarmManager.RTC, triggerAt, refreshIntent(context));
        } catch (RuntimeException e) {
            Log.w(TAG, "alarm set failed", e);
        }
    }

    /**
     * Outside the square tier the frame always fits. In squares it needs each quarter of the inner
     * width to exceed one pillar character by at least 5dp, and the small square also needs its
     * footer row.
     */
    public static boolean sealFrameFits(Ctx ctx) {
        WidgetTier.Sub sub = ctx.sub;
        if (sub.tier != WidgetTier.Tier.SQUARE) {
            return true;
        }
        boolean small = sub == WidgetTier.Sub.SQUARE_S;
        if (small && !squareFootRow(ctx)) {
            return false;
        }
        float pillarDp = sub == WidgetTier.Sub.SQUARE_L ? 24f : small ? 18f : 22f;
        return ctx.dp((ctx.w - (small ? 16f : 20f)) / 4f) - ctx.m.width("\u4e19", ctx.dp(pillarDp), 2)
                >= ctx.dp(5f);
    }

    /**
     * The seal logo shows on LARGE_S always, and on larger squares only with 32dp free on each
     * side of the clock.
     */
    public static boolean sealLogoShown(Ctx ctx) {
        WidgetTier.Sub sub = ctx.sub;
        if (sub == WidgetTier.Sub.LARGE_S) {
            return true;
        }
        if (sub != WidgetTier.Sub.SQUARE_L && sub != WidgetTier.Sub.SQUARE_M) {
            return false;
        }
        return (ctx.dp(ctx.w) - clockWidthPx(ctx, sub == WidgetTier.Sub.SQUARE_L ? 22f : 20f)) / 2f
                >= ctx.dp(32f);
    }

    /**
     * Writes one pillar character in its element color, as a light/night pair on API 31+ when
     * following the system, else in the current palette.
     */
    public static void setChar(RemoteViews views, int viewId, char ch, WidgetPalette.Colors colors, int element,
            float sizeDp) {
        views.setTextViewText(viewId, String.valueOf(ch));
        views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        if (colors.followSystem && Build.VERSION.SDK_INT >= 31) {
            views.setColorInt(viewId, "setTextColor", colors.light().wx(element), colors.night().wx(element));
            return;
        }
        views.setTextColor(viewId, colors.wx(element));
    }

    /**
     * Expects ids to hold four views and the widget_lbl_short array to have at least four entries.
     */
    public static void setLabels(Ctx ctx, RemoteViews views, int[] ids, float sizePx) {
        String[] labels = ctx.res.getStringArray(R.array.widget_lbl_short);
        for (int k = 0; k < 4; k++) {
            views.setTextViewText(ids[k], labels[k]);
            views.setTextViewTextSize(ids[k], TypedValue.COMPLEX_UNIT_PX, sizePx);
            txt(views, ids[k], ctx.c, 1);
        }
    }

    /**
     * Fills four pillars into the interleaved ids, coloring stems and branches by their own
     * elements. Stem indexes must be 0–9 and branch indexes 0–11 to index the character strings.
     */
    public static void setPillars(Ctx ctx, RemoteViews views, int[] ids, float sizeDp) {
        GanzhiCalc.Result r = ctx.r;
        int[] stems = {r.yearStem, r.monthStem, r.dayStem, r.hourStem};
        int[] branches = {r.yearBranch, r.monthBranch, r.dayBranch, r.hourBranch};
        for (int k = 0; k < 4; k++) {
            int slot = k * 2;
            setChar(views, ids[slot], "\u7532\u4e59\u4e19\u4e01\u620a\u5df1\u5e9a\u8f9b\u58ec\u7678".charAt(stems[k]),
                    ctx.c, GanzhiCalc.stemElement(stems[k]), sizeDp);
            setChar(views, ids[slot + 1],
                    "\u5b50\u4e11\u5bc5\u536f\u8fb0\u5df3\u5348\u672a\u7533\u9149\u620c\u4ea5".charAt(branches[k]),
                    ctx.c, GanzhiCalc.branchElement(branches[k]), sizeDp);
        }
    }

    /**
     * Reads the exact sizes the launcher lays out on API 31+; a malformed bundle yields null so
     * callers take the legacy path.
     */
    private static List<SizeF> sizesOf(Bundle options) {
        if (options != null && Build.VERSION.SDK_INT >= 31) {
            try {
                return options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Lists the width/height pairs in dp that a widget is currently shown at, from the same
     * sources buildForWidget uses; any failure yields an empty list.
     */
    public static List<float[]> slotsOf(Context context, int appWidgetId) {
        List<float[]> slots = new ArrayList<>();
        try {
            Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
            List<SizeF> sizes = sizesOf(options);
            if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
                for (SizeF size : sizes) {
                    slots.add(new float[]{size.getWidth(), size.getHeight()});
                }
            } else {
                for (float[] slot : legacySlots(options)) {
                    if (slot != null) {
                        slots.add(slot);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return slots;
    }

    /**
     * SQUARE_S shows the footer row from 131dp tall and SQUARE_M from 169dp; every other sub,
     * including SQUARE_L, always shows it.
     */
    public static boolean squareFootRow(Ctx ctx) {
        WidgetTier.Sub sub = ctx.sub;
        if (sub == WidgetTier.Sub.SQUARE_S) {
            return ctx.h >= 131f;
        }
        return sub != WidgetTier.Sub.SQUARE_M || ctx.h >= 169f;
    }

    /**
     * Returns the tier key of the widget's provider, or "wide" when the info cannot be read.
     */
    public static String tierKeyOf(Context context, int appWidgetId) {
        try {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
            if (info != null) {
                ComponentName provider = info.provider;
                if (provider != null) {
                    return WidgetTier.key(tierOfProvider(provider.getClassName()));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return "wide";
    }

    /**
     * Matches by class-name suffix; null or any unlisted class counts as the wide tier.
     */
    public static WidgetTier.Tier tierOfProvider(String className) {
        if (className == null) {
            return WidgetTier.Tier.WIDE;
        }
        if (className.endsWith("GanzhiWidgetLarge")) {
            return WidgetTier.Tier.LARGE;
        }
        if (className.endsWith("GanzhiWidgetMini")) {
            return WidgetTier.Tier.MINI;
        }
        if (className.endsWith("GanzhiWidgetBar")) {
            return WidgetTier.Tier.BAR;
        }
        if (className.endsWith("GanzhiWidgetSquare")) {
            return WidgetTier.Tier.SQUARE;
        }
        return WidgetTier.Tier.WIDE;
    }

    /**
     * Makes an image view visible with a fixed color filter and alpha 0–255; applyStyle relies on
     * this to undo the reset that hid it.
     */
    public static void tint(RemoteViews views, int viewId, int color, int alpha) {
        views.setViewVisibility(viewId, View.VISIBLE);
        views.setInt(viewId, "setColorFilter", color);
        views.setInt(viewId, "setImageAlpha", alpha);
    }

    /**
     * Like tint, but on API 31+ with a system-following palette it sets separate light and night
     * colors.
     */
    public static void tintDayNight(Ctx ctx, RemoteViews views, int viewId, int lightColor, int nightColor,
            int color, int alpha) {
        views.setViewVisibility(viewId, View.VISIBLE);
        if (ctx.c.followSystem && Build.VERSION.SDK_INT >= 31) {
            views.setColorInt(viewId, "setColorFilter", lightColor, nightColor);
        } else {
            views.setInt(viewId, "setColorFilter", color);
        }
        views.setInt(viewId, "setImageAlpha", alpha);
    }

    /**
     * On API 31+ with a system-following palette the text color is set as a light/night pair so it
     * changes with the system theme without a redraw; otherwise the current palette color for the
     * role is used.
     */
    public static void txt(RemoteViews views, int viewId, WidgetPalette.Colors colors, int role) {
        if (colors.followSystem && Build.VERSION.SDK_INT >= 31) {
            WidgetPalette.Colors light = colors.light();
            WidgetPalette.Colors night = colors.night();
            views.setColorInt(viewId, "setTextColor", pick(light, role), pick(night, role));
            return;
        }
        views.setTextColor(viewId, pick(colors, role));
    }

    /**
     * Redraws every placed widget of every provider from one computed result. Per-widget defaults
     * are ensured for all ids first. The alarm is rearmed only when at least one widget exists and
     * is cancelled otherwise, so an empty home screen stops the refresh loop.
     */
    public static void updateAll(Context context) {
        Context app = context.getApplicationContext();
        if (!ensureLoaded(app)) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager == null) return;
        long now = System.currentTimeMillis();
        GanzhiCalc.Result result;
        try {
            result = GanzhiCalc.compute(now, TimeZone.getDefault(),
                    WidgetHemi.deviceSouth(app), WidgetPlace.deviceLng(app));
        } catch (RuntimeException e) {
            Log.w(TAG, "compute failed", e);
            return;
        }
        // Collects the ids of all providers into one array so defaults are applied in a single
        // call; a failure here is logged and drawing still goes ahead.
        try {
            int[][] lists = new int[PROVIDERS.length][];
            int total = 0;
            for (int i = 0; i < PROVIDERS.length; i++) {
                ComponentName cn = new ComponentName(app, PROVIDERS[i]);
                int[] ids = manager.getAppWidgetIds(cn);
                lists[i] = ids == null ? new int[0] : ids;
                total += lists[i].length;
            }
            int[] all = new int[total];
            int k = 0;
            for (int[] part : lists)
                for (int id : part) all[k++] = id;
            WidgetPalette.ensureInstanceDefaults(app, all);
        } catch (RuntimeException e) { Log.w(TAG, "ensureInstanceDefaults failed", e); }
        int rendered = 0;
        for (Class<?> cls : PROVIDERS) {
            rendered += render(app, manager, new ComponentName(app, cls), result, now,
                    tierOfProvider(cls.getName()));
        }
        if (rendered > 0) scheduleNext(app, result);
        else cancelAlarm(app);
    }

    /**
     * Redraws a single widget, taking its tier from its provider. It does not touch the alarm;
     * updateAll does that.
     */
    public static void updateOne(Context context, int appWidgetId) {
        Context app = context.getApplicationContext();
        if (!ensureLoaded(app)) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager == null) return;
        long now = System.currentTimeMillis();
        try {
            GanzhiCalc.Result result = GanzhiCalc.compute(now, TimeZone.getDefault(),
                    WidgetHemi.deviceSouth(app), WidgetPlace.deviceLng(app));
            manager.updateAppWidget(appWidgetId,
                    buildForWidget(app, manager, appWidgetId, result, now,
                            WidgetTier.tierOf(tierKeyOf(app, appWidgetId))));
        } catch (RuntimeException e) {
            Log.w(TAG, "updateOne " + appWidgetId + " failed", e);
        }
    }

    /**
     * A resize or size-option change redraws every widget; the log line records the sizes the
     * launcher reported.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        if (newOptions != null) {
            Log.d(TAG, "options " + appWidgetId
                    + " minW=" + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                    + " minH=" + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                    + " maxW=" + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                    + " maxH=" + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                    + " sizes=" + sizesOf(newOptions));
        }
        updateAll(context);
    }

    /**
     * Drops the stored settings of each removed widget.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        if (appWidgetIds == null) return;
        for (int id : appWidgetIds) WidgetPalette.removeWidget(context, id);
    }

    /**
     * The last widget of this provider is gone. The five providers share one refresh alarm, so
     * updateAll keeps it while any widget remains and cancels it when none does.
     */
    @Override
    public void onDisabled(Context context) {
        updateAll(context);
    }

    @Override
    public void onEnabled(Context context) {
        updateAll(context);
    }

    /**
     * Handles the app's own pin and refresh actions plus locale, time-zone, date, time,
     * package-replaced and boot broadcasts. Each of these changes the displayed text or drops the
     * pending alarm, so all widgets are redrawn.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and the others.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_PINNED.equals(action)) {
            onPinned(context, intent);
        } else if (ACTION_REFRESH.equals(action)) {
            // When a fetch is started, fetchFeed redraws the widgets after it finishes, so drawing
            // here too would be a duplicate.
            if (!maybeFetchFeedAsync(context)) updateAll(context);
        } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            updateAll(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        updateAll(context);
    }

    /**
     * Eight pillar characters in year, month, day and hour order, each colored by its element;
     * spaced puts one space between pillars, giving 11 characters in total.
     */
    public static SpannableStringBuilder bazi8(Ctx ctx, boolean spaced) {
        GanzhiCalc.Result r = ctx.r;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int[] stems = {r.yearStem, r.monthStem, r.dayStem, r.hourStem};
        int[] branches = {r.yearBranch, r.monthBranch, r.dayBranch, r.hourBranch};
        for (int k = 0; k < 4; k++) {
            if (k > 0 && spaced) {
                builder.append(' ');
            }
            appendChar(builder, "\u7532\u4e59\u4e19\u4e01\u620a\u5df1\u5e9a\u8f9b\u58ec\u7678".charAt(stems[k]),
                    ctx.c.wx(GanzhiCalc.stemElement(stems[k])));
            appendChar(builder,
                    "\u5b50\u4e11\u5bc5\u536f\u8fb0\u5df3\u5348\u672a\u7533\u9149\u620c\u4ea5".charAt(branches[k]),
                    ctx.c.wx(GanzhiCalc.branchElement(branches[k])));
        }
        return builder;
    }

    /**
     * Per-build state for one widget size: inputs, resource access, the measurer, text ladders
     * prepared once in the constructor, and two flags (quoteShown, cardBtnShown) that the build*
     * methods set for applyStyle and build to read afterwards.
     */
    public static final class Ctx {
        /**
         * Ceiling on the font scale applied to widget text; with 1.0 a larger system font never
         * enlarges widget text.
         */
        static final float FONT_SCALE_MAX = 1.0f;
        boolean cardBtnShown;
        /**
         * Ladders of each text in shrinking variants, L0 the richest and L2 the shortest, all
         * rendered for ctx.now in the first configured locale.
         */
        String dateL0, dateL1, dateL2;
        String jqL0, jqL1;
        /**
         * True when the long date format already contains the weekday, so dateWk and the wide
         * layouts do not add it again.
         */
        boolean l0HasWk;
        String lunL0, lunL1, lunL2;
        /**
         * Set by the build* methods when a quote was placed; applyStyle reads it to place dividers
         * and gaps.
         */
        boolean quoteShown;
        String scL0, scL1;
        /**
         * The locale separator padded with one space on each side, used by join.
         */
        String sep;
        String wkL0, wkL2;
        final Context ctx;
        final Resources res;
        final GanzhiCalc.Result r;
        final long now;
        final WidgetTier.Sub sub;
        final float w;
        final float h;
        final WidgetPalette.Theme t;
        final WidgetPalette.Colors c;
        final int id;
        final String lang;
        final float density;
        /**
         * sysFontScale is the system scale, with a non-positive value treated as 1; fontScale is
         * that value capped at FONT_SCALE_MAX.
         */
        final float sysFontScale;
        final float fontScale;
        final WidgetFit.Measurer m;

        public Ctx(Context ctx, GanzhiCalc.Result r, long now, WidgetTier.Sub sub,
                   float w, float h, WidgetPalette.Theme t, int id) {
            this.ctx = ctx;
            this.res = ctx.getResources();
            this.r = r;
            this.now = now;
            this.sub = sub;
            this.w = w;
            this.h = h;
            this.t = t;
            this.c = t.c;
            this.id = id;
            this.lang = GanzhiWidget.langOf(res);
            this.density = res.getDisplayMetrics().density;
            this.sysFontScale = res.getConfiguration().fontScale <= 0f ? 1f : res.getConfiguration().fontScale;
            this.fontScale = Math.min(sysFontScale, FONT_SCALE_MAX);
            this.m = WidgetFit.android();
            // Strings are prepared last because they need res, lang, r and now set above.
            prepareStrings();
        }

        /**
         * Formats a date with a resource pattern in the default time zone; a bad pattern gives an
         * empty string, which the fit ladders then skip.
         */
        private static String fmt(String pattern, Locale locale, Date date) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
                sdf.setTimeZone(TimeZone.getDefault());
                return sdf.format(date);
            } catch (RuntimeException e) {
                return "";
            }
        }

        /**
         * Fills every text ladder once per build from resource formats, so the build* methods only
         * choose among ready strings.
         */
        private void prepareStrings() {
            Locale locale = res.getConfiguration().getLocales().get(0);
            Date date = new Date(now);
            dateL0 = fmt(s(R.string.widget_date_l0), locale, date);
            dateL1 = fmt(s(R.string.widget_date_l1), locale, date);
            dateL2 = fmt(s(R.string.widget_date_l2), locale, date);
            l0HasWk = res.getBoolean(R.bool.widget_date_l0_has_wk);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            // Monday-based weekday index
            int weekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // For example, Sunday (DAY_OF_WEEK 1) maps to (1 + 5) % 7 = 6 and Monday (2) to 0,
            // which is how the weekday name arrays are indexed.
            String[] wkNames = res.getStringArray(R.array.widget_wk_names);
            String[] wkShort = res.getStringArray(R.array.widget_wk_short);
            wkL0 = s(R.string.widget_wk_l0, wkNames[weekday]);
            wkL2 = s(R.string.widget_wk_l2, wkShort[weekday]);

            String[] lun = GanzhiWidget.lunarParts(res, now);
            if (lun == null) {
                lunL0 = lunL1 = lunL2 = "";
            } else {
                lunL0 = s(R.string.widget_lunar_fmt, lun[0], lun[1]);
                lunL1 = s(R.string.widget_lunar_l1, lun[0], lun[1]);
                lunL2 = s(R.string.widget_lunar_l2, lun[0], lun[1]);
            }
            // Wrapping the separator in spaces here keeps join from adding its own spacing.
            sep = " " + s(R.string.widget_sep) + " ";

            // English shows the branch pinyin names in the shichen text; every other language uses
            // the branch name array.
            String[] names = res.getStringArray("en".equals(lang) ? R.array.widget_branch_pinyin
                    : R.array.widget_branch_names);
            // Shichen range shown as start hour ":00" to end hour ":59", e.g. hours 23 and 0 give
            // "23:00" and "00:59".
            String start = String.format(Locale.ROOT, "%02d:00", r.shichenStartHour);
            String end = String.format(Locale.ROOT, "%02d:59", r.shichenEndHour);
            scL0 = s(R.string.widget_shichen_fmt, names[r.hourBranch], start, end);
            scL1 = s(R.string.widget_shichen_short, names[r.hourBranch]);

            if (r.nextJie != null) {
                String[] jq = res.getStringArray(R.array.widget_jie_names);
                String name = jq[r.nextJie.index];
                int d = r.daysToNextJie;
                // Zero or negative days to the next jie means it falls today, so both ladder steps
                // use the same "today" text.
                if (d <= 0) {
                    jqL0 = jqL1 = s(R.string.widget_jie_today, name);
                } else {
                    jqL0 = s(R.string.widget_next_jie_fmt, name, d);
                    jqL1 = s(R.string.widget_next_jie_short, name, r.daysToNextJie);
                }
            } else {
                jqL0 = jqL1 = "";
            }
        }

        /**
         * Three date strings with the weekday folded in, richest first; the first one skips adding
         * a weekday when the long format already has it.
         */
        public String[] dateWk() {
            return new String[]{
                    l0HasWk ? dateL0 : dwk(dateL0, wkL0, true),
                    dwk(dateL1, wkL0, true),
                    dwk(dateL2, wkL2, false),
            };
        }

        /**
         * For a dimension declared in sp, this undoes the system font scale and applies the capped
         * one. Example: 10sp at density 2 and system scale 1.3 reads as 26px, then 26 / 1.3 × 1.0
         * = 20px.
         */
        public float dimen(int resId) { return res.getDimension(resId) / sysFontScale * fontScale; }

        public float dp(float value) { return value * density; }

        /**
         * English is passed as weekFirst to WidgetFit.dateWk; comma is true for the two longer
         * date forms in dateWk.
         */
        public String dwk(String date, String week, boolean comma) {
            return WidgetFit.dateWk(date, week, "en".equals(lang), comma);
        }

        public String[] lunar() {
            return WidgetFit.lunarLadder(lunL0, lunL1, lunL2);
        }

        public String s(int resId) { return res.getString(resId); }

        /**
         * Like dp but also scaled by the capped font scale, so card text follows a smaller system
         * font but never a larger one.
         */
        public float sp(float value) { return value * density * fontScale; }

        public String s(int resId, Object... args) { return res.getString(resId, args); }
    }
}
