/*
 * Lets the user configure one home-screen widget instance, identified by the app-widget id from
 * the launching intent. onCreate first seeds that widget's settings from the app-wide ones,
 * redraws it and sets RESULT_OK, so leaving without saving still reports the widget as configured.
 * It then colours the page with the app palette, pre-selects the radio groups from the widget's
 * own keys (palette_, appearance_, style_ and quote_ plus the id), and wires a refresh runnable
 * that locks the appearance and quote controls depending on the chosen style. Save maps the
 * checked radio ids back to string keys, stores them through WidgetPalette.saveWidget and redraws
 * the widget; onStop closes the page once it is left.
 */
package com.fentador.guanji;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * 每个小组件的配置页：调色、外观 auto/light/dark、气质与金句开关。
 * 打开时先按 app 设置初始化并 RESULT_OK；保存则写入该小组件自己的 prefs、立即刷新后结束。
 */
public class GanzhiWidgetConfigActivity extends AppCompatActivity {

    /**
     * Id of the widget being configured; it stays INVALID_APPWIDGET_ID when the intent carries
     * none, and then onCreate finishes before touching any prefs.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 默认结果=取消
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            mAppWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id there are no per-widget keys to read or write, so the page closes
        // with the RESULT_CANCELED set above.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // 先记下该小组件是否已有调色设置，再按 app 设置初始化并刷新一次
        SharedPreferences wp = WidgetPalette.prefs(this);
        // Read before initWidgetFromApp runs, since that call may write palette_<id>; the flag
        // later picks the fallback when the palette key is missing.
        boolean hadPalette = wp.contains("palette_" + mAppWidgetId);
        WidgetPalette.initWidgetFromApp(this, mAppWidgetId);
        GanzhiWidget.updateOne(this, mAppWidgetId);
        // The result is already OK with the id before any UI is built, so finishing through
        // cancel, back or onStop still returns success.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
        setContentView(R.layout.activity_widget_config);

        // 配置页按 app 偏好配色（resolve 传 0）
        WidgetPalette.Colors c = WidgetPalette.resolve(this, 0);
        View root = findViewById(R.id.cfg_root);
        root.setBackgroundColor(c.paper);
        // 根视图按系统边距留出内边距
        ViewCompat.setOnApplyWindowInsetsListener(root, new CanonMeasurerAdapter());
        // 系统栏图标随配色深浅
        Window win = getWindow();
        // Both controller calls receive !c.dark, so the icon setting flips with the palette's dark
        // flag; each call builds its own controller, which picks the implementation for the API
        // level.
        new WindowInsetsControllerCompat(win, root).setAppearanceLightStatusBars(!c.dark);
        new WindowInsetsControllerCompat(win, root).setAppearanceLightNavigationBars(!c.dark);
        ((ImageView) findViewById(R.id.cfg_logo)).setColorFilter(c.seal);
        ((TextView) findViewById(R.id.cfg_title)).setTextColor(c.ink);
        ((TextView) findViewById(R.id.cfg_sec_palette)).setTextColor(c.seal);
        ((TextView) findViewById(R.id.cfg_sec_appearance)).setTextColor(c.seal);

        // 三组单选文字/选中点随当前配色换色
        RadioGroup rgPalette = findViewById(R.id.cfg_palette);
        RadioGroup rgAppearance = findViewById(R.id.cfg_appearance);
        RadioGroup rgStyle = findViewById(R.id.cfg_style);

        // 气质 section 的标题与提示同样随配色
        ((TextView) findViewById(R.id.cfg_sec_style)).setTextColor(c.seal);
        ((TextView) findViewById(R.id.cfg_seal_hint)).setTextColor(c.inkSoft);
        ((TextView) findViewById(R.id.cfg_quote_hint)).setTextColor(c.inkSoft);
        Switch swQuote = findViewById(R.id.cfg_quote);
        swQuote.setTextColor(c.ink);
        // The checked entry must stay first because ColorStateList uses the first matching state
        // set; the empty set catches all other states with inkSoft.
        ColorStateList rbTint = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
                new int[] { c.seal, c.inkSoft });
        // 气质缩略预览：每个选项右侧放该气质的预览图
        int[] styleRbIds = { R.id.cfg_st_ink, R.id.cfg_st_wuxing, R.id.cfg_st_sky, R.id.cfg_st_seal, R.id.cfg_st_card };
        // Index si pairs each button with STYLES[si] for its preview, so styleRbIds must follow
        // the order of WidgetPalette.STYLES and STYLES needs at least five entries.
        for (int si = 0; si < styleRbIds.length; si++) {
            ((RadioButton) findViewById(styleRbIds[si]))
                    .setCompoundDrawablesRelative(null, null, stylePreview(c, WidgetPalette.STYLES[si]), null);
        }
        // Every child is cast to RadioButton, so these three groups may only hold radio buttons as
        // direct children.
        for (RadioGroup rg : new RadioGroup[] { rgPalette, rgAppearance, rgStyle }) {
            for (int i = 0; i < rg.getChildCount(); i++) {
                RadioButton rb = (RadioButton) rg.getChildAt(i);
                rb.setTextColor(c.ink);
                rb.setButtonTintList(rbTint);
            }
        }
        // 保存键：印章色圆角底
        Button btnSave = findViewById(R.id.cfg_save);
        GradientDrawable seal = new GradientDrawable();
        seal.setColor(c.seal);
        // A 10dp radius in pixels, e.g. 27.5px at density 2.75.
        seal.setCornerRadius(10 * getResources().getDisplayMetrics().density);
        btnSave.setBackground(seal);
        // 取消键：淡墨色文字
        Button btnCancel = findViewById(R.id.cfg_cancel);
        btnCancel.setTextColor(c.inkSoft);

        // 回填：读该小部件自己的设置；调色此前没有记录时缺省 day
        SharedPreferences prefs = WidgetPalette.prefs(this);
        // A missing key defaults to "" when the widget already had a palette entry, else "day"; ""
        // and unknown keys select cfg_pal_app in paletteRadioId.
        String palette = prefs.getString("palette_" + mAppWidgetId,
                hadPalette ? "" : "day");
        String appearance = prefs.getString("appearance_" + mAppWidgetId,
                "auto");
        // 气质/金句：该小部件未设置时按 app 当前值预选
        String style = prefs.getString("style_" + mAppWidgetId, "");
        // An empty per-widget value falls back to app_style (default ink), and saving then passes
        // the explicit choice for this widget.
        if (style == null || style.isEmpty()) style = prefs.getString("app_style", "ink");
        String quote = prefs.getString("quote_" + mAppWidgetId, "");
        if (quote == null || quote.isEmpty()) quote = prefs.getString("app_quote", "on");
        rgPalette.check(paletteRadioId(palette));
        // Anything other than dark or light, including unknown strings, shows as auto.
        rgAppearance.check("dark".equals(appearance) ? R.id.cfg_ap_dark
                : "light".equals(appearance) ? R.id.cfg_ap_light : R.id.cfg_ap_auto);
        rgStyle.check(styleRadioId(style));
        // 金句：off = 关；其它 = 开
        swQuote.setChecked(!"off".equals(quote));

        // 金句开关只在 wide / large 档显示
        String tierKey = GanzhiWidget.tierKeyOf(this, mAppWidgetId);
        // In other tiers the switch is hidden but its checked state is still passed on save.
        boolean wide = "wide".equals(tierKey) || "large".equals(tierKey);
        swQuote.setVisibility(wide ? View.VISIBLE : View.GONE);
        findViewById(R.id.cfg_quote_hint).setVisibility(wide ? View.VISIBLE : View.GONE);
        // 卡片气质在当前尺寸下是否挤掉金句
        boolean cardHidesQuote = WidgetTier.cardHidesQuote(GanzhiWidget.slotsOf(this, mAppWidgetId), "wide".equals(tierKey));
        View sealHint = findViewById(R.id.cfg_seal_hint);
        final TextView appearanceTitle = findViewById(R.id.cfg_sec_appearance);
        // 切换气质时重算：印章时外观组禁用并淡出、显示提示；卡片挤掉金句时金句开关禁用并淡出
        Runnable refresh = new ConfigRefreshTask(this, rgStyle, rgAppearance, appearanceTitle, sealHint,
                cardHidesQuote, swQuote);
        rgStyle.setOnCheckedChangeListener((g, checkedId) -> refresh.run());
        // The check() calls above ran before the listener was attached, so this first run is what
        // matches the UI to the pre-selected style.
        refresh.run();

        // Cancel only finishes: the RESULT_OK and the settings seeded by initWidgetFromApp stay in
        // place.
        btnCancel.setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> {
            // Ids are read at click time; cfg_pal_app, or no checked button, maps to "", which
            // pre-selection reads back as the app palette.
            WidgetPalette.saveWidget(this, mAppWidgetId, // 写该小部件自己的键
                    paletteOf(rgPalette.getCheckedRadioButtonId()),
                    appearanceOf(rgAppearance.getCheckedRadioButtonId()),
                    styleOf(rgStyle.getCheckedRadioButtonId()),
                    swQuote.isChecked());
            // The widget is redrawn before finishing, and the result is set again with the same
            // id.
            GanzhiWidget.updateOne(this, mAppWidgetId);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId));
            finish();
        });
    }

    /** The system-bar insets become the root view's padding. */
    static WindowInsetsCompat padForSystemBars(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /** The refresh on a style change, see onCreate. */
    static void updateDependentViews(GanzhiWidgetConfigActivity a, RadioGroup rgStyle,
            RadioGroup rgAppearance, TextView appearanceTitle, View sealHint, boolean cardHidesQuote,
            Switch swQuote) {
        boolean sealChecked = rgStyle.getCheckedRadioButtonId() == R.id.cfg_st_seal;
        for (int i = 0; i < rgAppearance.getChildCount(); i++) {
            rgAppearance.getChildAt(i).setEnabled(!sealChecked);
            rgAppearance.getChildAt(i).setAlpha(sealChecked ? 0.4f : 1f);
        }
        appearanceTitle.setAlpha(sealChecked ? 0.4f : 1f);
        sealHint.setVisibility(sealChecked ? View.VISIBLE : View.GONE);
        boolean quoteLocked = cardHidesQuote && rgStyle.getCheckedRadioButtonId() == R.id.cfg_st_card;
        swQuote.setEnabled(!quoteLocked);
        swQuote.setAlpha(quoteLocked ? 0.4f : 1f);
        a.findViewById(R.id.cfg_quote_hint).setAlpha(quoteLocked ? 0.4f : 1f);
    }

    @Override
    public void onStop() {
        super.onStop();
        // 离开页面（非配置变更、尚未结束）时直接结束
        if (!isChangingConfigurations() && !isFinishing()) finish();
    }

    /**
     * Inverse of paletteRadioId for the seven named palettes; cfg_pal_app, or -1 when nothing is
     * checked, returns "".
     */
    private static String paletteOf(int rbId) {
        if (rbId == R.id.cfg_pal_day) return "day";
        if (rbId == R.id.cfg_pal_paper) return "paper";
        if (rbId == R.id.cfg_pal_wood) return "wood";
        if (rbId == R.id.cfg_pal_fire) return "fire";
        if (rbId == R.id.cfg_pal_earth) return "earth";
        if (rbId == R.id.cfg_pal_metal) return "metal";
        if (rbId == R.id.cfg_pal_water) return "water";
        return "";
    }

    /**
     * Switching on a null String throws NullPointerException, so null is turned into "" first; ""
     * and unknown keys map to cfg_pal_app.
     */
    private static int paletteRadioId(String key) {
        if (key == null) key = "";
        switch (key) {
            case "day": return R.id.cfg_pal_day;
            case "paper": return R.id.cfg_pal_paper;
            case "wood": return R.id.cfg_pal_wood;
            case "fire": return R.id.cfg_pal_fire;
            case "earth": return R.id.cfg_pal_earth;
            case "metal": return R.id.cfg_pal_metal;
            case "water": return R.id.cfg_pal_water;
            default: return R.id.cfg_pal_app;
        }
    }

    /**
     * An unchecked group (-1) or the auto button gives "auto", the same default the pre-selection
     * uses.
     */
    private static String appearanceOf(int rbId) {
        if (rbId == R.id.cfg_ap_light) return "light";
        if (rbId == R.id.cfg_ap_dark) return "dark";
        return "auto";
    }

    /**
     * ink is the fallback for any unmatched id, matching styleRadioId's default, so keys
     * round-trip through the two methods unchanged.
     */
    private static String styleOf(int rbId) {
        if (rbId == R.id.cfg_st_wuxing) return "wuxing";
        if (rbId == R.id.cfg_st_sky) return "sky";
        if (rbId == R.id.cfg_st_seal) return "seal";
        if (rbId == R.id.cfg_st_card) return "card";
        return "ink";
    }

    /**
     * Null is guarded as in paletteRadioId; unknown keys select ink.
     */
    private static int styleRadioId(String key) {
        if (key == null) key = "";
        switch (key) {
            case "wuxing": return R.id.cfg_st_wuxing;
            case "sky": return R.id.cfg_st_sky;
            case "seal": return R.id.cfg_st_seal;
            case "card": return R.id.cfg_st_card;
            default: return R.id.cfg_st_ink;
        }
    }

    /** 气质缩略预览：系统背景（当前时辰×当前配色）+ 该气质的图标。 */
    private Drawable stylePreview(WidgetPalette.Colors c, String style) {
        float d = getResources().getDisplayMetrics().density;
        // The segment comes from the hour when the page is built, so the previews do not follow
        // the clock while the page stays open.
        String seg = WidgetPalette.skySegment(GanzhiWidget.hourOf(System.currentTimeMillis()));
        // 按外观主题拼出当前时辰的系统背景名，无则用基底 widget_bg
        String bgName = WidgetPalette.backgroundName(style, seg, c.key, c.dark ? "dark" : "light");
        // getIdentifier returns 0 for a missing drawable name, which is why 0 selects the base
        // widget_bg.
        int bgRes = getResources().getIdentifier(bgName, "drawable", getPackageName());
        Drawable bg = getDrawable(bgRes != 0 ? bgRes : R.drawable.widget_bg);
        int iconRes; int iconColor; int iconAlpha;
        // Alphas use Drawable's 0–255 scale, e.g. 204 is 80% and 153 is 60% opacity.
        switch (style) {
            case "wuxing": iconRes = R.drawable.wdeco_badge; iconColor = c.ink; iconAlpha = 90; break;
            case "sky": iconRes = R.drawable.wdeco_sky_line; iconColor = c.ink; iconAlpha = 80; break;
            case "seal": iconRes = R.drawable.wdeco_seal_frame; iconColor = c.seal; iconAlpha = 179; break;
            case "card": iconRes = R.drawable.widget_capsule; iconColor = c.seal; iconAlpha = 204; break;
            default: iconRes = R.drawable.widget_dot; iconColor = c.seal; iconAlpha = 153; break;
        }
        // mutate() gives this icon its own state, so the colour filter and alpha do not spread to
        // other uses of the same resource.
        Drawable icon = getDrawable(iconRes).mutate();
        icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icon.setAlpha(iconAlpha);
        // Layer 0 is the background filling the bounds; layer 1 is the icon, positioned by the
        // insets below.
        LayerDrawable layered = new LayerDrawable(new Drawable[] { bg, icon });
        int m = (int) (5 * d); // 默认留边
        if ("wuxing".equals(style)) m = (int) (6 * d);
        else if ("ink".equals(style)) m = (int) (4 * d);
        if ("ink".equals(style)) {
            // With m=4dp the ink icon gets 56-44-4=8dp of width and 32-4-22=6dp of height at the
            // right.
            layered.setLayerInset(1, (int) (44 * d), m, m, (int) (22 * d));
        } else if ("sky".equals(style)) {
            // The sky line gets 56-5-5=46dp of width and only 32-24-7=1dp of height.
            layered.setLayerInset(1, m, (int) (24 * d), m, (int) (7 * d));
        } else if ("card".equals(style)) {
            // The card capsule gets 56-30-6=20dp by 32-14-8=10dp.
            layered.setLayerInset(1, (int) (30 * d), (int) (14 * d), (int) (6 * d), (int) (8 * d));
        } else {
            // wuxing with m=6dp gets 44x20dp, and seal with the 5dp default gets 46x22dp.
            layered.setLayerInset(1, m, m, m, m);
        }
        // Bounds must be set here because setCompoundDrawablesRelative draws with the drawable's
        // existing bounds; 56x32dp at density 3 is 168x96px.
        layered.setBounds(0, 0, (int) (56 * d), (int) (32 * d));
        return layered;
    }

}
