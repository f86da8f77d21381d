/*
 * Runs the launch screen: it gates entry on a stored agreement flag, asks a config service for a
 * base URL for this app's channel, then either shows a splash ad or goes straight to MainActivity.
 * Control runs from onCreate (or the agreement dialog) to fetchBaseUrlAndEnterApp and then
 * enterApp, which calls enterMainActivity or startSdkAndLoadAd. The ad path reuses an ad preloaded
 * by App, polls every 200 ms for that ad or for SDK readiness, or loads a fresh ad. The shared
 * flags hasJumped, isShowingAd and splashAdRequested make the activity leave at most once, stay
 * while an ad is visible, and request a fresh ad only once. A 12 s timer posted on mainHandler is
 * the backstop that forces the jump if no ad appears.
 */
package sollenia.sollenia.sp.Activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.api.App;
import sollenia.sollenia.sp.cache.DataPreloader;
import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.model.BaseUrlResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 启动页Activity
 * 负责：获取 BASE_URL、显示开屏广告
 */
public class JiujiuqdActivity extends AppCompatActivity {

    /**
     * Log tag used by every log line in this activity.
     */
    private static final String TAG = "hhhssaa321336699";
    /**
     * Preferences file and key that record whether the user accepted the agreement; a missing key
     * reads as false, so the dialog shows until the user accepts.
     */
    private static final String PREFS_NAME = "AgreementPrefs";
    private static final String AGREEMENT_KEY = "user_agreed";

    // 广告超时时间（毫秒）
    private static final int AD_TIME_OUT = 10000;
    // 总超时时间（毫秒）
    private static final int TOTAL_TIMEOUT_MS = 12000;

    // 开屏广告布局容器
    private FrameLayout splashContainer;
    // 启动页内容布局
    private View splashContent;

    // 穿山甲开屏广告
    private CSJSplashAd mSplashAd;
    /**
     * Becomes true only in enterMainActivity; every delayed task and callback checks it, so no
     * further work starts once the jump has been scheduled.
     */
    private boolean hasJumped = false;
    /**
     * True from showSplashAd until the ad closes or a failure or timeout path clears it; while it
     * is true enterMainActivity returns without jumping, so each exit path must reset it first.
     */
    private boolean isShowingAd = false;
    /**
     * Set by the first loadSplashAd, so the SDK start callback and the readiness poll in
     * waitForSdkReady load the splash ad only once between them.
     */
    private boolean splashAdRequested = false;

    /**
     * Main-looper handler used for the total timeout and the 200 ms polls; onDestroy removes
     * everything still posted on it.
     */
    private Handler mainHandler;
    /**
     * Pending total-timeout task, kept so cancelTotalTimeout can remove it; null when none is
     * pending.
     */
    private Runnable totalTimeoutRunnable;

    /**
     * Overwritten from getActualWhite on a successful base-URL reply, even when that reply carries
     * no usable URL; otherwise it keeps 1, and being static it outlives this activity.
     */
    public static int WHITE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "JiujiuqdActivity onCreate 开始");
        // The window is switched to fullscreen before setContentView inflates the layout.
        setFullScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiujiuqd);

        // Created before either branch below, because the ad path posts its timeout and polls on
        // it.
        mainHandler = new Handler(Looper.getMainLooper());

        splashContainer = findViewById(R.id.splash_ad_container);
        splashContent = findViewById(R.id.splash_content);

        Log.d(TAG, "splashContainer=" + (splashContainer != null ? "已找到" : "未找到"));

        // 检查用户是否已同意协议
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean hasAgreed = prefs.getBoolean(AGREEMENT_KEY, false);
        Log.d(TAG, "用户协议状态: hasAgreed=" + hasAgreed);

        // Both branches call App.initUMengSDK only once agreement is known, then continue the same
        // way.
        if (hasAgreed) {
            Log.d(TAG, "用户已同意协议，获取BASE_URL并进入");
            App.initUMengSDK();
            fetchBaseUrlAndEnterApp();
        } else {
            Log.d(TAG, "用户未同意协议，显示协议对话框");
            showAgreementDialog();
        }
    }

    private void setFullScreen() {
        // On API 30 and above content draws behind transparent system bars; older versions hide
        // the status bar with the fullscreen flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void showAgreementDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_agreement, null);
        builder.setView(view);

        // Acceptance is written with apply, which saves in the background, and the flow continues
        // at once exactly as for a user who had already agreed.
        builder.setPositiveButton("同意并继续", (dialog, which) -> {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AGREEMENT_KEY, true);
            editor.apply();

            App.initUMengSDK();
            fetchBaseUrlAndEnterApp();
        });

        builder.setNegativeButton("退出应用", (dialog, which) -> {
            finish();
            System.exit(0);
        });

        // Back presses and outside taps cannot dismiss the dialog, so the user must choose one of
        // its two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        // The agreement and privacy rows each open XyActivity with a document address and a title;
        // a listener is attached only if the row exists in the inflated layout, and the dialog
        // stays open underneath.
        LinearLayout userAgreementLayout = view.findViewById(R.id.user_agreement_layout);
        if (userAgreementLayout != null) {
            userAgreementLayout.setOnClickListener(v -> {
                Intent intent = new Intent(JiujiuqdActivity.this, XyActivity.class);
                intent.putExtra("txturl", "https://app.example/xieyi/yonghuxieyi.html");
                intent.putExtra("txtname", "用户协议");
                startActivity(intent);
            });
        }

        LinearLayout privacyPolicyLayout = view.findViewById(R.id.privacy_policy_layout);
        if (privacyPolicyLayout != null) {
            privacyPolicyLayout.setOnClickListener(v -> {
                Intent intent = new Intent(JiujiuqdActivity.this, XyActivity.class);
                intent.putExtra("txturl", "https://app.example/xieyi/yszc.html");
                intent.putExtra("txtname", "隐私政策");
                startActivity(intent);
            });
        }
    }

    /**
     * 获取BASE_URL并进入应用
     */
    private void fetchBaseUrlAndEnterApp() {
        Log.d(TAG, "fetchBaseUrlAndEnterApp() 开始获取 BASE_URL");

        // This timer only shows a toast after 10 s; leaving the splash screen depends on
        // onResponse or onFailure. Both callbacks remove it so it cannot fire after a reply.
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        Runnable timeoutRunnable = () -> {
            Log.d(TAG, "获取 BASE_URL 超时，使用默认 URL 进入应用");
            Toast.makeText(JiujiuqdActivity.this, "网络请求超时", Toast.LENGTH_SHORT).show();
        };
        timeoutHandler.postDelayed(timeoutRunnable, 10000L);

        // 获取当前渠道
        String channel = getChannelName();
        Log.d(TAG, "当前渠道：" + channel);

        // The call is enqueued, so this method returns immediately and leaves the screen only
        // through one of the two callbacks.
        ApiClient.getConfigApiService().getWhiteServer(channel).enqueue(new Callback<BaseUrlResponse>() {
            @Override
            public void onResponse(Call<BaseUrlResponse> call, Response<BaseUrlResponse> response) {
                timeoutHandler.removeCallbacks(timeoutRunnable);

                // A 2xx reply with a body applies its URL only if it is non-empty, otherwise
                // ApiClient keeps its current base URL; a non-2xx reply falls through to the fixed
                // fallback address below.
                if (response.isSuccessful() && response.body() != null) {
                    BaseUrlResponse baseUrlResponse = response.body();
                    String baseUrl = baseUrlResponse.getActualUrl();
                    WHITE = baseUrlResponse.getActualWhite();

                    Log.d(TAG, "isWhiteServer 接口返回：code=" + baseUrlResponse.getCode()
                            + ", msg=" + baseUrlResponse.getMsg()
                            + ", white=" + baseUrlResponse.getActualWhite()
                            + ", ip=" + baseUrlResponse.ip
                            + ", meg=" + baseUrlResponse.meg
                            + ", url=" + baseUrl);

                    if (baseUrl != null && !baseUrl.isEmpty()) {
                        ApiClient.updateBaseUrl(baseUrl);
                        Log.d(TAG, "BASE_URL 已更新为：" + ApiClient.BASE_URL);
                        Log.d(TAG, "服务器信息 - IP: " + baseUrlResponse.ip + ", 消息：" + baseUrlResponse.meg);
                    }
                } else {
                    // Only an HTTP error reply switches to this fixed address; a network failure
                    // in onFailure leaves the base URL unchanged.
                    ApiClient.updateBaseUrl("http://api.example:8090/");
                    Log.d(TAG, "isWhiteServer 接口请求失败：response=" + response.code());
                }

                // Every reply outcome, with or without a new URL, continues into enterApp.
                enterApp();
            }

            @Override
            public void onFailure(Call<BaseUrlResponse> call, Throwable t) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
                Log.d(TAG, "isWhiteServer 接口请求失败：" + t.getMessage());
                Toast.makeText(JiujiuqdActivity.this, "网络请求失败", Toast.LENGTH_SHORT).show();
                // A failed request keeps ApiClient's current base URL and still enters the app.
                enterApp();
            }
        });
    }

    /**
     * 获取渠道名称
     */
    private String getChannelName() {
        // Returned unchanged when the manifest has no UMENG_CHANNEL entry or the lookup throws.
        String channel = "umeng";
        try {
            ApplicationInfo info = getApplicationContext().getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data at all, metaData is null and the resulting
            // exception is caught below, keeping the default.
            String metaChannel = info.metaData.getString("UMENG_CHANNEL");
            if (metaChannel != null) {
                channel = metaChannel;
            }
        } catch (Exception e) {
            Log.e(TAG, "获取渠道失败，使用默认值：" + e.getMessage());
        }
        return channel;
    }

    /**
     * 进入应用（核心逻辑）
     * 流程：预加载数据 -> 拉取广告配置 -> 判断并加载开屏广告
     */
    private void enterApp() {
        Log.d(TAG, "enterApp() 开始");

        // Guards against entering again once the jump is scheduled or the activity is finishing.
        if (hasJumped || isFinishing()) {
            return;
        }

        // 1. 预加载数据
        DataPreloader.getInstance().startPreload(null);

        // 2. 拉取广告配置
        fetchAdConfig();

        // 3. 判断是否显示广告
        boolean hasAdConfig = AdManager.hasAdConfig();
        boolean firstLaunch = AdManager.isFirstLaunch();
        // An ad is shown only when a config is stored and this is not the first launch; for
        // example a first launch with a stored config still goes straight to MainActivity.
        boolean shouldShowAd = hasAdConfig && !firstLaunch;

        Log.d(TAG, "广告判断: hasAdConfig=" + hasAdConfig
                + ", isFirstLaunch=" + firstLaunch
                + ", shouldShowAd=" + shouldShowAd);

        if (shouldShowAd) {
            Log.d(TAG, "条件满足，准备加载开屏广告");
            startSdkAndLoadAd();
        } else {
            Log.d(TAG, "条件不满足，直接进入主界面");
            enterMainActivity();
        }

        Log.d(TAG, "enterApp() 结束");
    }

    /**
     * 拉取广告配置
     */
    private void fetchAdConfig() {
        Log.d(TAG, "fetchAdConfig() 开始请求后端接口");
        ApiClient.getApiService().getAdConfig().enqueue(new Callback<AdConfigResponse>() {
            @Override
            public void onResponse(Call<AdConfigResponse> call, Response<AdConfigResponse> response) {
                Log.d(TAG, "fetchAdConfig onResponse: isSuccessful=" + response.isSuccessful());
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "fetchAdConfig: code=" + response.body().getCode()
                            + ", msg=" + response.body().getMsg());
                    // Only code 1 with non-null data counts as success; any other code, empty body
                    // or failure leaves the stored config as it was.
                    if (response.body().getCode() == 1 && response.body().getData() != null) {
                        AdConfigResponse.AdConfigData data = response.body().getData();
                        Log.d(TAG, "广告配置获取成功, appId=" + data.getAppId()
                                + ", splashId=" + data.getSplashId()
                                + ", insertId=" + data.getInsertId()
                                + ", nativeId=" + data.getNativeId()
                                + ", bannerId=" + data.getBannerId());
                        // The config is saved before App is notified, so App.onAdConfigReady runs
                        // with the new values already stored.
                        AdManager.saveAdConfig(data);
                        App.onAdConfigReady();
                    }
                }
            }

            @Override
            public void onFailure(Call<AdConfigResponse> call, Throwable t) {
                Log.d(TAG, "广告配置请求失败: " + t.getMessage(), t);
            }
        });
    }

    /**
     * 启动 SDK并加载开屏广告
     * 复用App中可能已预加载的广告
     */
    private void startSdkAndLoadAd() {
        Log.d(TAG, "startSdkAndLoadAd() 开始");

        AdConfigResponse.AdConfigData adConfig = AdManager.getAdConfig();

        // 检查广告配置
        if (adConfig == null || adConfig.getSplashId() == null || adConfig.getSplashId().isEmpty()) {
            Log.d(TAG, "广告配置无效（splashId为空），跳过广告");
            enterMainActivity();
            return;
        }

        // 设置总超时
        totalTimeoutRunnable = () -> {
            if (!hasJumped) {
                Log.d(TAG, "广告总超时触发，强制进入主界面");
                isShowingAd = false;
                enterMainActivity();
            }
        };
        mainHandler.postDelayed(totalTimeoutRunnable, TOTAL_TIMEOUT_MS);

        // 检查是否有预加载的广告
        CSJSplashAd cachedAd = App.getCachedSplashAd();

        // Three cases: a cached and rendered ad is shown now; an ad still loading, or cached but
        // not yet rendered, is polled for; with neither, this activity loads its own ad once the
        // SDK is ready.
        if (cachedAd != null && App.isSplashAdRendered()) {
            // 复用预加载的广告
            Log.d(TAG, "使用缓存的开屏广告（已渲染）");
            showSplashAd(cachedAd, true);
            return;
        }

        if (App.isSplashAdLoading() || cachedAd != null) {
            // 广告正在加载或渲染，等待
            Log.d(TAG, "开屏广告正在加载/渲染中，等待...");
            waitForCachedAd(0);
            return;
        }

        // 检查 SDK 是否就绪
        if (TTAdSdk.isSdkReady()) {
            Log.d(TAG, "SDK已就绪，直接加载开屏广告");
            loadSplashAd();
        } else {
            Log.d(TAG, "SDK未就绪，等待...");
            waitForSdkReady(0);
        }
    }

    /**
     * 等待 SDK 就绪
     */
    private void waitForSdkReady(int retryCount) {
        if (hasJumped || isFinishing()) {
            return;
        }

        // 30 polls of 200 ms give about 6 s, which ends before the 12 s total timeout.
        if (retryCount >= 30) { // 最多等待 6 秒
            Log.d(TAG, "等待SDK就绪超时，直接进入");
            enterMainActivity();
            return;
        }

        mainHandler.postDelayed(() -> {
            if (hasJumped || isFinishing()) {
                return;
            }

            if (TTAdSdk.isSdkReady()) {
                Log.d(TAG, "SDK已就绪，加载开屏广告");
                loadSplashAd();
            } else {
                // 主动调用 TTAdSdk.start()
                if (retryCount == 0 || retryCount == 15) {
                    Log.d(TAG, "主动调用TTAdSdk.start()...");
                    TTAdSdk.start(new TTAdSdk.Callback() {
                        @Override
                        public void success() {
                            Log.d(TAG, "TTAdSdk.start() success in waitForSdkReady");
                            runOnUiThread(() -> {
                                if (!hasJumped && !isFinishing()) {
                                    loadSplashAd();
                                }
                            });
                        }

                        @Override
                        public void fail(int code, String msg) {
                            Log.d(TAG, "TTAdSdk.start() fail: " + msg);
                        }
                    });
                }
                // The next poll is posted from inside this one, so only one polling chain runs at
                // a time.
                waitForSdkReady(retryCount + 1);
            }
        }, 200);
    }

    /**
     * 等待缓存的广告
     */
    private void waitForCachedAd(int retryCount) {
        if (hasJumped || isFinishing()) {
            return;
        }

        if (retryCount >= 30) { // 最多等待 6 秒
            Log.d(TAG, "等待缓存广告超时，直接进入");
            enterMainActivity();
            return;
        }

        mainHandler.postDelayed(() -> {
            if (hasJumped || isFinishing()) {
                return;
            }

            CSJSplashAd cachedAd = App.getCachedSplashAd();
            // A rendered ad is shown; an ad neither loading nor cached means the preload ended
            // without one; anything else, such as loaded but not rendered, waits another 200 ms.
            if (cachedAd != null && App.isSplashAdRendered()) {
                Log.d(TAG, "缓存广告就绪，展示");
                showSplashAd(cachedAd, true);
            } else if (!App.isSplashAdLoading() && cachedAd == null) {
                // 广告加载失败或为空
                Log.d(TAG, "缓存广告加载失败，直接进入");
                enterMainActivity();
            } else {
                waitForCachedAd(retryCount + 1);
            }
        }, 200);
    }

    /**
     * 展示开屏广告
     */
    private void showSplashAd(CSJSplashAd splashAd, boolean isCached) {
        if (hasJumped || isFinishing()) {
            return;
        }

        // Set before the ad is attached so that no other path jumps away while it is on screen.
        isShowingAd = true;
        mSplashAd = splashAd;

        // 隐藏内容，显示广告容器
        if (splashContent != null) {
            splashContent.setVisibility(View.GONE);
        }
        splashContainer.setVisibility(View.VISIBLE);

        // 设置广告监听器
        splashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                Log.d(TAG, "开屏广告已展示");
                // Once the ad is visible the 12 s backstop is dropped, and leaving depends on
                // onSplashAdClose.
                cancelTotalTimeout();
            }

            @Override
            public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                Log.d(TAG, "开屏广告被点击");
            }

            @Override
            public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                Log.d(TAG, "开屏广告关闭, closeType=" + closeType);
                isShowingAd = false;
                // Clearing here also covers a freshly loaded ad, which is not cleared when it is
                // shown.
                App.clearCachedSplashAd();
                enterMainActivity();
            }
        });

        // 显示广告
        splashAd.showSplashView(splashContainer);

        // 清除缓存
        if (isCached) {
            App.clearCachedSplashAd();
        }
    }

    /**
     * 加载开屏广告
     */
    private void loadSplashAd() {
        Log.d(TAG, "loadSplashAd() 开始");
        // splashAdRequested is set before any asynchronous step, so a start callback and a poll
        // that both arrive here load only one ad.
        if (hasJumped || isFinishing() || splashAdRequested) {
            return;
        }
        splashAdRequested = true;

        AdConfigResponse.AdConfigData adConfig = AdManager.getAdConfig();
        if (adConfig == null || adConfig.getSplashId() == null) {
            Log.d(TAG, "loadSplashAd: adConfig无效，直接进入");
            enterMainActivity();
            return;
        }

        // 再次确保 SDK 已就绪
        if (!TTAdSdk.isSdkReady()) {
            Log.d(TAG, "穿山甲SDK未就绪，尝试启动...");

            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Log.d(TAG, "TTAdSdk.start() success in loadSplashAd");
                    // The load is moved onto the main thread because it builds views from this
                    // activity.
                    runOnUiThread(() -> doLoadSplashAd(adConfig));
                }

                @Override
                public void fail(int code, String msg) {
                    Log.d(TAG, "TTAdSdk.start() fail in loadSplashAd: " + msg);
                    // SDK 初始化失败，直接进入主界面
                    enterMainActivity();
                }
            });
            return;
        }

        doLoadSplashAd(adConfig);
    }

    /**
     * 执行广告加载
     */
    private void doLoadSplashAd(AdConfigResponse.AdConfigData adConfig) {
        if (hasJumped || isFinishing()) {
            return;
        }

        // Any exception while building or submitting the request takes the same exit as a load
        // failure.
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // The express size is given in dp and the image size in pixels; for example a
            // 1080×2400 px screen at density 3.0 gives 360×800 dp.
            float expressViewWidth = width / displayMetrics.density;
            float expressViewHeight = height / displayMetrics.density;
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(JiujiuqdActivity.this);
            String splashId = adConfig.getSplashId();
            Log.d(TAG, "加载开屏广告, splashId=" + splashId);
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(splashId)
                    .setExpressViewAcceptedSize(expressViewWidth,expressViewHeight)
                    .setImageAcceptedSize(width, height)
                    .build();
            // Loading and rendering report separately: load success only stores the ad, and the ad
            // is shown on render success.
            adNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
                @Override
                public void onSplashLoadSuccess(CSJSplashAd splashAd) {
                    Log.d(TAG, "onSplashLoadSuccess");
                    mSplashAd = splashAd;
                }

                @Override
                public void onSplashLoadFail(CSJAdError error) {
                    Log.d(TAG, "onSplashLoadFail: " + (error != null ? error.getMsg() : "unknown"));
                    // Each failure hides the ad container and clears isShowingAd before calling
                    // enterMainActivity, which would otherwise refuse to jump.
                    splashContainer.setVisibility(View.GONE);
                    isShowingAd = false;
                    enterMainActivity();
                }

                @Override
                public void onSplashRenderSuccess(CSJSplashAd splashAd) {
                    Log.d(TAG, "onSplashRenderSuccess");
                    if (!hasJumped && !isFinishing()) {
                        showSplashAd(splashAd, false);
                    }
                }

                @Override
                public void onSplashRenderFail(CSJSplashAd splashAd, CSJAdError error) {
                    Log.d(TAG, "onSplashRenderFail: " + (error != null ? error.getMsg() : "unknown"));
                    splashContainer.setVisibility(View.GONE);
                    isShowingAd = false;
                    enterMainActivity();
                }
            }, AD_TIME_OUT);
        } catch (Exception e) {
            Log.e(TAG, "加载开屏广告异常: " + e.getMessage(), e);
            splashContainer.setVisibility(View.GONE);
            isShowingAd = false;
            enterMainActivity();
        }
    }

    /**
     * 取消总超时
     */
    private void cancelTotalTimeout() {
        // Can be called any number of times; clearing the field makes later calls do nothing.
        if (totalTimeoutRunnable != null && mainHandler != null) {
            mainHandler.removeCallbacks(totalTimeoutRunnable);
            totalTimeoutRunnable = null;
        }
    }

    /**
     * 进入主界面
     */
    private void enterMainActivity() {
        Log.d(TAG, "enterMainActivity() hasJumped=" + hasJumped + ", isShowingAd=" + isShowingAd);

        // 关键：如果广告正在展示，不要跳转
        if (isShowingAd) {
            Log.d(TAG, "enterMainActivity: 广告正在展示，不跳转");
            return;
        }

        if (hasJumped || isFinishing()) {
            return;
        }
        // Set before the jump is posted, so any call made in the meantime returns at the check
        // above.
        hasJumped = true;
        cancelTotalTimeout();

        Log.d(TAG, "enterMainActivity: 立即跳转");

        // runOnUiThread runs the block at once on the main thread or posts it there from any other
        // thread, so callers on any thread are handled.
        runOnUiThread(() -> {
            if (splashContainer != null) {
                splashContainer.removeAllViews();
            }
            Intent intent = new Intent(JiujiuqdActivity.this, MainActivity.class);
            startActivity(intent);
            // Passing 0 for both animations makes the switch to MainActivity instant.
            overridePendingTransition(0, 0);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        cancelTotalTimeout();
        // Removes every pending poll and delayed load along with the timeout, so none of them runs
        // against a destroyed activity.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        // Ad views are detached from the container after the superclass teardown.
        if (splashContainer != null) {
            splashContainer.removeAllViews();
        }
    }
}
