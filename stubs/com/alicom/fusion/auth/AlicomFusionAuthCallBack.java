/*
 * Plain stand-in for the Alibaba Cloud fusion number-auth SDK's result callback (sign-in SDK,
 * served by no registry): how the SDK answers the token check and a running scene.
 */
package com.alicom.fusion.auth;

public interface AlicomFusionAuthCallBack {
    void onSDKTokenAuthSuccess();

    void onSDKTokenAuthFailure(AlicomFusionEvent event);

    void onVerifySuccess(String token, String nodeName, AlicomFusionEvent event);

    void onHalfWayVerifySuccess(String nodeName, String maskToken, AlicomFusionEvent event, HalfWayVerifyResult result);

    void onVerifyFailed(AlicomFusionEvent event, String nodeName);

    void onTemplateFinish(AlicomFusionEvent event);

    void onAuthEvent(AlicomFusionEvent event);

    void onVerifyInterrupt(AlicomFusionEvent event);
}
