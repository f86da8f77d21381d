/*
 * Stand-in for the ad SDK's ad loader (TTAdNative). It contacts no server: every load answers,
 * on the main thread, with placeholder ads (a solid view with the word 广告), calling the
 * listener as a successful load does — loaded, then cached or rendered.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
        PlaceholderAd.post(() -> {
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        PlaceholderAd.post(() -> listener.onNativeExpressAdLoad(expressAds(adSlot)));
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        PlaceholderAd.post(() -> listener.onNativeExpressAdLoad(expressAds(adSlot)));
    }

    /** The timeout never applies: the placeholder answers at once. */
    public void loadSplashAd(AdSlot adSlot, CSJSplashAdListener listener, int timeoutMs) {
        CSJSplashAd ad = new CSJSplashAd();
        PlaceholderAd.post(() -> listener.onSplashLoadSuccess(ad));
        PlaceholderAd.post(() -> listener.onSplashRenderSuccess(ad));
    }

    private List<TTNativeExpressAd> expressAds(AdSlot adSlot) {
        List<TTNativeExpressAd> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, adSlot.getAdCount()); i++) {
            ads.add(new TTNativeExpressAd(context, adSlot.getExpressViewWidth(), adSlot.getExpressViewHeight()));
        }
        return ads;
    }
}
