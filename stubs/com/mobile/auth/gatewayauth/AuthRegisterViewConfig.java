/*
 * Plain stand-in for the Alibaba Cloud number-auth custom-view registration (sign-in SDK, served by
 * no registry): a view for the sign-in page and the callback its tap reaches (the page root id is
 * kept; the stand-in's page has one root). The page lays the view out with its own layout params.
 */
package com.mobile.auth.gatewayauth;

import android.view.View;

public final class AuthRegisterViewConfig {

    private final View view;
    private final int rootViewId;
    private final CustomInterface customInterface;

    private AuthRegisterViewConfig(Builder b) {
        this.view = b.view;
        this.rootViewId = b.rootViewId;
        this.customInterface = b.customInterface;
    }

    public View getView() { return view; }

    public CustomInterface getCustomInterface() { return customInterface; }

    public static final class Builder {
        private View view;
        private int rootViewId;
        private CustomInterface customInterface;

        public Builder setView(View view) { this.view = view; return this; }

        public Builder setRootViewId(int rootViewId) { this.rootViewId = rootViewId; return this; }

        public Builder setCustomInterface(CustomInterface customInterface) {
            this.customInterface = customInterface;
            return this;
        }

        public AuthRegisterViewConfig build() { return new AuthRegisterViewConfig(this); }
    }
}
