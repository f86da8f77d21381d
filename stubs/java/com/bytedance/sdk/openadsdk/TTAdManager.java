/*
 * Stand-in for the ad SDK's manager (the result of TTAdSdk.getAdManager()): it only hands out
 * ad loaders that answer with placeholder ads. No server is contacted.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
