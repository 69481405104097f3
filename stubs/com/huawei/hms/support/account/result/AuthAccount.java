/*
 * Plain stand-in for the Huawei HMS account kit (sign-in): the real kit only answers a signed HMS
 * app, which this host lacks; the run or the test plays that app. The signed-in account as HMS
 * returned it.
 */
package com.huawei.hms.support.account.result;

public class AuthAccount {

    private final String authorizationCode;

    public AuthAccount(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getAuthorizationCode() { return authorizationCode; }
}
