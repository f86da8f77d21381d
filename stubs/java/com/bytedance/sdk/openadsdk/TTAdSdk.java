/*
 * Stand-in for the ad SDK's entry point (TTAdSdk), written for this project from its callers.
 * It contacts no server: init has nobody to register the app id with, start always succeeds and
 * makes the SDK ready.
 * Callbacks are posted to the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static final TTAdManager AD_MANAGER = new TTAdManager();
    private static boolean ready = false;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, String appId) {
    }

    public static void start(Callback callback) {
        PlaceholderAd.post(() -> {
            ready = true;
            if (callback != null) callback.success();
        });
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
