/*
 * Plain stand-in for the Huawei HMS account kit (sign-in): the real kit only answers a signed HMS
 * app, which this host lacks; the run or the test plays that app. Its sign-in intent is addressed
 * to HMS (package com.huawei.hwid); the action and extras are this stand-in's own, named in
 * AccountAuthManager.
 */
package com.huawei.hms.support.account.service;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;

public class AccountAuthService {

    private final Activity activity;
    private final AccountAuthParams params;

    public AccountAuthService(Activity activity, AccountAuthParams params) {
        this.activity = activity;
        this.params = params;
    }

    // 拉起 HMS 登录页的 intent，HMS 以 activity result 回传结果。
    public Intent getSignInIntent() {
        return new Intent(AccountAuthManager.ACTION_SIGN_IN).setPackage(AccountAuthManager.HMS_PKG)
            .putExtra(AccountAuthManager.EXTRA_CALLER, activity.getPackageName())
            .putExtra(AccountAuthManager.EXTRA_WANT_CODE, params.authorizationCode);
    }
}
