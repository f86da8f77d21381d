/*
 * Loads and shows ads through the TTAdSdk: a full-screen video interstitial held in one static
 * cache, and template express ads (a native feed ad and two banner slots) rendered into a caller's
 * container. Each public load method checks the Activity and the slot ID from
 * AdManager.getAdConfig(), starts the SDK if it is not ready, and then hands off to a private
 * do-method. That method builds an AdSlot, loads one ad, renders it and wraps the view with a
 * close button from createCloseButton. The interstitial path shares two static fields: showing
 * takes the cached ad out, and closing it calls preloadInterstitialAd again. Banner1 also stores
 * its last click time in SharedPreferences and will not load again until the next local midnight.
 */
package sollenia.sollenia.sp.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

import java.util.Calendar;
import java.util.List;

import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;

/**
 * 广告加载与展示辅助工具类。
 * 
 * 主要功能包括：
 * - 插屏广告的预加载与缓存
 * - 信息流/横幅广告（含 Banner1）的加载与展示
 * - Banner1 每日点击记录
 */
public class AdHelper {

    private static final String TAG = "AdHelper";

    /**
     * Holds the single preloaded interstitial. Only the preload's onFullScreenVideoCached(ad) sets
     * it, and it is cleared when showInterstitialAd takes it or when releaseInterstitialAd runs.
     * Because it is static, it keeps its reference across Activities.
     */
    private static TTFullScreenVideoAd cachedInterstitialAd;
    /**
     * Prevents overlapping preloads. It is set before the load request and reset on error, on a
     * cached ad, on a null TTAdNative, or by releaseInterstitialAd. The load-and-show path never
     * reads or writes it.
     */
    private static boolean isInterstitialLoading = false;

    /**
     * Returns null when the Activity is missing or finishing or the SDK is not ready, and every
     * caller treats null as a failure. Otherwise it creates a new TTAdNative bound to that
     * Activity on each call.
     */
    private static TTAdNative getAdNative(Activity activity) {
        if (activity == null || activity.isFinishing() || !TTAdSdk.isSdkReady()) {
            return null;
        }
        return TTAdSdk.getAdManager().createAdNative(activity);
    }

    /**
     * Fills cachedInterstitialAd in the background. It returns without loading when an ad is
     * cached or loading, when there is no insert ID, or when the SDK is not ready, and unlike the
     * show path it never starts the SDK itself. The context must be an Activity: any other Context
     * is passed to getAdNative as null, which returns null, and the loading flag is reset.
     */
    public static void preloadInterstitialAd(Context context) {
        if (cachedInterstitialAd != null || isInterstitialLoading) {
            Log.d(TAG, "插屏广告已存在或正在加载，跳过");
            return;
        }

        AdConfigResponse.AdConfigData adConfig = AdManager.getAdConfig();
        // A missing or empty insert ID means no interstitial slot is configured, so nothing is
        // requested.
        if (adConfig == null || adConfig.getInsertId() == null || adConfig.getInsertId().isEmpty()) {
            Log.d(TAG, "无插屏广告位ID，跳过预加载");
            return;
        }

        // No retry is scheduled here. Another try needs a later call, for example the preload that
        // runs after an interstitial closes.
        if (!TTAdSdk.isSdkReady()) {
            Log.d(TAG, "SDK未就绪，稍后重试预加载");
            return;
        }

        // The flag is set before the asynchronous request, so a second call that arrives before
        // any callback is skipped by the first check.
        isInterstitialLoading = true;
        Log.d(TAG, "开始预加载插屏广告: " + adConfig.getInsertId());

        TTAdNative ttAdNative = getAdNative(context instanceof Activity ? (Activity) context : null);
        if (ttAdNative == null) {
            isInterstitialLoading = false;
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adConfig.getInsertId())
                .build();

        // Only the callback that carries the ad stores it. The load callback and the no-argument
        // cached callback only log, so the ad becomes showable once its video is cached.
        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "插屏广告预加载错误 - code: " + code + ", message: " + message);
                // Clearing the flag on error lets a later preload try again; without this, every
                // future preload would return early.
                isInterstitialLoading = false;
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                Log.d(TAG, "插屏广告预加载成功，已缓存");
                cachedInterstitialAd = ad;
                isInterstitialLoading = false;
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.d(TAG, "插屏广告加载完成");
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.d(TAG, "插屏广告视频缓存完成");
            }
        });
    }

    /**
     * Shows the cached ad at once if there is one; otherwise it loads a new ad and shows it when
     * its video is cached. The callback receives onAdShow when the SDK reports the ad shown, or
     * onAdFailed with a reason. Closing the ad is not reported to the callback.
     */
    public static void showInterstitialAd(Activity activity, InterstitialAdCallback callback) {
        if (activity == null || activity.isFinishing()) {
            // An invalid Activity is reported straight away on the caller's thread, before any SDK
            // call.
            if (callback != null) callback.onAdFailed("activity无效");
            return;
        }

        if (cachedInterstitialAd != null) {
            Log.d(TAG, "显示缓存的插屏广告");
            // The field is cleared before showing, so this ad object cannot be taken a second time
            // and the next preload is free to fill the slot.
            TTFullScreenVideoAd ad = cachedInterstitialAd;
            cachedInterstitialAd = null;

            ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d(TAG, "插屏广告展示");
                    if (callback != null) callback.onAdShow();
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d(TAG, "插屏广告视频栏点击");
                }

                @Override
                public void onAdClose() {
                    Log.d(TAG, "插屏广告关闭，释放资源");
                    // Closing starts the next preload with the same Activity that was passed in,
                    // so an ad can be ready for the following show.
                    preloadInterstitialAd(activity);
                }

                @Override
                public void onVideoComplete() {
                    Log.d(TAG, "插屏广告视频播放完成");
                }

                @Override
                public void onSkippedVideo() {
                    Log.d(TAG, "插屏广告跳过");
                }
            });

            ad.showFullScreenVideoAd(activity, null, null);
            return;
        }

        // 若当前无缓存广告，则尝试在加载后再展示
        Log.d(TAG, "无缓存广告，开始加载");
        loadAndShowInterstitialAd(activity, callback);
    }

    /**
     * Unlike preload, this path starts the SDK when it is not ready and continues in the start
     * success callback. A failed SDK start is reported as onAdFailed.
     */
    private static void loadAndShowInterstitialAd(Activity activity, InterstitialAdCallback callback) {
        AdConfigResponse.AdConfigData adConfig = AdManager.getAdConfig();
        if (adConfig == null || adConfig.getInsertId() == null || adConfig.getInsertId().isEmpty()) {
            if (callback != null) callback.onAdFailed("无插屏广告位ID");
            return;
        }

        if (!TTAdSdk.isSdkReady()) {
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    // adConfig was read before the SDK start, so the ID used is the one present
                    // when show was called.
                    doLoadAndShowInterstitialAd(activity, adConfig, callback);
                }

                @Override
                public void fail(int code, String msg) {
                    if (callback != null) callback.onAdFailed("SDK启动失败");
                }
            });
            return;
        }

        doLoadAndShowInterstitialAd(activity, adConfig, callback);
    }

    /**
     * Loads a new interstitial without touching the cache or the loading flag, and shows it as
     * soon as its video is cached. If the Activity has finished in the meantime, or the ad is
     * null, nothing is shown and the callback is not called.
     */
    private static void doLoadAndShowInterstitialAd(Activity activity, AdConfigResponse.AdConfigData adConfig, InterstitialAdCallback callback) {
        TTAdNative ttAdNative = getAdNative(activity);
        if (ttAdNative == null) {
            if (callback != null) callback.onAdFailed("创建广告实例失败");
            return;
        }

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adConfig.getInsertId())
                .build();

        ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "插屏广告加载错误 - code: " + code + ", message: " + message);
                if (callback != null) callback.onAdFailed(message);
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // The Activity is checked again because it may have finished while the video
                // loaded.
                if (activity != null && !activity.isFinishing() && ttFullScreenVideoAd != null) {
                    ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                        @Override
                        public void onAdShow() {
                            if (callback != null) callback.onAdShow();
                        }

                        @Override
                        public void onAdVideoBarClick() {
                        }

                        @Override
                        public void onAdClose() {
                            // As on the cached path, closing calls a preload to refill the cache.
                            preloadInterstitialAd(activity);
                        }

                        @Override
                        public void onVideoComplete() {
                        }

                        @Override
                        public void onSkippedVideo() {
                        }
                    });
                    ttFullScreenVideoAd.showFullScreenVideoAd(activity, null, null);
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
            }

            @Override
            public void onFullScreenVideoCached() {
            }
        });
    }

    /**
     * Delegates entirely to showInterstitialAd, so it shows the ad as well as loading it.
     */
    public static void loadInterstitialAd(Activity activity, InterstitialAdCallback callback) {
        showInterstitialAd(activity, callback);
    }

    /**
     * Drops the cached reference and clears the flag. A load already in progress is not cancelled,
     * and its callback may still fill the cache afterwards.
     */
    public static void releaseInterstitialAd() {
        cachedInterstitialAd = null;
        isInterstitialLoading = false;
        Log.d(TAG, "插屏广告资源已释放");
    }

    /**
     * onAdShow follows the SDK's show event. onAdFailed carries either a fixed reason text or the
     * SDK's message, which may be null.
     */
    public interface InterstitialAdCallback {
        void onAdShow();
        void onAdFailed(String errorMsg);
    }

    public interface NativeAdCallback {
        void onAdShow();
        void onAdFailed(String errorMsg);
    }

    /**
     * Only the Banner1 path calls onAdClicked; the plain banner ignores clicks.
     */
    public interface BannerAdCallback {
        void onAdShow();      // 广告展示回调
        void onAdFailed(String errorMsg);
        void onAdClicked();   // 广告点击回调
    }

    /**
     * 加载信息流模板广告
     * @param activity 上下文
     * @param container 广告展示容器
     * @param expectWidth 广告宽度（dp）
     * @param expectHeight 广告高度（dp）
     * @param callback 广告回调
     */
    public static void loadNativeExpressAd(Activity activity, final ViewGroup container, final float expectWidth, final float expectHeight, final NativeAdCallback callback) {
        // Checked before anything else, so an unusable screen or a missing container fails without
        // reading the config or touching the SDK.
        if (activity == null || activity.isFinishing() || container == null) {
            if (callback != null) callback.onAdFailed("参数无效");
            return;
        }

        AdConfigResponse.AdConfigData adConfig = AdManager.getAdConfig();
        if (adConfig == null || adConfig.getNativeId() == null || adConfig.getNativeId().isEmpty()) {
            if (callback != null) callback.onAdFailed("无信息流广告位ID");
            return;
        }

        // When the SDK is not ready it is started and the load continues in success. The try block
        // turns an exception thrown by start into onAdFailed with its message, which can be null.
        if (!TTAdSdk.isSdkReady()) {
            try {
                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        doLoadNativeExpressAd(activity, container, expectWidth, expectHeight, adConfig, callback);
                    }

                    @Override
                    public void fail(int code, String msg) {
                        if (callback != null) callback.onAdFailed("SDK启动失败");
                    }
                });
            } catch (Exception e) {
                if (callback != null) callback.onAdFailed(e.getMessage());
            }
            return;
        }

        doLoadNativeExpressAd(activity, container, expectWidth, expectHeight, adConfig, callback);
    }

    /**
     * Requests exactly one express ad at the given dp size, with mediation load-error detail
     * turned on. It renders the ad and swaps it into the container with a close button. Failures
     * go to onAdFailed. onAdShow comes only from the SDK's show event, not from a successful
     * render.
     */
    private static void doLoadNativeExpressAd(final Activity activity, final ViewGroup container, final float expectWidth, final float expectHeight, AdConfigResponse.AdConfigData adConfig, final NativeAdCallback callback) {
        try {
            TTAdNative ttAdNative = getAdNative(activity);
            if (ttAdNative == null) {
                if (callback != null) callback.onAdFailed("创建广告实例失败");
                return;
            }

            MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder()
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build();

            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(adConfig.getNativeId())
                    .setExpressViewAcceptedSize(expectWidth, expectHeight)
                    .setAdCount(1)
                    .setMediationAdSlot(mediationAdSlot)
                    .build();

            ttAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "信息流广告加载错误 - code: " + code + ", message: " + message);
                    if (callback != null) callback.onAdFailed(message);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    if (ads == null || ads.isEmpty()) {
                        if (callback != null) callback.onAdFailed("无广告返回");
                        return;
                    }

                    // Only the first ad is used, matching setAdCount(1).
                    TTNativeExpressAd ad = ads.get(0);
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdShow(View view, int type) {
                            if (callback != null) callback.onAdShow();
                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            if (callback != null) callback.onAdFailed(msg);
                        }

                        @Override
                        public void onRenderSuccess(final View view, float width, float height) {
                            // Falls back to getExpressAdView when the render callback passes no
                            // view.
                            View adView = view != null ? view : ad.getExpressAdView();
                            if (adView != null && activity != null && !activity.isFinishing() && container != null) {
                                // The view changes go through runOnUiThread because Android views
                                // may only be changed on the main thread.
                                activity.runOnUiThread(() -> {
                                    try {
                                        // Clearing first means a repeated load replaces the
                                        // previous ad instead of stacking a second one in the
                                        // container.
                                        container.removeAllViews();
                                        // The FrameLayout wrapper lets the close button sit over
                                        // the ad's top-end corner, using the gravity set in
                                        // createCloseButton.
                                        FrameLayout wrapper = new FrameLayout(activity);
                                        wrapper.addView(adView);
                                        TextView closeBtn = createCloseButton(activity);
                                        // Close empties and hides the container and destroys the
                                        // ad. The caller's callback is not told.
                                        closeBtn.setOnClickListener(v -> {
                                            container.removeAllViews();
                                            container.setVisibility(View.GONE);
                                            ad.destroy();
                                        });
                                        wrapper.addView(closeBtn);
                                        container.addView(wrapper);
                                        container.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                    }
                                });
                            } else {
                                if (callback != null) callback.onAdFailed("view无效");
                            }
                        }
                    });

                    // render() leads to onRenderSuccess or onRenderFail above. The listener is set
                    // before this call so those events reach it.
                    ad.render();
                }
            });
        } catch (Exception e) {
            // Any exception while building the slot or starting the load is reported as onAdFailed
            // with its message.
            if (callback != null) callback.onAdFailed(e.getMessage());
        }
    }

    /**
     * Builds a 32 dp square with a bold white × on a red background, pinned to the top-end corner
     * with 4 dp top and end margins. At density 3.0 this gives 96 by 96 px with a 12 px margin.
     * The int casts truncate: at density 1.5 the 32 dp becomes exactly 48 px and the margin
     * exactly 6 px, and at density 1.33 the size becomes 42 px.
     */
    private static TextView createCloseButton(Activity activity) {
        TextView closeBtn = new TextView(activity);
        closeBtn.setText("×");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        closeBtn.setTypeface(null, Typeface.BOLD);
        closeBtn.setGravity(Gravity.CENTER);

        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                activity.getResources().getDisplayMetrics());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.END | Gravity.TOP;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                activity.getResources().getDisplayMetrics());
        params.setMargins(0, margin, margin, 0);
        closeBtn.setLayoutParams(params);

        closeBtn.setBackgroundColor(Color.parseColor("#E53935"));

        return closeBtn;
    }


    /**
     * 加载 Banner 广告
     * @param activity 上下文
     * @param container 广告展示容器
     * @param expectWidth 广告宽度（dp）
     * @param expectHeight 广告高度（dp）
     * @param callback 广告回调
     */
    public static void loadBannerAd(Activity activity, final ViewGroup container, final float expectWidth, final float expectHeight, final BannerAdCallback callback) {
        // Same checks and SDK start as loadNativeExpressAd, but it requires getBannerId and
        // continues to doLoadBannerAd.
        if (activity == null || activity.isFinishing() || container == null) {
            if (callback != null) callback.onAdFailed("参数无效");
            return;
        }

        AdConfigResponse.AdConfigData adConfig = AdManager.getAdConfig();
        if (adConfig == null || adConfig.getBannerId() == null || adConfig.getBannerId().isEmpty()) {
            if (callback != null) callback.onAdFailed("无 Banner 广告位 ID");
            return;
        }

        if (!TTAdSdk.isSdkReady()) {
            try {
                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        doLoadBannerAd(activity, container, expectWidth, expectHeight, adConfig, callback);
                    }

                    @Override
                    public void fail(int code, String msg) {
                        if (callback != null) callback.onAdFailed("SDK 启动失败");
                    }
                });
            } catch (Exception e) {
                if (callback != null) callback.onAdFailed(e.getMessage());
            }
            return;
        }

        doLoadBannerAd(activity, container, expectWidth, expectHeight, adConfig, callback);
    }

    /**
     * Same as loadBannerAd, but it reads getBannerId1 and continues to doLoadBannerAd1. That
     * method adds the daily click rule and the z-order handling inside a video player.
     */
    public static void loadBannerAd1(Activity activity, final ViewGroup container, final float expectWidth, final float expectHeight, final BannerAdCallback callback) {
        if (activity == null || activity.isFinishing() || container == null) {
            if (callback != null) callback.onAdFailed("参数无效");
            return;
        }

        AdConfigResponse.AdConfigData adConfig = AdManager.getAdConfig();
        if (adConfig == null || adConfig.getBannerId1() == null || adConfig.getBannerId1().isEmpty()) {
            if (callback != null) callback.onAdFailed("无 Banner1 广告位 ID");
            return;
        }

        if (!TTAdSdk.isSdkReady()) {
            try {
                TTAdSdk.start(new TTAdSdk.Callback() {
                    @Override
                    public void success() {
                        doLoadBannerAd1(activity, container, expectWidth, expectHeight, adConfig, callback);
                    }

                    @Override
                    public void fail(int code, String msg) {
                        if (callback != null) callback.onAdFailed("SDK 启动失败");
                    }
                });
            } catch (Exception e) {
                if (callback != null) callback.onAdFailed(e.getMessage());
            }
            return;
        }

        doLoadBannerAd1(activity, container, expectWidth, expectHeight, adConfig, callback);
    }

    /**
     * Same steps as doLoadNativeExpressAd, but with the banner ID and loadBannerExpressAd. Clicks
     * are ignored, so the banner stays until it is closed or replaced.
     */
    private static void doLoadBannerAd(final Activity activity, final ViewGroup container, final float expectWidth, final float expectHeight, AdConfigResponse.AdConfigData adConfig, final BannerAdCallback callback) {
        try {
            TTAdNative ttAdNative = getAdNative(activity);
            if (ttAdNative == null) {
                if (callback != null) callback.onAdFailed("创建广告实例失败");
                return;
            }

            MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder()
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build();

            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(adConfig.getBannerId())
                    .setExpressViewAcceptedSize(expectWidth, expectHeight)
                    .setAdCount(1)
                    .setMediationAdSlot(mediationAdSlot)
                    .build();

            ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "Banner 广告加载错误 - code: " + code + ", message: " + message);
                    if (callback != null) callback.onAdFailed(message);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    // Without at least one ad nothing can be rendered, so an empty or null list
                    // becomes a failure.
                    if (ads == null || ads.isEmpty()) {
                        if (callback != null) callback.onAdFailed("无广告返回");
                        return;
                    }

                    TTNativeExpressAd ad = ads.get(0);
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdShow(View view, int type) {
                            if (callback != null) callback.onAdShow();
                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            if (callback != null) callback.onAdFailed(msg);
                        }

                        @Override
                        public void onRenderSuccess(final View view, float width, float height) {
                            View adView = view != null ? view : ad.getExpressAdView();
                            if (adView != null && activity != null && !activity.isFinishing() && container != null) {
                                activity.runOnUiThread(() -> {
                                    try {
                                        container.removeAllViews();
                                        FrameLayout wrapper = new FrameLayout(activity);
                                        wrapper.addView(adView);
                                        TextView closeBtn = createCloseButton(activity);
                                        closeBtn.setOnClickListener(v -> {
                                            container.removeAllViews();
                                            container.setVisibility(View.GONE);
                                            ad.destroy();
                                        });
                                        wrapper.addView(closeBtn);
                                        container.addView(wrapper);
                                        container.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                    }
                                });
                            } else {
                                if (callback != null) callback.onAdFailed("view 无效");
                            }
                        }
                    });

                    ad.render();
                }
            });
        } catch (Exception e) {
            if (callback != null) callback.onAdFailed(e.getMessage());
        }
    }

    /**
     * Banner1 variant. Before any SDK work it checks the stored click time. On a click it records
     * the time, tells the callback and removes the ad, so the slot stays empty until the next
     * local midnight.
     */
    private static void doLoadBannerAd1(final Activity activity, final ViewGroup container, final float expectWidth, final float expectHeight, AdConfigResponse.AdConfigData adConfig, final BannerAdCallback callback) {
        try {
            // 检查今天是否已点击过 banner1，如果是，跳过加载
            if (isBanner1ClickedToday(activity)) {
                Log.d(TAG, "今天已点击过 Banner1 广告，跳过加载");
                if (callback != null) callback.onAdFailed("今天已点击过广告");
                return;
            }

            TTAdNative ttAdNative = getAdNative(activity);
            if (ttAdNative == null) {
                if (callback != null) callback.onAdFailed("创建广告实例失败");
                return;
            }

            MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder()
                    .setExtraObject("show_adn_load_error_detail", true)
                    .build();

            // Same slot shape as the other express ads: one ad at the caller's dp size with
            // load-error detail turned on.
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(adConfig.getBannerId1())
                    .setExpressViewAcceptedSize(expectWidth, expectHeight)
                    .setAdCount(1)
                    .setMediationAdSlot(mediationAdSlot)
                    .build();

            ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "Banner1 广告加载错误 - code: " + code + ", message: " + message);
                    if (callback != null) callback.onAdFailed(message);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    if (ads == null || ads.isEmpty()) {
                        if (callback != null) callback.onAdFailed("无广告返回");
                        return;
                    }

                    TTNativeExpressAd ad = ads.get(0);
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdShow(View view, int type) {
                            if (callback != null) callback.onAdShow();
                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                            // 记录 banner1 今天已点击
                            Log.d(TAG, "Banner1 广告被点击");
                            // Stores the click time; the next load compares it in
                            // isBanner1ClickedToday with today's midnight.
                            setBanner1ClickedToday(activity);
                            if (callback != null) callback.onAdClicked();
                            // 关闭并清空 banner1 容器
                            container.removeAllViews();
                            container.setVisibility(View.GONE);
                            // The ad is destroyed after its view has been removed from the
                            // container, the same order the close button uses.
                            ad.destroy();
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            if (callback != null) callback.onAdFailed(msg);
                        }

                        @Override
                        public void onRenderSuccess(final View view, float width, float height) {
                            View adView = view != null ? view : ad.getExpressAdView();
                            if (adView != null && activity != null && !activity.isFinishing() && container != null) {
                                activity.runOnUiThread(() -> {
                                    try {
                                        container.removeAllViews();
                                        FrameLayout wrapper = new FrameLayout(activity);
                                        wrapper.addView(adView);
                                        TextView closeBtn = createCloseButton(activity);
                                        closeBtn.setOnClickListener(v -> {
                                            container.removeAllViews();
                                            container.setVisibility(View.GONE);
                                            ad.destroy();
                                        });
                                        wrapper.addView(closeBtn);
                                        container.addView(wrapper);
                                        container.setVisibility(View.VISIBLE);

                                        // 将 container 置于最上层，位于播放器内时延迟再置顶一次
                                        container.bringToFront();
                                        // Only a player that is the container's direct parent
                                        // triggers the delayed second bringToFront; a player
                                        // further up the view tree does not.
                                        if (container.getParent() instanceof CustomGSYVideoPlayer) {
                                            CustomGSYVideoPlayer player =
                                                    (CustomGSYVideoPlayer) container.getParent();
                                            // The runnable is posted on the player with a fixed
                                            // 200 ms delay, not tied to any player event. It also
                                            // makes the container visible again, unless the ad
                                            // was closed or clicked away meanwhile.
                                            player.postDelayed(() -> {
                                                container.bringToFront();
                                                container.requestLayout();
                                                // Example: if the close button is tapped 150 ms
                                                // after rendering, the container has no children at
                                                // 200 ms and stays GONE. If a newer ad has replaced
                                                // this wrapper, this check fails in the same way.
                                                if (wrapper.getParent() == container) {
                                                    container.setVisibility(View.VISIBLE);
                                                }
                                            }, 200);
                                        }
                                    } catch (Exception e) {
                                    }
                                });
                            } else {
                                if (callback != null) callback.onAdFailed("view 无效");
                            }
                        }
                    });

                    ad.render();
                }
            });
        } catch (Exception e) {
            if (callback != null) callback.onAdFailed(e.getMessage());
        }
    }

    /**
     * 检查 banner1 广告今天是否已点击过
     */
    private static boolean isBanner1ClickedToday(Context context) {
        // A null context counts as not clicked, so the ad still loads.
        if (context == null) return false;
        android.content.SharedPreferences prefs = context.getSharedPreferences("ad_click_record", Context.MODE_PRIVATE);
        // 0 is the default when no click was ever stored, and it is treated as no click.
        long lastClickTime = prefs.getLong("banner1_click_time", 0);
        if (lastClickTime == 0) return false;

        // 获取今天的开始时间（0点）
        Calendar todayStart = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so "today" starts at local
        // midnight. Example: a click stored at 23:50 yesterday is before today's 00:00 and the
        // banner loads again, while a click at 00:05 today blocks it until tomorrow.
        todayStart.set(Calendar.HOUR_OF_DAY, 0);
        todayStart.set(Calendar.MINUTE, 0);
        todayStart.set(Calendar.SECOND, 0);
        todayStart.set(Calendar.MILLISECOND, 0);

        // 如果上次点击时间 >= 今天0点，说明今天已点击过
        return lastClickTime >= todayStart.getTimeInMillis();
    }

    /**
     * 记录 banner1 广告今天被点击
     */
    private static void setBanner1ClickedToday(Context context) {
        if (context == null) return;
        android.content.SharedPreferences prefs = context.getSharedPreferences("ad_click_record", Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the new value is visible to the next getLong
        // on these preferences at once.
        prefs.edit().putLong("banner1_click_time", System.currentTimeMillis()).apply();
        Log.d(TAG, "已记录 Banner1 广告点击时间");
    }
}
