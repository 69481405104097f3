/*
 * Plain stand-in for the Alibaba Cloud fusion number-auth SDK's page callback (sign-in SDK, served
 * by no registry): the SDK hands each page it is about to show to the app to dress. The stand-in
 * shows only the phone-number page; the other pages belong to the real SDK's SMS flow.
 */
package com.alicom.fusion.auth;

import android.app.Activity;

import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;

public interface AlicomFusionAuthUICallBack {
    void onPhoneNumberVerifyUICustomView(String templateId, String nodeId, FusionNumberAuthModel model);

    void onPhoneNumberVerifyUICustomViewError(String templateId, String nodeId, Activity page);

    void onSMSSendVerifyUICustomView(String templateId, String nodeId, Activity page);

    void onSMSCodeVerifyUICustomView(String templateId, String nodeId, Activity page);
}
