/*
 * Plain stand-in for the Alibaba Cloud fusion number-auth SDK's event (sign-in SDK, served by no
 * registry): the code that comes with each result callback.
 */
package com.alicom.fusion.auth;

public final class AlicomFusionEvent {

    private final String errorCode;

    public AlicomFusionEvent(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
