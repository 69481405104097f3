/*
 * Plain stand-in for the Huawei HMS account kit (sign-in): the real kit only answers a signed HMS
 * app, which this host lacks; the run or the test plays that app. Builds AccountAuthParams from a
 * starting set.
 */
package com.huawei.hms.support.account.request;

public class AccountAuthParamsHelper {

    private boolean authorizationCode;

    public AccountAuthParamsHelper(AccountAuthParams base) {
        this.authorizationCode = base.authorizationCode;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    public AccountAuthParams createParams() {
        return new AccountAuthParams(authorizationCode);
    }
}
