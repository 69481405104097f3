/*
 * Hands each intent this activity receives to the API instance from GjAuthPlugin.wxApiIfInit,
 * together with a proxy event handler, then closes itself. Both SDK interfaces are loaded by name
 * and called through reflection, so this class does not link against them, and any failure is only
 * logged.
 */
package com.fentador.guanji.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fentador.guanji.GjAuthPlugin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WXEntryActivity extends Activity {

    // 动态代理的回调：单参的 onResp 转给 GjAuthPlugin.onWxResp，
    // 另外应答 hashCode / equals / toString。
    private static Object proxyHandler(Object proxy, Method m, Object[] a) {
        String n = m.getName();
        if ("onResp".equals(n) && a != null && a.length == 1) {
            GjAuthPlugin.onWxResp(a[0]);
            return null;
        }
        if ("hashCode".equals(n)) return System.identityHashCode(proxy);
        // Identity equality matches the identity hash code above, so the proxy equals only itself.
        if ("equals".equals(n)) return a != null && a.length == 1 && proxy == a[0];
        if ("toString".equals(n)) return "GjWxEventHandler";
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the one
        // that created the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        try {
            Object api = GjAuthPlugin.wxApiIfInit();
            if (api != null && intent != null) {
                Class<?> iHandler = Class.forName(GjAuthPlugin.WX_HANDLER);
                Object handler = Proxy.newProxyInstance(iHandler.getClassLoader(), new Class[]{iHandler},
                        (proxy, m, a) -> proxyHandler(proxy, m, a));
                Class<?> iApi = Class.forName(GjAuthPlugin.WX_API);
                Method handleIntent = iApi.getMethod("handleIntent", Intent.class, iHandler);
                handleIntent.invoke(api, intent, handler);
            }
        } catch (Throwable t) {
            Log.w("GjAuth", "wx entry: " + t.getClass().getSimpleName());
        }
        // Runs whether handling succeeded, failed or was skipped because the API was not
        // initialised, so the activity never stays open.
        finish();
    }
}
