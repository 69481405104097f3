/*
 * Plain stand-in for the Huawei HMS account kit (sign-in): the real kit only answers a signed HMS
 * app, which this host lacks; the run or the test plays that app. getService gives the service
 * whose intent starts the HMS sign-in page; parseAuthResultFromIntent reads the authorization code
 * out of the intent HMS returns. The action and extras are this stand-in's own.
 */
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public final class AccountAuthManager {

    public static final String HMS_PKG = "com.huawei.hwid";                       // 华为移动服务包名
    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";  // 拉起登录页
    public static final String EXTRA_CALLER = "hw_caller";      // 请求：本应用包名
    public static final String EXTRA_WANT_CODE = "hw_want_code"; // 请求：是否要授权码
    public static final String EXTRA_CODE = "hw_code";          // 结果：授权码（登录成功才有）

    private AccountAuthManager() { }

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(activity, params);
    }

    // 结果里带授权码键才算登录成功（取消或出错时 HMS 不带它）。
    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_CODE)) {
            return new Task<>(null, false);
        }
        return new Task<>(new AuthAccount(data.getStringExtra(EXTRA_CODE)), true);
    }
}
