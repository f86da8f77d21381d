/*
 * Sets up the process: onCreate stores the instance and starts Hawk, and the static methods later
 * start statistics and the ad SDK from that instance, so none of them may run before onCreate.
 * onAdConfigReady starts the ad SDK, whose success callback runs preloadSplashAd. The preloaded ad
 * and two flags live in static fields that the getters expose and clearCachedSplashAd resets.
 * getMetaData reads manifest values for the channel name and for the API client.
 */
package sollenia.sollenia.sp.api;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.orhanobut.hawk.Hawk;
import com.umeng.commonsdk.UMConfigure;

import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.model.AdConfigResponse;

/**
 * 应用入口：初始化 Hawk，启动统计与广告 SDK，并预加载开屏广告供启动页复用。
 */
public class App extends Application {

    private static final String TAG = "hhhssaa321336699";
    // 开屏广告加载超时（毫秒）
    private static final int SPLASH_AD_TIME_OUT = 10000;

    private static App instance;

    // 预加载的开屏广告；启动页展示后清除
    private static CSJSplashAd cachedSplashAd;
    /**
     * Set only when rendering succeeds; an ad that has loaded but not yet rendered leaves it
     * false.
     */
    private static boolean splashAdRendered = false;
    /**
     * True from the start of a preload until a load failure or a render success or failure; it
     * stops a second load from starting meanwhile.
     */
    private static boolean splashAdLoading = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // AdManager 与播放器都依赖 Hawk，须在任何页面之前初始化
        Hawk.init(this).build();
    }

    /**
     * 初始化统计 SDK（仅在用户同意协议后调用）
     */
    public static void initUMengSDK() {
        UMConfigure.init(instance, getChannelName());
    }

    /**
     * 广告配置已保存：用配置启动广告 SDK 并预加载开屏广告
     */
    public static void onAdConfigReady() {
        AdConfigResponse.AdConfigData config = AdManager.getAdConfig();
        // A missing config or an empty appId leaves the ad SDK unstarted, so no splash ad is
        // preloaded either.
        if (config == null || config.getAppId() == null || config.getAppId().isEmpty()) {
            Log.d(TAG, "onAdConfigReady: appId为空，不启动广告SDK");
            return;
        }
        TTAdSdk.init(instance, config.getAppId());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.d(TAG, "TTAdSdk.start() success in App");
                preloadSplashAd();
            }

            @Override
            public void fail(int code, String msg) {
                Log.d(TAG, "TTAdSdk.start() fail in App: " + msg);
            }
        });
    }

    /**
     * 预加载开屏广告，渲染成功后缓存
     */
    private static void preloadSplashAd() {
        AdConfigResponse.AdConfigData config = AdManager.getAdConfig();
        if (config == null || config.getSplashId() == null || config.getSplashId().isEmpty()) {
            return;
        }
        // Repeated calls start no new load while one is running or while an ad is already cached.
        if (splashAdLoading || cachedSplashAd != null) {
            return;
        }
        splashAdLoading = true;

        DisplayMetrics displayMetrics = instance.getResources().getDisplayMetrics();
        // Express size is in dp, pixels divided by density: 1080x2400 px at density 3.0 gives
        // 360x800; the image size stays in pixels.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(config.getSplashId())
                .setExpressViewAcceptedSize(displayMetrics.widthPixels / displayMetrics.density,
                        displayMetrics.heightPixels / displayMetrics.density)
                .setImageAcceptedSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .build();
        TTAdSdk.getAdManager().createAdNative(instance).loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
                // Caches the ad as soon as it loads; loading stays true until a render callback
                // ends it.
                cachedSplashAd = ad;
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                Log.d(TAG, "预加载开屏广告失败: " + (error != null ? error.getMsg() : "unknown"));
                cachedSplashAd = null;
                splashAdLoading = false;
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                cachedSplashAd = ad;
                splashAdRendered = true;
                splashAdLoading = false;
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                Log.d(TAG, "预加载开屏广告渲染失败: " + (error != null ? error.getMsg() : "unknown"));
                cachedSplashAd = null;
                splashAdRendered = false;
                splashAdLoading = false;
            }
        }, SPLASH_AD_TIME_OUT);
    }

    public static CSJSplashAd getCachedSplashAd() {
        return cachedSplashAd;
    }

    public static boolean isSplashAdRendered() {
        return splashAdRendered;
    }

    public static boolean isSplashAdLoading() {
        return splashAdLoading;
    }

    /**
     * Resets the ad and the rendered flag but not the loading flag, so the next preload runs only
     * once no load is in progress.
     */
    public static void clearCachedSplashAd() {
        cachedSplashAd = null;
        splashAdRendered = false;
    }

    /**
     * 渠道名取自 manifest 的 UMENG_CHANNEL，缺省为 "umeng"（与启动页一致）
     */
    private static String getChannelName() {
        String channel = getMetaData("UMENG_CHANNEL");
        return channel != null ? channel : "umeng";
    }

    /**
     * The app's manifest meta-data value under key, or null when there is none.
     */
    static String getMetaData(String key) {
        // Any failure returns null, including a manifest without a meta-data bundle, where
        // metaData is null; Bundle.getString also returns null for an absent key.
        try {
            ApplicationInfo info = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(key);
        } catch (Exception e) {
            Log.e(TAG, "读取 meta-data 失败：" + key + " " + e.getMessage());
            return null;
        }
    }
}
