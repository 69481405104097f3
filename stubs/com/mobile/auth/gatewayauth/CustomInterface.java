/*
 * Plain stand-in for the click callback of the Alibaba Cloud number-auth page (sign-in SDK, served
 * by no registry): the page calls it when the custom view it was registered with is tapped.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
