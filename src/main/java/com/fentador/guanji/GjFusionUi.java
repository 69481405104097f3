/*
 * Configures the one-tap phone-number login page of a FusionNumberAuthModel in a paper, ink and
 * seal palette. authPage is the entry point. It edits the model's builder in place for colours,
 * the number and slogan, the login button, the checkbox, the protocol links and the protocol web
 * page. It then calls alert for the privacy dialog and bodyViews, which registers the logo, brand
 * title and other-number button through add. graphDecor separately places a logo, brand and hint
 * layer beneath an Activity's content. Every method uses the shared helpers: s returns defaults
 * for missing options, and res returns null on failure so that setter is skipped.
 */
package com.fentador.guanji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.getcapacitor.JSObject;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.CustomInterface;

/**
 * 一键登录授权页的界面构建规则，视觉方向为纸/墨/印。
 * 自定义视图通过 addAuthRegistViewConfig 挂到授权页上。
 */
final class GjFusionUi {

    // 纸/墨/印 配色
    static final int PAPER = 0xFFF6F0E2;    // 纸 全局底色
    /**
     * INK and INK2 are the normal and pressed fills passed to states for both the login button and
     * the privacy-alert button, with CARD as the text on them.
     */
    static final int INK = 0xFF2B2622;      // 墨 主字、主按钮底
    static final int INK2 = 0xFF3D352F;     // 墨2 主按钮按下
    static final int MUTED = 0xFF6B6258;    // 墨灰 弱字
    /**
     * LINE is only used as the stroke of the other-number button, whose states pair a CARD fill
     * with PRESS when pressed.
     */
    static final int LINE = 0xFFE4D9C4;     // 次按钮描边
    static final int PRESS = 0xFFF0E8D8;    // 次按钮按下
    /**
     * SEAL colours every protocol name and the operator protocol, both on the page and in the
     * alert, against MUTED connecting text.
     */
    static final int SEAL = 0xFFA8392A;     // 印 协议名颜色
    static final int CARD = 0xFFFBF7EE;     // 弹窗底、主按钮字

    // 布局尺寸（dp）
    static final int LOGO = 60;
    /**
     * Offsets in dp from the page top; SDK-drawn items (number 186, slogan 232, login button 272)
     * interleave with custom views (title 124, other button 334), so the login button ends at 272
     * + 48 = 320, leaving a 14 dp gap above OTHER_Y.
     */
    static final int TITLE_Y = 124;
    static final int SLOGAN_Y = 232;
    static final int NUM_Y = 186;
    static final int BTN_Y = 272;
    static final int OTHER_Y = 334;
    static final int BTN_H = 48;
    static final int LOGO_Y = 52;
    /**
     * SIDE is the shared horizontal inset for the login button, the other button, the privacy text
     * and the graphDecor padding, so their edges line up.
     */
    static final int SIDE = 32;

    /**
     * Holds static helpers only and is never instantiated.
     */
    private GjFusionUi() {
    }

    /**
     * Wraps view in a custom-view config under id; a null click is replaced with a no-op
     * CustomInterface so the builder always receives one.
     */
    public static void add(FusionNumberAuthModel model, String id, View view, CustomInterface click) {
        AuthRegisterViewConfig.Builder b = new AuthRegisterViewConfig.Builder()
                .setView(view)
                .setRootViewId(0);
        b.setCustomInterface(click == null ? new CustomInterface() {
            @Override
            public void onClick(Context context) {
            }
        } : click);
        model.addAuthRegistViewConfig(id, b.build());
    }

    /**
     * Edits the caller's builder b in place and returns nothing. A width of 312 dp with a 264 dp
     * button leaves 24 dp per side, matching the 24 dp content margin. The four texts come from
     * the opt keys alertTitle, alertBefore, alertEnd and alertBtn, falling back to the Chinese
     * defaults.
     */
    public static void alert(Context ctx, FusionNumberAuthModel.Builder b, JSObject opt, boolean en) {
        // 未勾选协议时点登录弹出的隐私确认弹窗，同意后自动继续登录
        b.setPrivacyAlertIsNeedShow(true)
                .setPrivacyAlertIsNeedAutoLogin(true)
                .setPrivacyAlertAlignment(Gravity.CENTER)
                .setPrivacyAlertWidth(312).setPrivacyAlertHeight(en ? 272 : 240)  // 英文协议名较长，留高防溢出
                .setPrivacyAlertCornerRadiusArray(new int[]{18, 18, 18, 18})
                .setPrivacyAlertBackgroundColor(CARD)
                .setPrivacyAlertTitleBackgroundColor(CARD)
                .setPrivacyAlertContentBackgroundColor(CARD)
                .setPrivacyAlertMaskIsNeedShow(true)
                .setPrivacyAlertMaskAlpha(0.45f)
                .setTapPrivacyAlertMaskCloseAlert(true)
                .setPrivacyAlertTitleContent(s(opt, "alertTitle", "请阅读并同意"))
                .setPrivacyAlertTitleTextSize(18)
                .setPrivacyAlertTitleColor(INK)
                .setPrivacyAlertTitleAlignment(Gravity.CENTER)
                .setPrivacyAlertTitleOffsetY(22)
                .setPrivacyAlertTitleTypeface(serif(true))
                .setPrivacyAlertBefore(s(opt, "alertBefore", "登录前，请阅读并同意"))
                .setPrivacyAlertEnd(s(opt, "alertEnd", "。"))
                .setPrivacyAlertContentTextSize(14)
                .setPrivacyAlertContentBaseColor(MUTED)
                .setPrivacyAlertContentColor(SEAL)
                .setPrivacyAlertOneColor(SEAL)
                .setPrivacyAlertTwoColor(SEAL)
                .setPrivacyAlertThreeColor(SEAL)
                .setPrivacyAlertOperatorColor(SEAL)
                .privacyAlertProtocolNameUseUnderLine(false)
                .setPrivacyAlertContentAlignment(Gravity.LEFT)
                .setPrivacyAlertContentHorizontalMargin(24)
                .setPrivacyAlertContentVerticalMargin(14)
                .setPrivacyAlertBtnContent(s(opt, "alertBtn", "同意并继续"))
                .setPrivacyAlertBtnTextColor(CARD)
                .setPrivacyAlertBtnTextSize(16)
                .setPrivacyAlertBtnWidth(264).setPrivacyAlertBtnHeigth(46)
                .setPrivacyAlertBtnTypeface(serif(true))
                .setPrivacyAlertBtnBgStateListDrawable(states(ctx, INK, INK2, 0, 12))
                .setPrivacyAlertCloseBtnShow(true)
                .setPrivacyAlertCloseImgWidth(28).setPrivacyAlertCloseImgHeight(28)
                .setPrivacyAlertCloseScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the close drawable cannot be loaded, res gives null and the setter is skipped, so the
        // builder keeps whatever close image it already had.
        Drawable close = res(ctx, R.drawable.gj_fz_close);
        if (close != null) b.setPrivacyAlertCloseImagDrawable(close);
    }

    /**
     * Works on model.getBuilder() directly, so the model must already own its builder; other must
     * be non-null because bodyViews calls it when the other-number button is tapped.
     */
    public static void authPage(Context ctx, FusionNumberAuthModel model, JSObject opt, Other other) {
        FusionNumberAuthModel.Builder b = model.getBuilder();
        // Only the exact value "en" switches to English punctuation and the taller alert; a
        // missing or empty lang falls back to "zh".
        boolean en = "en".equals(s(opt, "lang", "zh"));
        // 页面底色，隐藏 SDK 自带的导航栏、logo 与切换入口
        b.setStatusBarColor(PAPER)
                .setLightColor(true)
                .setBottomNavColor(PAPER)
                .setNavHidden(true)
                .setNavReturnHidden(true)
                .setPageBackgroundDrawable(new ColorDrawable(PAPER))
                .setLogoHidden(true)
                .hiddenLoginText(true)
                .hiddenSwtichLogin(true)
                .setSwitchAccHidden(true)
                .hiddenNumberCountry(true);
        // 号码与 slogan
        b.setNumFieldOffsetY(NUM_Y)
                .setNumberFieldOffsetX(0)
                .setNumberLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .setNumberSizeDp(28)
                .setNumberColor(INK)
                .setNumberTypeface(serif(true))
                .setSloganOffsetY(SLOGAN_Y)
                .setSloganTextSizeDp(12)
                .setSloganTextColor(MUTED)
                .setSloganHidden(false);
        // 登录按钮
        b.setLogBtnOffsetY(BTN_Y)
                .setLogBtnHeight(BTN_H)
                .setLogBtnMarginLeftAndRight(SIDE)
                .setLogBtnTextSizeDp(16)
                .setLogBtnTextColor(CARD)
                .setLogBtnTypeface(serif(true))
                .setLogBtnBgStateListDrawable(states(ctx, INK, INK2, 0, 12))
                .setLogBtnToastHidden(true)
                .setLogBtnText(s(opt, "loginText", "本机号码一键登录"));
        // 协议勾选框
        Drawable unchecked = res(ctx, R.drawable.gj_fz_cb_off);
        Drawable checked = res(ctx, R.drawable.gj_fz_cb_on);
        b.setCheckboxHidden(false)
                .setCheckBoxWidth(16)
                .setCheckBoxHeight(16)
                .setCheckBoxMarginTop(2);
        // Each checkbox image is set only when it loaded, so a missing resource leaves the SDK's
        // own checkbox image in place.
        if (unchecked != null) b.setUncheckedImgDrawable(unchecked);
        if (checked != null) b.setCheckedImgDrawable(checked);
        // The box starts unchecked, so tapping login without ticking it brings up the dialog
        // configured in alert, which then continues the login.
        b.setPrivacyState(false);
        // 协议链接只接受 https
        String termsUrl = s(opt, "termsUrl", "");
        String privacyUrl = s(opt, "privacyUrl", "");
        // A URL that fails GjFusionPlugin.https leaves that protocol slot unset rather than
        // showing its name with a bad link.
        if (GjFusionPlugin.https(termsUrl)) {
            b.setAppPrivacyOne(s(opt, "termsName", "《用户协议》"), termsUrl);
        }
        if (GjFusionPlugin.https(privacyUrl)) {
            b.setAppPrivacyTwo(s(opt, "privacyName", "《隐私政策》"), privacyUrl);
        }
        // 协议名之间的三段连接词，用 | 分隔
        String[] connect = s(opt, "connect", en ? ", | and |, " : "、|和|、").split("\\|", -1);
        if (connect.length == 3) {
            b.setPrivacyConectTexts(connect);
        }
        // Book-title brackets around the vendor protocol name are added only in Chinese; the
        // protocol block sits 36 dp above the bottom with SIDE margins.
        b.setPrivacyBefore(s(opt, "privacyBefore", "我已阅读并同意"))
                .setPrivacyEnd(s(opt, "privacyEnd", ""))
                .setVendorPrivacyPrefix(en ? "" : "《")
                .setVendorPrivacySuffix(en ? "" : "》")
                .setPrivacyOperatorIndex(2)
                .setAppPrivacyColor(MUTED, SEAL)
                .setPrivacyOneColor(SEAL)
                .setPrivacyTwoColor(SEAL)
                .setPrivacyOperatorColor(SEAL)
                .setPrivacyTextSizeDp(12)
                .setPrivacyMargin(SIDE)
                .setPrivacyOffsetY_B(36)
                .setProtocolLayoutGravity(Gravity.CENTER_HORIZONTAL)
                .protocolNameUseUnderLine(false);
        // 协议网页页
        Drawable back = res(ctx, R.drawable.gj_fz_back);
        // Colours the protocol web page to match the auth page; the back image is set only if it
        // loaded.
        b.setWebNavColor(PAPER)
                .setWebNavTextColor(INK)
                .setWebViewStatusBarColor(PAPER)
                .setWebNavTextSizeDp(17);
        if (back != null) b.setWebNavReturnImgDrawable(back);
        // These run last on the same builder and model, so one authPage call configures the whole
        // page.
        alert(ctx, b, opt, en);
        bodyViews(ctx, model, opt, other);
    }

    // 授权页主体上的自定义视图：logo、品牌名、其他手机号登录按钮
    public static void bodyViews(Context ctx, FusionNumberAuthModel model, JSObject opt, Other other) {
        // Each view uses RelativeLayout params with a top margin, centred horizontally, so the
        // custom views line up with the SDK-drawn items by their dp offsets.
        ImageView logo = new ImageView(ctx);
        Drawable logoImg = res(ctx, R.drawable.launch_limu);
        if (logoImg != null) logo.setImageDrawable(logoImg);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A 60 dp logo at 52 dp ends at 112 dp, leaving 12 dp above the title at TITLE_Y (124).
        RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(dp(ctx, LOGO), dp(ctx, LOGO));
        logoLp.setMargins(0, dp(ctx, LOGO_Y), 0, 0);
        logoLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        logo.setLayoutParams(logoLp);
        // The logo is only decoration, so accessibility services skip it.
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        add(model, "gj_logo", logo, null);

        TextView title = new TextView(ctx);
        title.setText(s(opt, "brand", "观己道"));
        title.setTextColor(INK);
        title.setTypeface(serif(true));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, dp(ctx, TITLE_Y), 0, 0);
        titleLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        title.setLayoutParams(titleLp);
        add(model, "gj_title", title, null);

        TextView otherBtn = new TextView(ctx);
        otherBtn.setText(s(opt, "otherText", "其他手机号登录"));
        otherBtn.setTextColor(INK);
        otherBtn.setTypeface(serif(false));
        otherBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        otherBtn.setGravity(Gravity.CENTER);
        otherBtn.setSingleLine(true);
        // Uses a CARD fill with a LINE stroke and PRESS when pressed, in the same 12 dp radius as
        // the login button.
        otherBtn.setBackground(states(ctx, CARD, PRESS, LINE, 12));
        otherBtn.setClickable(true);
        // MATCH_PARENT minus SIDE on both sides gives the same width as the login button, which
        // uses setLogBtnMarginLeftAndRight(SIDE).
        ViewGroup.MarginLayoutParams otherLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, BTN_H));
        otherLp.setMargins(dp(ctx, SIDE), dp(ctx, OTHER_Y), dp(ctx, SIDE), 0);
        otherBtn.setLayoutParams(otherLp);
        // The click hands the same model back to the caller's Other, which decides how the
        // other-number login proceeds.
        add(model, "gj_other", otherBtn, new CustomInterface() {
            @Override
            public void onClick(Context context) {
                other.go(model);
            }
        });
    }

    /**
     * Callback for the other-number button; it receives the model whose page was configured.
     */
    public interface Other {
        void go(FusionNumberAuthModel model);
    }

    // 在 Activity 内容底层铺一层 logo + 品牌名 + 提示语，只加一次
    public static void graphDecor(Activity activity, JSObject opt) {
        // Does nothing for a missing or finishing Activity, so it can be called at any point in
        // the lifecycle.
        if (activity == null || activity.isFinishing()) return;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The "gj_graph" tag makes repeated calls no-ops once the layer exists in this content
        // view.
        if (content == null || content.findViewWithTag("gj_graph") != null) return;

        LinearLayout layer = new LinearLayout(activity);
        layer.setTag("gj_graph");
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setGravity(Gravity.CENTER_HORIZONTAL);
        // A 96 dp top padding with SIDE insets places logo, brand and hint as a centred column
        // near the top.
        layer.setPadding(dp(activity, SIDE), dp(activity, 96), dp(activity, SIDE), 0);
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ImageView logo = new ImageView(activity);
        Drawable logoImg = res(activity, R.drawable.launch_limu);
        if (logoImg != null) logo.setImageDrawable(logoImg);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layer.addView(logo, new LinearLayout.LayoutParams(dp(activity, LOGO), dp(activity, LOGO)));

        TextView title = new TextView(activity);
        title.setText(s(opt, "brand", "观己道"));
        title.setTextColor(INK);
        title.setTypeface(serif(true));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(activity, 12);
        layer.addView(title, titleLp);

        TextView hint = new TextView(activity);
        hint.setText(s(opt, "graphHint", "正在进行安全验证…"));
        hint.setTextColor(MUTED);
        hint.setTypeface(serif(false));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setGravity(Gravity.CENTER);
        hint.setSingleLine(true);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(activity, 10);
        layer.addView(hint, hintLp);

        // Index 0 puts the layer behind the content's existing children, so it shows only where
        // they do not cover it.
        content.addView(layer, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Any failure while adjusting the system bars, including a class-loading error, is
        // swallowed; the layer added above stays either way.
        try {
            // 窗口外观控制器（按系统版本的选择在 WindowInsetsControllerCompat 内）：浅色状态栏
            Window window = activity.getWindow();
            View decorView = activity.getWindow().getDecorView();
            new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(true);
        } catch (Throwable ignored) {
        }
    }

    // ===== 尺寸与绘制工具 =====

    public static int dp(Context ctx, float v) {
        // Converts dp to whole pixels with rounding; at density 2.75, SIDE (32 dp) gives 88 px and
        // LOGO (60 dp) gives 165 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                ctx.getResources().getDisplayMetrics()));
    }

    public static GradientDrawable round(Context ctx, int fill, int stroke, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(ctx, radiusDp));
        // A stroke colour of 0 means no border; the border is 1 dp wide but at least 1 px on
        // low-density screens.
        if (stroke != 0) d.setStroke(Math.max(1, dp(ctx, 1)), stroke);
        return d;
    }

    /**
     * The pressed state must be added first because a StateListDrawable uses the first matching
     * entry, and the empty state set matches everything.
     */
    public static StateListDrawable states(Context ctx, int normal, int pressed, int stroke, float radiusDp) {
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed},
                round(ctx, pressed, stroke, radiusDp));
        s.addState(new int[]{}, round(ctx, normal, stroke, radiusDp));
        return s;
    }

    public static Drawable res(Context ctx, int id) {
        try {
            // Any failure, such as a missing resource, yields null, and every caller checks for
            // that before using the drawable.
            return ctx.getResources().getDrawable(id, ctx.getTheme());
        } catch (Throwable t) {
            return null;
        }
    }

    public static Typeface serif(boolean bold) {
        // Bold serif is used for headings and buttons, regular serif for secondary text.
        return Typeface.create(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    // 取配置字符串，缺失或为空时用默认值
    public static String s(JSObject opt, String key, String fallback) {
        try {
            // A null opt or a failing lookup lands in the catch, so callers always get a non-null
            // string as long as fallback is non-null.
            String s = opt.getString(key);
            return s == null || s.isEmpty() ? fallback : s;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
