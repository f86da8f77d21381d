/*
 * Stand-in for the ad SDK's splash ad: showing it fills the given container with a solid view
 * with the word 广告 and a 3-second countdown. onSplashAdShow follows on the main thread; a tap
 * reports a click and closes it, the end of the countdown closes it. The view stays in the
 * container (the caller clears it). Nothing is reported anywhere.
 */
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

public class CSJSplashAd {

    private static final int COUNTDOWN_SECONDS = 3;
    private static final int CLOSE_TYPE_COUNTDOWN_OVER = 2;
    private static final int CLOSE_TYPE_CLICK = 3;

    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd() {
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void showSplashView(ViewGroup container) {
        CountdownAdView view = new CountdownAdView(container.getContext(), COUNTDOWN_SECONDS, tapped -> {
            if (listener == null) return;
            if (tapped) {
                listener.onSplashAdClick(this);
                listener.onSplashAdClose(this, CLOSE_TYPE_CLICK);
            } else {
                listener.onSplashAdClose(this, CLOSE_TYPE_COUNTDOWN_OVER);
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PlaceholderAd.post(() -> {
            if (listener != null) listener.onSplashAdShow(this);
        });
    }
}
