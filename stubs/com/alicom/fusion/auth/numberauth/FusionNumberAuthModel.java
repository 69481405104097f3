/*
 * Plain stand-in for the Alibaba Cloud fusion number-auth SDK's phone-number page model (sign-in
 * SDK, served by no registry): the page builder keeps what it is given, under the setter's name
 * (setters of two values keep them as one array), and the model keeps the custom views registered
 * for the page. The stand-in page reads them back when it shows.
 */
package com.alicom.fusion.auth.numberauth;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FusionNumberAuthModel {

    private final Builder builder = new Builder();
    private final Map<String, AuthRegisterViewConfig> views = new LinkedHashMap<>();

    public Builder getBuilder() { return builder; }

    public void addAuthRegistViewConfig(String id, AuthRegisterViewConfig config) { views.put(id, config); }

    /** The custom views in the order they were registered, by id. */
    public Map<String, AuthRegisterViewConfig> getAuthRegistViewConfigs() { return views; }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        private Builder put(String setter, Object v) {
            values.put(setter, v);
            return this;
        }

        /** What the named setter was last given, or null. */
        public Object get(String setter) { return values.get(setter); }

        public Builder setPrivacyAlertAlignment(int v) { return put("setPrivacyAlertAlignment", v); }
        public Builder setPrivacyAlertWidth(int v) { return put("setPrivacyAlertWidth", v); }
        public Builder setPrivacyAlertHeight(int v) { return put("setPrivacyAlertHeight", v); }
        public Builder setPrivacyAlertBackgroundColor(int v) { return put("setPrivacyAlertBackgroundColor", v); }
        public Builder setPrivacyAlertTitleBackgroundColor(int v) { return put("setPrivacyAlertTitleBackgroundColor", v); }
        public Builder setPrivacyAlertContentBackgroundColor(int v) { return put("setPrivacyAlertContentBackgroundColor", v); }
        public Builder setPrivacyAlertTitleTextSize(int v) { return put("setPrivacyAlertTitleTextSize", v); }
        public Builder setPrivacyAlertTitleColor(int v) { return put("setPrivacyAlertTitleColor", v); }
        public Builder setPrivacyAlertTitleAlignment(int v) { return put("setPrivacyAlertTitleAlignment", v); }
        public Builder setPrivacyAlertTitleOffsetY(int v) { return put("setPrivacyAlertTitleOffsetY", v); }
        public Builder setPrivacyAlertContentTextSize(int v) { return put("setPrivacyAlertContentTextSize", v); }
        public Builder setPrivacyAlertContentBaseColor(int v) { return put("setPrivacyAlertContentBaseColor", v); }
        public Builder setPrivacyAlertContentColor(int v) { return put("setPrivacyAlertContentColor", v); }
        public Builder setPrivacyAlertOneColor(int v) { return put("setPrivacyAlertOneColor", v); }
        public Builder setPrivacyAlertTwoColor(int v) { return put("setPrivacyAlertTwoColor", v); }
        public Builder setPrivacyAlertThreeColor(int v) { return put("setPrivacyAlertThreeColor", v); }
        public Builder setPrivacyAlertOperatorColor(int v) { return put("setPrivacyAlertOperatorColor", v); }
        public Builder setPrivacyAlertContentAlignment(int v) { return put("setPrivacyAlertContentAlignment", v); }
        public Builder setPrivacyAlertContentHorizontalMargin(int v) { return put("setPrivacyAlertContentHorizontalMargin", v); }
        public Builder setPrivacyAlertContentVerticalMargin(int v) { return put("setPrivacyAlertContentVerticalMargin", v); }
        public Builder setPrivacyAlertBtnTextColor(int v) { return put("setPrivacyAlertBtnTextColor", v); }
        public Builder setPrivacyAlertBtnTextSize(int v) { return put("setPrivacyAlertBtnTextSize", v); }
        public Builder setPrivacyAlertBtnWidth(int v) { return put("setPrivacyAlertBtnWidth", v); }
        public Builder setPrivacyAlertBtnHeigth(int v) { return put("setPrivacyAlertBtnHeigth", v); }
        public Builder setPrivacyAlertCloseImgWidth(int v) { return put("setPrivacyAlertCloseImgWidth", v); }
        public Builder setPrivacyAlertCloseImgHeight(int v) { return put("setPrivacyAlertCloseImgHeight", v); }
        public Builder setStatusBarColor(int v) { return put("setStatusBarColor", v); }
        public Builder setBottomNavColor(int v) { return put("setBottomNavColor", v); }
        public Builder setNumFieldOffsetY(int v) { return put("setNumFieldOffsetY", v); }
        public Builder setNumberFieldOffsetX(int v) { return put("setNumberFieldOffsetX", v); }
        public Builder setNumberLayoutGravity(int v) { return put("setNumberLayoutGravity", v); }
        public Builder setNumberSizeDp(int v) { return put("setNumberSizeDp", v); }
        public Builder setNumberColor(int v) { return put("setNumberColor", v); }
        public Builder setSloganOffsetY(int v) { return put("setSloganOffsetY", v); }
        public Builder setSloganTextSizeDp(int v) { return put("setSloganTextSizeDp", v); }
        public Builder setSloganTextColor(int v) { return put("setSloganTextColor", v); }
        public Builder setLogBtnOffsetY(int v) { return put("setLogBtnOffsetY", v); }
        public Builder setLogBtnHeight(int v) { return put("setLogBtnHeight", v); }
        public Builder setLogBtnMarginLeftAndRight(int v) { return put("setLogBtnMarginLeftAndRight", v); }
        public Builder setLogBtnTextSizeDp(int v) { return put("setLogBtnTextSizeDp", v); }
        public Builder setLogBtnTextColor(int v) { return put("setLogBtnTextColor", v); }
        public Builder setCheckBoxWidth(int v) { return put("setCheckBoxWidth", v); }
        public Builder setCheckBoxHeight(int v) { return put("setCheckBoxHeight", v); }
        public Builder setCheckBoxMarginTop(int v) { return put("setCheckBoxMarginTop", v); }
        public Builder setPrivacyOperatorIndex(int v) { return put("setPrivacyOperatorIndex", v); }
        public Builder setPrivacyOneColor(int v) { return put("setPrivacyOneColor", v); }
        public Builder setPrivacyTwoColor(int v) { return put("setPrivacyTwoColor", v); }
        public Builder setPrivacyOperatorColor(int v) { return put("setPrivacyOperatorColor", v); }
        public Builder setPrivacyTextSizeDp(int v) { return put("setPrivacyTextSizeDp", v); }
        public Builder setPrivacyMargin(int v) { return put("setPrivacyMargin", v); }
        public Builder setPrivacyOffsetY_B(int v) { return put("setPrivacyOffsetY_B", v); }
        public Builder setProtocolLayoutGravity(int v) { return put("setProtocolLayoutGravity", v); }
        public Builder setWebNavColor(int v) { return put("setWebNavColor", v); }
        public Builder setWebNavTextColor(int v) { return put("setWebNavTextColor", v); }
        public Builder setWebViewStatusBarColor(int v) { return put("setWebViewStatusBarColor", v); }
        public Builder setWebNavTextSizeDp(int v) { return put("setWebNavTextSizeDp", v); }
        public Builder setPrivacyAlertIsNeedShow(boolean v) { return put("setPrivacyAlertIsNeedShow", v); }
        public Builder setPrivacyAlertIsNeedAutoLogin(boolean v) { return put("setPrivacyAlertIsNeedAutoLogin", v); }
        public Builder setPrivacyAlertMaskIsNeedShow(boolean v) { return put("setPrivacyAlertMaskIsNeedShow", v); }
        public Builder setTapPrivacyAlertMaskCloseAlert(boolean v) { return put("setTapPrivacyAlertMaskCloseAlert", v); }
        public Builder privacyAlertProtocolNameUseUnderLine(boolean v) { return put("privacyAlertProtocolNameUseUnderLine", v); }
        public Builder setPrivacyAlertCloseBtnShow(boolean v) { return put("setPrivacyAlertCloseBtnShow", v); }
        public Builder setLightColor(boolean v) { return put("setLightColor", v); }
        public Builder setNavHidden(boolean v) { return put("setNavHidden", v); }
        public Builder setNavReturnHidden(boolean v) { return put("setNavReturnHidden", v); }
        public Builder setLogoHidden(boolean v) { return put("setLogoHidden", v); }
        public Builder hiddenLoginText(boolean v) { return put("hiddenLoginText", v); }
        public Builder hiddenSwtichLogin(boolean v) { return put("hiddenSwtichLogin", v); }
        public Builder setSwitchAccHidden(boolean v) { return put("setSwitchAccHidden", v); }
        public Builder hiddenNumberCountry(boolean v) { return put("hiddenNumberCountry", v); }
        public Builder setSloganHidden(boolean v) { return put("setSloganHidden", v); }
        public Builder setLogBtnToastHidden(boolean v) { return put("setLogBtnToastHidden", v); }
        public Builder setCheckboxHidden(boolean v) { return put("setCheckboxHidden", v); }
        public Builder setPrivacyState(boolean v) { return put("setPrivacyState", v); }
        public Builder protocolNameUseUnderLine(boolean v) { return put("protocolNameUseUnderLine", v); }
        public Builder setPrivacyAlertTitleContent(String v) { return put("setPrivacyAlertTitleContent", v); }
        public Builder setPrivacyAlertBefore(String v) { return put("setPrivacyAlertBefore", v); }
        public Builder setPrivacyAlertEnd(String v) { return put("setPrivacyAlertEnd", v); }
        public Builder setPrivacyAlertBtnContent(String v) { return put("setPrivacyAlertBtnContent", v); }
        public Builder setLogBtnText(String v) { return put("setLogBtnText", v); }
        public Builder setPrivacyBefore(String v) { return put("setPrivacyBefore", v); }
        public Builder setPrivacyEnd(String v) { return put("setPrivacyEnd", v); }
        public Builder setVendorPrivacyPrefix(String v) { return put("setVendorPrivacyPrefix", v); }
        public Builder setVendorPrivacySuffix(String v) { return put("setVendorPrivacySuffix", v); }
        public Builder setPrivacyAlertBtnBgStateListDrawable(Drawable v) { return put("setPrivacyAlertBtnBgStateListDrawable", v); }
        public Builder setPrivacyAlertCloseImagDrawable(Drawable v) { return put("setPrivacyAlertCloseImagDrawable", v); }
        public Builder setPageBackgroundDrawable(Drawable v) { return put("setPageBackgroundDrawable", v); }
        public Builder setLogBtnBgStateListDrawable(Drawable v) { return put("setLogBtnBgStateListDrawable", v); }
        public Builder setUncheckedImgDrawable(Drawable v) { return put("setUncheckedImgDrawable", v); }
        public Builder setCheckedImgDrawable(Drawable v) { return put("setCheckedImgDrawable", v); }
        public Builder setWebNavReturnImgDrawable(Drawable v) { return put("setWebNavReturnImgDrawable", v); }
        public Builder setPrivacyAlertTitleTypeface(Typeface v) { return put("setPrivacyAlertTitleTypeface", v); }
        public Builder setPrivacyAlertBtnTypeface(Typeface v) { return put("setPrivacyAlertBtnTypeface", v); }
        public Builder setNumberTypeface(Typeface v) { return put("setNumberTypeface", v); }
        public Builder setLogBtnTypeface(Typeface v) { return put("setLogBtnTypeface", v); }
        public Builder setPrivacyAlertMaskAlpha(float v) { return put("setPrivacyAlertMaskAlpha", v); }
        public Builder setPrivacyAlertCornerRadiusArray(int[] v) { return put("setPrivacyAlertCornerRadiusArray", v); }
        public Builder setPrivacyAlertCloseScaleType(ImageView.ScaleType v) { return put("setPrivacyAlertCloseScaleType", v); }
        public Builder setPrivacyConectTexts(String[] v) { return put("setPrivacyConectTexts", v); }
        public Builder setAppPrivacyOne(String name, String url) { return put("setAppPrivacyOne", new String[]{name, url}); }
        public Builder setAppPrivacyTwo(String name, String url) { return put("setAppPrivacyTwo", new String[]{name, url}); }
        public Builder setAppPrivacyColor(int base, int protocol) { return put("setAppPrivacyColor", new int[]{base, protocol}); }
    }
}
