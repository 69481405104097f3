/*
 * Plain stand-in for the Huawei HMS account kit (sign-in): the real kit only answers a signed HMS
 * app, which this host lacks; the run or the test plays that app. Holds whether an authorization
 * code is asked for; AccountAuthParamsHelper builds it.
 */
package com.huawei.hms.support.account.request;

public class AccountAuthParams {

    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false);

    public final boolean authorizationCode;                 // 是否请求授权码

    AccountAuthParams(boolean authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
