/*
 * Shows one video's detail page and plays its episodes. It reads the video id, start position and
 * episode from the Intent and fetches the video detail with Retrofit. It splits the chosen
 * source's URL string on '#' into "name$url" episodes, and sends each episode URL through
 * parseVideo before the GSY player gets it. Playback history is queried on a worker thread during
 * the detail request and joined before a source and episode are picked; onPrepared seeks to the
 * saved spot, and saves keep one Room row per video. A 15-second prepare timeout and play errors
 * both lead to autoSwitchSourceOnError, which steps through the sources until each has failed
 * once. The same screen also handles touch gestures, favorites, episode downloads, ads and a
 * CaiNiXiHuan recommendation grid cached in Hawk; isInForeground stops late network callbacks from
 * starting playback.
 */
package sollenia.sollenia.sp.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.orhanobut.hawk.Hawk;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdHelper;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.adapter.CaiNiXiHuanAdapter;
import sollenia.sollenia.sp.adapter.DownloadSelectAdapter;
import sollenia.sollenia.sp.adapter.EpisodeAdapter;
import sollenia.sollenia.sp.adapter.EpisodeGridAdapter;
import sollenia.sollenia.sp.adapter.PlaySourceAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.model.DownloadTask;
import sollenia.sollenia.sp.model.Favorite;
import sollenia.sollenia.sp.model.ParseVideoResponse;
import sollenia.sollenia.sp.model.PlayHistory;
import sollenia.sollenia.sp.model.VideoDetailData;
import sollenia.sollenia.sp.model.VideoDetailResponse;
import sollenia.sollenia.sp.model.VideoListResponse;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.model.VodUrlWithPlayer;
import sollenia.sollenia.sp.player.CustomGSYVideoPlayer;
import sollenia.sollenia.sp.player.GSYPlayerManager;

import jp.wasabeef.glide.transformations.BlurTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * Set to true by startPlayTimeout and cleared by onPrepared, onPlayError and the timeout
     * itself. The timeout runnable switches source only while this is true and isPrepared is still
     * false, so a prepare that finishes late does not also trigger a source switch.
     */
    private boolean isWaitingForPrepare = false; // 标记是否正在等待prepare
    // 核心属性
    private GSYVideoOptionBuilder gsyVideoOptionBuilder;
    private OrientationUtils orientationUtils;
    private SeekBar seekBar;

    // 播放控制
    private CustomGSYVideoPlayer gsyVideoPlayer;
    private ImageView btnPrevEpisode, btnNextEpisode;

    private ImageView ivVideoBg;
    // 基础UI
    private TextView  tvVideoRemarks,tvVideoTitle, tvVideoScore, tvVodArea, nianfen, tvTitle, tvFavorite;
    private ImageView btnBack;
    private TextView tvTimeDisplay;
    // 选集按钮
    private TextView tvSelectEpisode;
    private Runnable hideTimeDisplayRunnable;
    private AudioManager audioManager;
    private float screenWidth; // 屏幕宽度
    // 成员变量
    private Handler handler;
    private Runnable speedUpAnimationRunnable;
    private Runnable updateProgressRunnable;
    private Runnable playTimeoutRunnable;
    // 收藏功能
    private ImageView ivFavorite;
    private LinearLayout favoriteLayout;
    // 顶部控制层
    private TextView tvReverseOrder;
    // 列表与适配器
    private RecyclerView recyclerViewPlaySources, recyclerViewEpisodes;
    private RecyclerView recyclerViewCaiNiXiHuan; // 猜你喜欢列表
    private TextView tvRefreshCaiNiXiHuan; // 换一批按钮
    private LinearLayout caiNiXiHuanLayout; // 整个猜你喜欢模块容器
    private CaiNiXiHuanAdapter caiNiXiHuanAdapter; // 猜你喜欢适配器
    private PlaySourceAdapter playSourceAdapter;
    private EpisodeAdapter episodeAdapter;
    // 加载与广告
    private FrameLayout loadingLayout, nativeAdContainer, bannerAdContainer;
    private FrameLayout bofang,banner_ad_container1; private LinearLayout xiangqing,touping;

    private Dialog bottomEpisodeDialog;
    private Dialog sideEpisodeDialog;
    private RecyclerView recyclerViewEpisodeGridSide;
    private EpisodeGridAdapter episodeGridAdapterSide;

    private Dialog downloadSelectDialog;
    private DownloadSelectAdapter downloadSelectAdapter;
    private TextView tvSelectedCount;
    // 请求下载权限的请求码
    private static final int REQUEST_DOWNLOAD_PERMISSIONS = 1001;
    private PopupWindow episodePopupWindow;
    private RecyclerView recyclerViewEpisodeGridBottom;
    private EpisodeGridAdapter episodeGridAdapterBottom;
    // 视频信息对话框相关成员变量
    private Dialog videoInfoDialog;
    private static final long SEEK_STEP_MS = 3000;      // 快进/快退步长（3秒）
    private static final float SEEK_THRESHOLD = 200f;   // 左右滑动灵敏度（越大越难触发）
    // 缓存相关
    private static final String CACHE_KEY_PREFIX = "CAI_NI_XI_HUAN_";
    /**
     * Measured in seconds: 24 * 60 * 60 = 86,400. It is compared with System.currentTimeMillis() /
     * 1000, and the time stored beside each cache entry uses the same unit.
     */
    private static final long CACHE_EXPIRE_TIME = 24 * 60 * 60; // 24小时缓存（单位：秒）
    /**
     * Units are the pixel distances that touch gestures add up; the accumulated movement must
     * reach 25 in either direction before one ADJUST_STEP is applied.
     */
    private static final float ADJUST_THRESHOLD = 25f; // 滑动灵敏度阈值（值越小越灵敏）
    /**
     * For brightness this is added straight to screenBrightness, which runs from 0 to 1. For
     * volume it is multiplied by the stream's maximum and truncated, with a floor of one level: a
     * maximum of 15 gives 0.15, which truncates to 0 and is raised to 1.
     */
    private static final float ADJUST_STEP = 0.01f;    // 每次调整的步长（亮度 0.01=1%，音量 0.01=1%）

    // 数据与状态
    private List<String> currentEpisodes = new ArrayList<>();
    private List<VodUrlWithPlayer> playSources = new ArrayList<>();
    private List<VideoModel> caiNiXiHuanList = new ArrayList<>(); // 猜你喜欢数据列表
    private boolean isReverseOrder = false;
    private boolean isSpeedUpMode = false;
    private boolean isLongPressDetected = false;
    private boolean isScrolling = false;
    /**
     * Always an index into currentEpisodes in natural order. It is written by the Intent, by the
     * history thread, by episode clicks, by prev/next and by auto-advance, and most play paths
     * read it when they build titles and save history.
     */
    private int currentEpisodeIndex = 0;
    /**
     * Matched by index with SPEED_OPTIONS, so label i describes speed i; the speed dialog depends
     * on both arrays having the same length and order.
     */
    private static final String[] SPEED_LABELS = {"0.5x", "0.75x", "1.0x(正常)", "1.25x", "1.5x", "2.0x", "3.0x"};
    private static final int PLAY_TIMEOUT_MS = 15000; // 15秒超时
    private GestureDetector gestureDetector;
    private float initialTouchX = 0;
    private float initialTouchY = 0;
    private float lastTouchY = 0;
    /**
     * Index into resizeModeNames and resizeModeValues. onScaleClick moves it forward modulo the
     * array length and passes the matching value to GSYVideoType.setShowType.
     */
    private int currentResizeMode = 0; // 0:原始比例, 1:16:9, 2:4:3, 3:填充屏幕, 4:原始
    private int[] resizeModeValues = {0, 1, 2, 3, 4};
    private String[] resizeModeNames = {"原始比例", "16:9", "4:3", "填充屏幕", "原始"};
    /**
     * Each of these accumulators is multiplied by 0.7 after a step is applied, so part of the
     * travel carries over into the next step instead of starting again from zero.
     */
    private float brightnessAccumulator = 0f; // 亮度滑动累积值
    private float volumeAccumulator = 0f;     // 音量滑动累积值
    private float seekAccumulator = 0f;       // 快进/快退累积值
    // 播放状态
    private long playbackPosition = 0;
    private int currentWindow = 0;
    private boolean playWhenReady = true;
    /**
     * Set from the parse response: "ijk", compared without regard to case, gives "ijk"; any other
     * value, and every parse failure, gives "exo".
     */
    private String currentPlayerType = "exo"; // 当前播放器内核：exo 或 ijk
    /**
     * Set to true only in onPrepared. It is cleared before a new URL is played and when a source
     * is released, and onResume uses it to choose between resuming and restarting playback.
     */
    private boolean isPrepared = false;       // 播放器是否准备就绪

    // 视频信息
    private VideoDetailData currentVideoDetailData;
    private String currentVideoUrl;
    private int videoId;
    private boolean isVerticalVideo = false;   // 是否为竖屏视频
    // 收藏状态
    private boolean isFavorite = false;
    // Activity生命周期状态
    private long tempPlaybackPosition = 0;
    private int tempCurrentWindow = 0;
    private boolean tempPlayWhenReady = true;
    /**
     * Set to true in onResume and false in onPause. startPlayWithUrl, playWithGSY,
     * switchToNextSource, autoSwitchSourceOnError and auto-advance all check it, so a parse
     * callback that arrives while the page is in the background does not start playback.
     */
    private boolean isInForeground = false; // Activity 是否在前台
    /**
     * When true, playWithGSY skips its save and loadEpisodes plays currentEpisodeIndex at
     * restorePosition instead of looking at cachedPlayHistory or starting at the first episode.
     */
    private boolean isRestoringHistory = false; // 是否正在恢复播放记录

    // 数据库
    private AppDatabase appDatabase;
    private PlayHistoryDao playHistoryDao;
    private FavoriteDao favoriteDao;

    // 视频信息
    private int currentPlaySourceIndex = 0;
    private String coverImageUrl = "";

    private static final int MAX_RETRY_COUNT = 0; // 不重试，直接切换源
    private int playErrorRetryCount = 0; // 当前重试次数
    /**
     * Worked case with three sources: the first failure makes it 1 and switches, the second makes
     * it 2 and switches, and the third reaches 3, which is at least the source count, so it resets
     * to 0 and stops. onPrepared also resets it to 0.
     */
    private int failedSourceCount = 0; // 准备成功前已连续失败的播放源数


    /**
     * Updated once per second by updateProgressRunnable. onPause falls back to it when the player
     * reports a position of zero.
     */
    private long lastKnownPosition = 0; // 保存最后已知的播放位置
    /**
     * The dialog matches currentPlaybackSpeed against these values with exact float equality. That
     * works because every stored speed is copied from this array.
     */
    private static final float[] SPEED_OPTIONS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f};
    private float currentPlaybackSpeed = 1.0f; // 当前播放速度，默认为 1.0x

    /**
     * Filled by the history thread. displayVideoDetails reads it to pick a source by name and
     * loadEpisodes reads it to pick an episode. switchToNextSource clears it so the fixed position
     * it sets is not replaced by the stored record.
     */
    private PlayHistory cachedPlayHistory = null; // 缓存的播放记录
    /**
     * The detail response joins this thread before calling displayVideoDetails, so the fields it
     * writes are visible when the source and episode are chosen.
     */
    private Thread historyQuery; // 查询播放记录的线程
    private boolean isEpisodesLoaded = false; // 标记剧集是否已加载
    /**
     * onPrepared seeks to restorePosition only while this is true and restorePosition is above
     * zero, then clears both fields, so each restore happens once.
     */
    private boolean needRestoreProgress = false; // 标记是否需要恢复进度
    private long restorePosition = 0; // 需要恢复的播放位置

    /**
     * Set from the Intent's "from_download" extra. It changes which episode is selected, turns off
     * history restore and skips the loading overlay; a click in the CaiNiXiHuan grid clears it.
     */
    private boolean isPlayingDownloaded = false;
    private String downloadedVideoUrl = "";



    /**
     * Order matters. The night mode is set before super.onCreate so AppCompat applies it from the
     * start. initViews creates the handler and finds gsyVideoPlayer before the gesture setup uses
     * them. The Intent must be read before loadVideoDetails, which needs videoId and
     * isPlayingDownloaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 加载当前主题配置（需要在setContentView之前）
        applyThemeSetting();
        super.onCreate(savedInstanceState);
        setStatusBarBlack(); // 设置状态栏颜色
        setContentView(R.layout.activity_video_player);

        // Clears touch state in case this instance is reused.
        isLongPressDetected = false;
        isScrolling = false;

        // 清空 longPressRunnable（防止旧任务残留）
        if (longPressRunnable != null) {
            longPressRunnable = null;
        }
        // 初始化AudioManager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 获取屏幕宽度，用于区分左右半屏的亮度/音量手势
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // 初始化数据库和Dao
        appDatabase = AppDatabase.getDatabase(this);
        // Both DAOs are used on worker threads only; every query and insert in this class runs
        // inside a new Thread.
        playHistoryDao = appDatabase.playHistoryDao();
        favoriteDao = appDatabase.favoriteDao();
        // 先初始化 UI 和点击事件监听器
        initViews();

        // 设置手势检测
        setupGestureDetector();

        // 设置控制按钮监听
        setupControlButtons();

        // A downloaded file is played through handler.post, so its player setup runs after
        // onCreate returns. It bypasses the parse request and uses the local URL with the "exo"
        // core.
        getVideoIdFromIntent();

        // 如果是播放下载的视频，直接初始化播放器
        if (isPlayingDownloaded && downloadedVideoUrl != null && !downloadedVideoUrl.isEmpty()) {
            // 等待 initViews 完成后再初始化播放器
            handler.post(() -> initializePlayerForDownloaded());
        }

        // The first call runs while currentEpisodes is still empty; loadEpisodes calls it again
        // once the list is filled.
        prepareEpisodePopupAsync();
        loadVideoDetails();
        // 根据当前模式更新状态栏样式
        updateStatusBarForCurrentMode();
    }

    /**
     * On API 30 and above this runs only when the decor view already has an insets controller.
     * setStatusBarAppearanceLight(true) sets APPEARANCE_LIGHT_STATUS_BARS, which Android draws as
     * dark status bar icons.
     */
    private void setStatusBarBlack() {
        // 设置状态栏为黑色
        getWindow().setStatusBarColor(Color.BLACK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getWindow().getDecorView().getWindowInsetsController() != null) {
                getWindow().setDecorFitsSystemWindows(true);
                setStatusBarAppearanceLight(true); // true = 状态栏文字/图标为黑色
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 设置状态栏文字为黑色
        }
    }
    /**
     * setSystemBarsAppearance(value, mask) changes only the bits in mask, so passing 0 with the
     * light-status-bar mask clears that one flag. The branch for older versions does the same by
     * setting or clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR while keeping the other visibility
     * flags.
     */
    private void setStatusBarAppearanceLight(boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final View decorView = getWindow().getDecorView();
            if (decorView.getWindowInsetsController() != null) {
                if (light) {
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
        } else {
            View decorView = getWindow().getDecorView();
            int systemUiVisibility = decorView.getSystemUiVisibility();
            if (light) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                systemUiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }
    // 应用主题设置
    private void applyThemeSetting() {
        // Any value other than "dark", including a missing key, which falls back to "light",
        // selects MODE_NIGHT_NO.
        SharedPreferences sharedPreferences = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        String themeMode = sharedPreferences.getString("theme_mode", "light");

        if ("dark".equals(themeMode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Finds the views, sets click listeners, configures the CaiNiXiHuan grid and creates the
     * shared main-thread handler and the runnables it posts. It must run before
     * setupGestureDetector and setupControlButtons, which use gsyVideoPlayer, handler and
     * tvSelectEpisode.
     */
    private void initViews() {
        // 视频播放器
        gsyVideoPlayer = findViewById(R.id.gsy_player_view);
        // 基础信息
        tvVideoTitle = findViewById(R.id.tv_video_title);
        tvVideoScore = findViewById(R.id.tv_video_score);
        tvVideoRemarks = findViewById(R.id.tv_video_remarks);
        touping = findViewById(R.id.touping);
        tvVodArea = findViewById(R.id.tv_vod_area);
        nianfen = findViewById(R.id.nianfen);

        // 从 StandardGSYVideoPlayer 获取标题 TextView
        if (gsyVideoPlayer != null) {
            // tvTitle is the player's own title view, so the setText calls made later change the
            // title shown inside the player.
            tvTitle = gsyVideoPlayer.getTitleTextView();
        }

        LinearLayout userFeedbackLayout = findViewById(R.id.user_feedback_layoutaa);
        if (userFeedbackLayout != null) {
            userFeedbackLayout.setOnClickListener(v -> {
                // 跳转到用户反馈页面
                Intent feedbackIntent = new Intent(VideoPlayerActivity.this, FeedbackActivity.class);
                startActivity(feedbackIntent);
            });
        }
        // 获取收藏控件
         favoriteLayout = findViewById(R.id.favorite_layout);
        ivFavorite = findViewById(R.id.iv_favorite);
        tvFavorite = findViewById(R.id.tv_favorite);

        // 设置收藏按钮点击事件
        if (favoriteLayout != null) {
            favoriteLayout.setOnClickListener(v -> {
                toggleFavorite();
            });
        }
        // 视频类型按钮点击事件
        TextView tvVideoType = findViewById(R.id.tv_video_type);
        if (tvVideoType != null) {
            tvVideoType.setOnClickListener(v -> {
                showVideoInfoDialog();
            });
        }
        // 下载按钮点击事件
        LinearLayout xiazai = findViewById(R.id.xiazai);
        if (xiazai != null) {
            xiazai.setOnClickListener(v -> {
                startDownloadCurrentVideo();
            });
        }
        // 列表与适配器
        recyclerViewPlaySources = findViewById(R.id.recycler_view_play_sources);
        recyclerViewEpisodes = findViewById(R.id.recycler_view_episodes);

        // 初始化剧集列表（水平）
        recyclerViewEpisodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        recyclerViewCaiNiXiHuan = findViewById(R.id.recycler_view_cainixihuan);
        tvRefreshCaiNiXiHuan = findViewById(R.id.tv_refresh_cainixihuan);
        caiNiXiHuanLayout = findViewById(R.id.cainixihuan_layout);

        // Three columns, with a span size of 1 for every position, so each row holds three items
        // and setSpanIndexCacheEnabled can cache span indexes safely.
        GridLayoutManager layoutManagerCaiNiXiHuan = new GridLayoutManager(this, 3);
        layoutManagerCaiNiXiHuan.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        layoutManagerCaiNiXiHuan.getSpanSizeLookup().setSpanIndexCacheEnabled(true);

        recyclerViewCaiNiXiHuan.setLayoutManager(layoutManagerCaiNiXiHuan);
        // Fifteen off-screen item views are kept attached, and item animations are turned off so a
        // refreshed list redraws without animation. Nested scrolling is disabled so the grid
        // scrolls with the page.
        recyclerViewCaiNiXiHuan.setItemViewCacheSize(15);
        recyclerViewCaiNiXiHuan.setItemAnimator(null);  // 禁用动画
        recyclerViewCaiNiXiHuan.setNestedScrollingEnabled(false);
        recyclerViewCaiNiXiHuan.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 创建共享的 RecycledViewPool
        RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
        // Recycled-view limits per view type: at most 12 views of type 0 and 2 of type 1 are kept
        // for reuse.
        sharedPool.setMaxRecycledViews(0, 12);  // 视频项
        sharedPool.setMaxRecycledViews(1, 2);   // 广告项

        recyclerViewCaiNiXiHuan.setRecycledViewPool(sharedPool);

        // 初始化猜你喜欢适配器
        caiNiXiHuanAdapter = new CaiNiXiHuanAdapter(this, caiNiXiHuanList);
        // Ad items are turned off for this grid.
        caiNiXiHuanAdapter.setShowAd(false);
        // The page reloads in place for the clicked video instead of opening a new activity.
        // loadVideoDetails then clears episodes and sources and queries history again for the new
        // id.
        caiNiXiHuanAdapter.setOnVideoItemClickListener(videoId -> {
            this.videoId = videoId;
            // The Intent's history (position, episode) and downloaded file belong to the video the
            // page was opened with.
            playbackPosition = 0;
            isRestoringHistory = false;
            needRestoreProgress = false;
            isPlayingDownloaded = false;
            loadVideoDetails();
        });
        recyclerViewCaiNiXiHuan.setAdapter(caiNiXiHuanAdapter);
        tvRefreshCaiNiXiHuan.setOnClickListener(v -> loadCaiNiXiHuanData());
        // tvReverseOrder is looked up only when JiujiuqdActivity.WHITE is 1. Otherwise it stays
        // null, and setupControlButtons skips its listener.
        if (JiujiuqdActivity.WHITE == 1) {
            tvReverseOrder = findViewById(R.id.tv_reverse_order);
        }

        // 加载与广告容器
        loadingLayout = findViewById(R.id.loading_layout);
        nativeAdContainer = findViewById(R.id.native_ad_container);
        bannerAdContainer = findViewById(R.id.banner_ad_container);
        tvTimeDisplay = findViewById(R.id.tv_time_display);
        tvSelectEpisode = findViewById(R.id.tv_select_episode);

        // One main-thread handler carries the long press, progress save, timeout, tip hiding and
        // delayed loads. onBackPressed and onDestroy clear it with
        // removeCallbacksAndMessages(null).
        handler = new Handler(Looper.getMainLooper());
        hideControlsRunnable = () -> {
        };
        hideTimeDisplayRunnable = () -> tvTimeDisplay.setVisibility(View.GONE);
        // Reposts itself every second while isSpeedUpMode is true; resetSpeed removes it from the
        // handler.
        speedUpAnimationRunnable = () -> {
            if (isSpeedUpMode) {
                animateSpeedUpIndicator();
                handler.postDelayed(speedUpAnimationRunnable, 1000);
            }
        };
        // A loop that runs once a second. It repeats only while the player and its manager exist;
        // if either is null on a tick, nothing is reposted and the loop stops until onPrepared
        // posts it again.
        updateProgressRunnable = () -> {
            if (gsyVideoPlayer != null && gsyVideoPlayer.getGSYVideoManager() != null) {
                long position = gsyVideoPlayer.getGSYVideoManager().getCurrentPosition();

                Log.d("PlayHistory", "定时更新：position=" + position + "ms");

                // The save window is position % 10000 < 1000. For example, 20,345 ms gives 345 and
                // saves, and 25,000 ms gives 5,000 and does not. At 1x speed one-second ticks land
                // in the window about once every ten seconds; at 2x or 3x the position moves 2,000
                // or 3,000 ms per tick and can jump over a window.
                lastKnownPosition = position; // 记录最后已知位置
                // 每10秒保存一次播放位置
                if (position % 10000 < 1000) {
                    Log.d("PlayHistory", "触发保存条件，调用 savePlayHistoryWithPosition");
                    savePlayHistoryWithPosition(position);
                }
                // Reposting from inside the runnable keeps a single chain going; onPrepared
                // removes any existing chain before it posts a new one.
                handler.postDelayed(updateProgressRunnable, 1000);
            } else {
                Log.d("PlayHistory", "定时更新：播放器未就绪");
            }
        };

        // Local playback is paused before CastDeviceActivity opens. It receives the last URL given
        // to the player, which may be the parsed URL, together with the episode list and the
        // index.
        touping.setOnClickListener(v -> {
            // ========== 1. 先暂停本地播放 ==========
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.onVideoPause();
            }

            // ========== 2. 启动投屏页面 ==========
            Intent intent = new Intent(this, CastDeviceActivity.class);
            intent.putExtra("VIDEO_URL", currentVideoUrl);
            intent.putExtra("VIDEO_TITLE", tvVideoTitle.getText().toString());
            intent.putStringArrayListExtra("VIDEO_PLAYLIST", new ArrayList<>(currentEpisodes));
            intent.putExtra("CURRENT_EPISODE_INDEX", currentEpisodeIndex);
            startActivity(intent);
        });

    }

    /**
     * A videoId of -1 means no id arrived in the Intent. Retrofit on Android delivers enqueue
     * callbacks on the main thread, so these callbacks can update views directly.
     */
    private void loadCaiNiXiHuanData() {
        if (videoId == -1) return;

        // 1. 若本地已有当前视频类型和年份，直接用；否则先请求视频详情
        if (currentVideoDetailData != null) {
            // A detail already loaded is reused, so the type and year request is made only when no
            // detail has been stored yet.
            int vodTypeId = currentVideoDetailData.getTypeId();
            String vodYear = currentVideoDetailData.getVodYear();
            loadCaiNiXiHuanByTypeAndYear(vodTypeId, vodYear);
        } else {
            // 请求当前视频详情获取 typeId 和 year
            ApiClient.getApiService().getVideoDetail(videoId).enqueue(new Callback<VideoDetailResponse>() {
                @Override
                public void onResponse(Call<VideoDetailResponse> call, Response<VideoDetailResponse> response) {
                    // A success needs HTTP success, a body and code 1. The detail is stored in
                    // currentVideoDetailData so later calls skip this request.
                    if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                        VideoDetailData detail = response.body().getData();
                        currentVideoDetailData = detail;  // 保存，避免下次再请求
                        int vodTypeId = detail.getTypeId();
                        String vodYear = detail.getVodYear();
                        loadCaiNiXiHuanByTypeAndYear(vodTypeId, vodYear);
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, "无法获取视频信息", Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onFailure(Call<VideoDetailResponse> call, Throwable t) {
                    Toast.makeText(VideoPlayerActivity.this, "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Worked key: type 6 and year "2023" give "CAI_NI_XI_HUAN_6_2023", and the save time in
     * seconds is stored under that key plus "_time". A missing time falls back to 0, which makes
     * the entry look far older than 86,400 seconds, so the API is called. An entry stored at
     * 1,000,000 s and read at 1,050,000 s is 50,000 s old, so it is still used.
     */
    private void loadCaiNiXiHuanByTypeAndYear(int vodTypeId, String vodYear) {
        // 1. 构造缓存Key：唯一标识「类型ID+年份」
        String cacheKey = CACHE_KEY_PREFIX + vodTypeId + "_" + vodYear;

        // 2. 先查Hawk是否有24小时内的缓存
        if (Hawk.contains(cacheKey) && System.currentTimeMillis() / 1000 - Hawk.get(cacheKey + "_time", 0L) < CACHE_EXPIRE_TIME) {
            // 有缓存：直接取缓存数据，不请求API
            List<VideoModel> cachedList = Hawk.get(cacheKey);
            Log.d("CaiNiXiHuanCache", "使用缓存数据，Key：" + cacheKey);

            // 打乱并截取10条，更新列表
            List<VideoModel> randomList = getRandomSubList(cachedList, 10);
            // The adapter gets the member list, which is filled again in place rather than
            // replaced.
            caiNiXiHuanList.clear();
            caiNiXiHuanList.addAll(randomList);
            caiNiXiHuanAdapter.updateData(caiNiXiHuanList);

            // 显示模块
            caiNiXiHuanLayout.setVisibility(View.VISIBLE);
            recyclerViewCaiNiXiHuan.setVisibility(View.VISIBLE);
        } else {
            // 3. 无缓存或已过期：请求API获取数据
            ApiClient.getApiService().getCaiNiXiHuanData(vodTypeId, vodYear).enqueue(new Callback<VideoListResponse>() {
                @Override
                public void onResponse(Call<VideoListResponse> call, Response<VideoListResponse> response) {
                    // The whole response list is cached, not just the ten shown, so a later
                    // refresh within the cache period can draw a different ten without a request.
                    if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                        List<VideoModel> originalList = response.body().getVideoList();

                        // 4. 把API返回的完整数据存入Hawk缓存
                        Hawk.put(cacheKey, originalList);
                        // Stored in seconds to match the CACHE_EXPIRE_TIME comparison.
                        Hawk.put(cacheKey + "_time", System.currentTimeMillis() / 1000);
                        Log.d("CaiNiXiHuanCache", "缓存数据成功，Key：" + cacheKey + "，共" + originalList.size() + "条");

                        // 打乱并截取10条，更新列表（和缓存逻辑一致）
                        List<VideoModel> randomList = getRandomSubList(originalList, 10);
                        caiNiXiHuanList.clear();
                        caiNiXiHuanList.addAll(randomList);
                        caiNiXiHuanAdapter.updateData(caiNiXiHuanList);

                        caiNiXiHuanLayout.setVisibility(View.VISIBLE);
                        recyclerViewCaiNiXiHuan.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(VideoPlayerActivity.this, "猜你喜欢数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<VideoListResponse> call, Throwable t) {
                    Toast.makeText(VideoPlayerActivity.this, "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    // 辅助方法：随机取子列表（最多maxSize条）
    private List<VideoModel> getRandomSubList(List<VideoModel> sourceList, int maxSize) {
        // With maxSize or fewer items, the source list itself comes back with no copy and no
        // shuffle, so a refresh shows the same items in the same order. With 25 items a shuffled
        // copy is made and a subList view of its first 10 is returned.
        if (sourceList.size() <= maxSize) {
            return sourceList; // 不超过maxSize条，直接返回全部
        }
        // 超过maxSize条，打乱后取前maxSize条
        List<VideoModel> copyList = new ArrayList<>(sourceList);
        // Shuffling a copy keeps the order of the cached or response list unchanged.
        Collections.shuffle(copyList); // 打乱列表
        return copyList.subList(0, Math.min(maxSize, copyList.size()));
    }

    /**
     * Called from onResume, so every return to the page loads all three ad slots again. It returns
     * early when AdManager reports no ad configuration.
     */
    private void loadAds() {
        // 如果没有广告配置，跳过广告加载
        if (!AdManager.hasAdConfig()) {

            Log.d("hhhssaa321336699", "播放页: 无广告配置，跳过广告加载");
            return;
        }

        // 1. 内容信息流广告
        // 广告宽度 = 屏幕宽度 - 左边距(16) - 右边距(16) = 屏幕宽度 - 32dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Worked width: a 1080 px screen at density 3 is 360 dp, and after subtracting 32 dp the
        // ad is 328 dp wide. The same width is used for both banner slots.
        float density = metrics.density;
        float screenWidthDp = metrics.widthPixels / density;
        // 减去 paddingHorizontal 16dp * 2 = 32dp
        float nativeAdWidthDp = screenWidthDp - 32;

        if (nativeAdContainer != null) {
            // Only failures of the bottom banner and the player banner hide their containers; a
            // failed native ad leaves its container as it was.
            AdHelper.loadNativeExpressAd(this, nativeAdContainer, nativeAdWidthDp, 0, new AdHelper.NativeAdCallback() {
                @Override
                public void onAdShow() {

                    Log.d("hhhssaa321336699", "播放页信息流广告展示成功");
                }

                @Override
                public void onAdFailed(String errorMsg) {

                    Log.d("hhhssaa321336699", "播放页信息流广告加载失败: " + errorMsg);
                }
            });
        }

        // 2. 底部 Banner 广告
        if (bannerAdContainer != null) {
            // Banner 高度 60dp
            float bannerHeightDp = 60;
            AdHelper.loadBannerAd(this, bannerAdContainer, nativeAdWidthDp, bannerHeightDp, new AdHelper.BannerAdCallback() {
                @Override
                public void onAdShow() {

                    Log.d("hhhssaa321336699", "播放页 Banner 广告展示成功");
                }

                @Override
                public void onAdFailed(String errorMsg) {

                    Log.e("hhhssaa321336699", "播放页 Banner 广告加载失败：" + errorMsg);
                    // 广告获取失败，隐藏广告容器
                    if (bannerAdContainer != null) {
                        bannerAdContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdClicked() {
                }
            });
        }

        // 3. 播放器内的 Banner 广告（使用 banner1 配置）
        if (gsyVideoPlayer != null && gsyVideoPlayer.getBannerContainer() != null) {
            // The banner inside the small player uses loadBannerAd1. Clicking it clears the
            // fullscreen player's banner through clearFullscreenPlayerBanner, and the fullscreen
            // banner's click clears this one.
            FrameLayout bannerContainer = gsyVideoPlayer.getBannerContainer();
            // Banner 高度 60dp
            float bannerHeightDp = 60;
            AdHelper.loadBannerAd1(this, bannerContainer, nativeAdWidthDp, bannerHeightDp, new AdHelper.BannerAdCallback() {
                @Override
                public void onAdShow() {

                    Log.d("hhhssaa321336699", "播放页 Banner1 广告展示成功");
                }

                @Override
                public void onAdFailed(String errorMsg) {

                    Log.e("hhhssaa321336699", "播放页 Banner1 广告加载失败：" + errorMsg);
                    // 广告获取失败，隐藏广告容器
                    if (bannerContainer != null) {
                        bannerContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdClicked() {
                    // 当第一个播放器的广告被点击时，销毁全屏播放器的 banner1 广告
                    Log.d("hhhssaa321336699", "播放页 Banner1 广告被点击，同步销毁全屏播放器广告");
                    // Does nothing unless the GSY player is in fullscreen.
                    clearFullscreenPlayerBanner();
                }
            });
        }
    }
    /**
     * 在全屏播放器上加载 banner 广告（使用 banner1 配置）
     */
    private void loadBannerAdToFullscreenPlayer() {
        // 如果没有广告配置，跳过广告加载
        if (!AdManager.hasAdConfig()) {
            Log.d("hhhssaa321336699", "全屏播放器: 无广告配置，跳过广告加载");
            return;
        }
        // Runs 300 ms after startWindowFullscreen, which is posted from the fullscreen button, so
        // that the full-window player and its banner container already exist. It stops unless the
        // player is in fullscreen.
        CustomGSYVideoPlayer fullscreenPlayer = getActivePlayer();
        if (fullscreenPlayer == null || !gsyVideoPlayer.isIfCurrentIsFullscreen()) {
            Log.d("hhhssaa321336699", "全屏播放器: 未处于全屏状态，跳过广告加载");
            return;
        }
        final FrameLayout fullscreenBannerContainer = fullscreenPlayer.getBannerContainer();
        if (fullscreenBannerContainer == null) {
            Log.d("hhhssaa321336699", "全屏播放器: banner容器为空");
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenWidthDp = metrics.widthPixels / metrics.density;
        // In fullscreen the whole screen width in dp is used, without the 32 dp padding of the
        // detail page.
        AdHelper.loadBannerAd1(this, fullscreenBannerContainer, screenWidthDp, 60, new AdHelper.BannerAdCallback() {
            @Override
            public void onAdShow() {

                Log.d("hhhssaa321336699", "全屏播放器 Banner 广告展示成功");
                // Shown and raised above the other children of the full-window player so the
                // player's own overlay does not cover it.
                fullscreenBannerContainer.setVisibility(View.VISIBLE);
                fullscreenBannerContainer.bringToFront();
            }

            @Override
            public void onAdFailed(String errorMsg) {

                Log.e("hhhssaa321336699", "全屏播放器 Banner 广告加载失败：" + errorMsg);
                if (fullscreenBannerContainer != null) {
                    fullscreenBannerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdClicked() {
                // 当全屏播放器的广告被点击时，销毁原始播放器的 banner1 广告
                Log.d("hhhssaa321336699", "全屏播放器 Banner 广告被点击，同步销毁原始播放器广告");
                clearOriginalPlayerBanner();
            }
        });
    }
    /**
     * 销毁全屏播放器的 banner1 广告
     */
    private void clearFullscreenPlayerBanner() {
        if (gsyVideoPlayer == null || !gsyVideoPlayer.isIfCurrentIsFullscreen()) {
            return;
        }
        CustomGSYVideoPlayer fullscreenPlayer = getActivePlayer();
        if (fullscreenPlayer != null && fullscreenPlayer.getBannerContainer() != null) {
            FrameLayout bannerContainer = fullscreenPlayer.getBannerContainer();
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
            Log.d("hhhssaa321336699", "已销毁全屏播放器 Banner 广告");
        }
    }

    /**
     * 销毁原始播放器的 banner1 广告
     */
    private void clearOriginalPlayerBanner() {
        // Removes the ad views from the small player's banner container and hides it.
        if (gsyVideoPlayer != null && gsyVideoPlayer.getBannerContainer() != null) {

            FrameLayout bannerContainer = gsyVideoPlayer.getBannerContainer();
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
            Log.d("hhhssaa321336699", "已销毁原始播放器 Banner 广告");
        }
    }

    // ========== 手势与设置 ==========
    private void setupGestureDetector() {
        // Single tap toggles the player's overlay, double tap toggles play and pause, and a mostly
        // vertical scroll changes brightness on the left half of the screen or volume on the right
        // half.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // 1. 单击：切换控制层显示/隐藏
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.toggleUiVisibility();
                }
                return true;
            }

            // 2. 双击：切换播放/暂停
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.togglePlayPause(); // 统一用控件方法，避免isPlaying()判定错误
                }
                return true;
            }


            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // 1. 只处理 Y 轴滑动（音量/亮度）
                if (Math.abs(distanceY) < Math.abs(distanceX)) {
                    // A drag that is mostly horizontal is left to other handlers.
                    return false;
                }

                // 2. 标记为滑动状态
                isScrolling = true;

                // 3. 计算手势方向（向上为正，向下为负）
                float currentX = e2.getX();
                float currentY = e2.getY();
                // Screen y grows downward, so lastTouchY minus currentY is positive when the
                // finger moves up. For example, 500 - 480 = +20 raises brightness or volume.
                float deltaY = lastTouchY - currentY;

                // 4. 根据屏幕左右位置控制亮度/音量
                if (currentX < screenWidth / 2) {
                    // screenWidth is read once in onCreate; an x below half of it counts as the
                    // left half.
                    adjustScreenBrightness(deltaY);
                } else {
                    adjustMediaVolume(deltaY);
                }

                lastTouchY = currentY;

                // 5. 若在快进模式下滑动，恢复正常速度
                if (isSpeedUpMode) {
                    resetSpeed();
                }

                return true;
            }
        });

        // 3. 触摸事件监听（长按快进）
        gsyVideoPlayer.setOnTouchListener((v, event) -> {
            // Every branch returns false, so the player's own touch handling still receives all
            // events. This listener only adds the long-press speed-up on top.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下时重置状态
                    isScrolling = false;
                    isLongPressDetected = false;
                    initialTouchX = event.getX();
                    initialTouchY = event.getY();
                    lastTouchY = event.getY();

                    // 清除旧的长按任务
                    if (longPressRunnable != null) {
                        handler.removeCallbacks(longPressRunnable);
                    }
                    // A fresh long-press runnable is made for each ACTION_DOWN and fires after 500
                    // ms unless a move or an up event removes it first.
                    longPressRunnable = () -> {
                        if (!isScrolling && gsyVideoPlayer != null) {
                            startSpeedUp();
                            // 标记为长按状态
                            isLongPressDetected = true;
                        }
                    };
                    // 500 ms is the hold time before 3x playback starts.
                    handler.postDelayed(longPressRunnable, 500);
                    return false;

                case MotionEvent.ACTION_MOVE:
                    // 只有在长按触发前才检查滑动
                    if (longPressRunnable != null) {
                        float deltaX = event.getX() - initialTouchX;
                        float deltaY = event.getY() - initialTouchY;
                        // Slop is the straight-line distance from the down point. dx = 20 and dy =
                        // 25 give about 32 px, which is more than 30, so the gesture counts as a
                        // scroll and the pending long press is cancelled.
                        if (Math.sqrt(deltaX * deltaX + deltaY * deltaY) > 30) {
                            isScrolling = true;
                            handler.removeCallbacks(longPressRunnable);
                            if (isSpeedUpMode) {
                                resetSpeed();
                            }
                        }
                    }
                    return false;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 清除长按任务
                    if (longPressRunnable != null) {
                        handler.removeCallbacks(longPressRunnable);
                    }

                    // 延迟重置 isScrolling（避免立即冲突）
                    handler.postDelayed(() -> {
                        // Delayed by 150 ms so a scroll callback still in flight does not see
                        // isScrolling turn false too soon.
                        isScrolling = false;
                    }, 150);

                    // 恢复速度
                    if (isLongPressDetected) {
                        // After a long press the speed always returns to the chosen speed. The
                        // else branch also covers speed-up started by the player's own
                        // onLongPressStart.
                        resetSpeed();
                        isLongPressDetected = false;
                    } else if (isSpeedUpMode) {
                        resetSpeed();
                    }
                    return false;
            }
            return false;
        });
    }
    /**
     * Replaced on each ACTION_DOWN and removed on up or cancel. startPlayWithUrl also removes it
     * and sets it to null, so the ACTION_MOVE check skips slop tests until the next press.
     */
    private Runnable longPressRunnable;
    private Runnable hideControlsRunnable;

    /**
     * Changes the window's brightness, not the system setting, so the change lasts only while this
     * window shows.
     */
    private void adjustScreenBrightness(float deltaY) {
        try {
            brightnessAccumulator += deltaY;

            // Worked step: once the accumulator reaches 27, one 0.01 step is applied and the
            // accumulator becomes 27 * 0.7 = 18.9, so only 6.1 px more movement triggers the next
            // step.
            if (Math.abs(brightnessAccumulator) >= ADJUST_THRESHOLD) {
                Window window = getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                float currentBrightness = lp.screenBrightness;
                // The step direction comes from the accumulator's sign, and the result is clamped
                // to the range 0 to 1.
                float newBrightness = currentBrightness + (brightnessAccumulator > 0 ? ADJUST_STEP : -ADJUST_STEP);
                newBrightness = Math.max(0.0f, Math.min(1.0f, newBrightness));

                lp.screenBrightness = newBrightness;
                window.setAttributes(lp);

                showAdjustTip(String.format("亮度：%.0f%%", newBrightness * 100));
                // The 0.7 decay keeps part of the excess travel, so fast swipes step more often
                // without applying one step per pixel.
                brightnessAccumulator *= 0.7f;
            }
        } catch (Exception e) {
            Toast.makeText(this, "亮度调节失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 音量控制：累积deltaY达到阈值再调整
     */
    private void adjustMediaVolume(float deltaY) {
        // Changes only STREAM_MUSIC, and flags 0 means the system volume panel is not shown.
        if (audioManager == null) return;

        // 累积滑动距离，达到阈值才调整
        volumeAccumulator += deltaY;

        // The threshold and decay work as in adjustScreenBrightness, but the step is a whole
        // number of volume levels.
        if (Math.abs(volumeAccumulator) >= ADJUST_THRESHOLD) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // 按比例调整（基于最大音量的1%）
            int step = (int) (maxVolume * ADJUST_STEP);
            // Worked step: a maximum of 15 gives (int)(15 * 0.01) = 0, which is raised to 1; a
            // maximum of 100 gives 1. Each step therefore moves exactly one level unless the
            // maximum is 200 or more.
            if (step < 1) step = 1; // 至少调整1级

            // Math.signum gives +1 or -1 for the direction, and the clamp keeps the result within
            // 0 and the maximum.
            int newVolume = currentVolume + (int) (step * Math.signum(volumeAccumulator));
            newVolume = Math.max(0, Math.min(maxVolume, newVolume));

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

            // 显示音量百分比
            int volumePercent = (int) ((newVolume / (float) maxVolume) * 100);
            // Worked percent: 7 of 15 is 0.466, which truncates to 46%.
            showAdjustTip(String.format("音量：%d%%", volumePercent));

            // 衰减累积值（避免快速滑动时过度调整）
            volumeAccumulator *= 0.7f;
        }
    }

    /**
     * 统一显示调整提示
     */
    private void showAdjustTip(String text) {
        // tvTimeDisplay also carries the speed-up text, so this tip replaces it and puts back a
        // semi-transparent black background.
        tvTimeDisplay.setText(text);
        tvTimeDisplay.setVisibility(View.VISIBLE);
        tvTimeDisplay.setBackgroundColor(Color.argb(150, 0, 0, 0));
        // Removing the pending hide first restarts the 1.5-second timer on each adjustment, so the
        // tip stays up during a continuous swipe.
        handler.removeCallbacks(hideTimeDisplayRunnable);
        handler.postDelayed(hideTimeDisplayRunnable, 1500); // 1.5秒后自动隐藏
    }

    private void toggleControlPanel() {
        if (gsyVideoPlayer != null) {
            gsyVideoPlayer.toggleUiVisibility();
        }
    }
    private ImageView quanping;

    /**
     * Binds the page's layout buttons: quanping enters GSY window fullscreen, tvSelectEpisode
     * opens the bottom episode grid, tvReverseOrder flips the list order, and the switch-source
     * layout moves to the next source.
     */
    private void setupControlButtons() {
        bofang= findViewById(R.id.bofang);
        quanping= findViewById(R.id.quanping);
        ivVideoBg = findViewById(R.id.iv_video_bg);
        xiangqing= findViewById(R.id.xiangqing);
        // 全屏
        if (quanping != null) {
        // startWindowFullscreen with both flags true hides the action bar and the status bar while
        // the full-window player shows.
        quanping.setOnClickListener(v -> {
            if (gsyVideoPlayer != null) {
                // 进入全屏，隐藏 actionBar 和状态栏
                gsyVideoPlayer.startWindowFullscreen(this, true, true);
            }
        });
    }
        // 底部控制栏选集按钮
        if (tvSelectEpisode != null) {
            tvSelectEpisode.setOnClickListener(v -> {
                Log.d("132256885585", "点击");
                showBottomEpisodeGridPopup();
            });
        }

        // 正序/倒序按钮
        if (tvReverseOrder != null) {
            // Flips isReverseOrder and swaps between the button's two labels. currentEpisodeIndex
            // is left unchanged; only the displayed order and the selected row change.
            tvReverseOrder.setOnClickListener(v -> {
                isReverseOrder = !isReverseOrder;
                if (isReverseOrder) {
                    tvReverseOrder.setText("正序");
                } else {
                    tvReverseOrder.setText("倒序");
                }

                // 更新剧集列表显示
                if (episodeAdapter != null) {
                    updateEpisodeList();
                }
            });
        }

        LinearLayout switchSourceLayout = findViewById(R.id.switch_source_layout);
        if (switchSourceLayout != null) {
            // A manual switch goes through the same path as an automatic one and keeps the current
            // episode and position.
            switchSourceLayout.setOnClickListener(v -> {
                switchToNextSource();
            });
        }
    }
    /**
     * 1 means normal layout and 2 means this activity's own fullscreen, switched by
     * toggleActivityFullscreen. It is separate from the GSY player's fullscreen.
     */
    private int activityFullscreenState=1;
    // 切换全屏
    private void toggleActivityFullscreen(){
        // 获取 bofang 的布局参数
        ViewGroup.LayoutParams params = bofang.getLayoutParams();

        // Entering resizes bofang to MATCH_PARENT in both directions and hides xiangqing. Leaving
        // forces portrait and sets the height back to 190 dp, for example dp2px(190) at density 3
        // gives 570 px.
        if(activityFullscreenState == 1) {
            // 进入全屏
            enterFullScreen();
            xiangqing.setVisibility(View.GONE);
            Log.d("qp335652", "1=qp="+activityFullscreenState);

            // 调整播放器容器大小，填满屏幕
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;  // 高度填满屏幕
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;   // 宽度填满屏幕
            bofang.setLayoutParams(params);

            activityFullscreenState = 2;
        } else {
            Log.d("qp335652", "qp="+activityFullscreenState);
            // 退出全屏
            exitFullScreen();
            xiangqing.setVisibility(View.VISIBLE);
            if (banner_ad_container1 != null) {
                banner_ad_container1.setVisibility(View.GONE);
            }
            // Portrait is requested only on leaving; entering does not change the orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // 恢复原大小：高度 190dp，宽度填满
            params.height = dp2px(VideoPlayerActivity.this, 190);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            bofang.setLayoutParams(params);

            activityFullscreenState = 1;
        }

        // 更新上下集按钮可见性
        updateEpisodeButtonVisibility();

        // 根据模式更新状态栏样式
        updateStatusBarForCurrentMode();
    }    // 根据当前是全屏还是非全屏模式更新状态栏样式
    /**
     * Fullscreen (activityFullscreenState 2) asks for dark status bar icons; normal mode asks for
     * light ones.
     */
    private void updateStatusBarForCurrentMode() {
        // State 2 asks for dark status bar icons and any other state asks for light ones.
        if (activityFullscreenState == 2) {
            // 全屏模式
            setStatusBarAppearanceLight(true);
        } else {
            // 非全屏模式
            setStatusBarAppearanceLight(false);
        }
    }

    // 重写返回键，退出全屏
    @Override
    public void onBackPressed() {
        // 优先处理：如果 GSY 全屏，退出全屏
        if (gsyVideoPlayer != null && gsyVideoPlayer.isIfCurrentIsFullscreen()) {
            // Back presses are handled in order: first leave GSY fullscreen, then leave this
            // activity's own fullscreen, and only then leave the page.
            gsyVideoPlayer.onBackFullscreen();
            return;
        }

        // 检查 activityFullscreenState：如果是全屏（2），退出全屏；否则退出 Activity
        if (activityFullscreenState == 2) {
            toggleActivityFullscreen();
        } else {


            // 清理所有资源后再退出
            if (handler != null) {
                // Pending handler work such as the save loop, the timeout and delayed loads is
                // removed before the player is released, so none of it runs against a released
                // player.
                handler.removeCallbacksAndMessages(null);
            }
            if (gsyVideoPlayer != null) {
                gsyVideoPlayer.release();
            }
            GSYVideoManager.releaseAllVideos();

            super.onBackPressed();
        }
    }

    // 进入全屏模式
    private void enterFullScreen() {

        // API 30 and above hide both bars through WindowInsetsController and show them again on a
        // swipe; older versions use the immersive-sticky visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // 隐藏状态栏和导航栏
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // 隐藏状态栏和导航栏，沉浸式全屏
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // 防止 Android P+ 对刘海屏的边距干扰
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // SHORT_EDGES lets the content extend into a display cutout on the short edges, so the
            // fullscreen player is not inset by the notch.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // 根据当前模式更新状态栏样式
        updateStatusBarForCurrentMode();
    }

    // 退出全屏模式
    private void exitFullScreen() {


        // Undoes enterFullScreen's bar hiding, using the same API 30 split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // 显示状态栏和导航栏
                controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            // 显示状态栏和导航栏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        // 退出全屏后根据当前模式更新状态栏样式
        updateStatusBarForCurrentMode();
    }
    // 工具方法：dp转px
    private int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 190 dp at density 2.625 is
        // 498.75, which becomes 499.
        return (int) (dp * scale + 0.5f);
    }

    // 更新控制按钮状态
    private void updateControlButtons() {
        // Acts only when both buttons are set. The previous button is enabled above the first
        // episode and the next button below the last.
        if (btnPrevEpisode != null && btnNextEpisode != null) {
            btnPrevEpisode.setEnabled(currentEpisodeIndex > 0);
            btnNextEpisode.setEnabled(currentEpisodeIndex < currentEpisodes.size() - 1);
        }
    }

    // 播放当前集
    private void playCurrentEpisode() {
        // Used by prev/next, auto-advance and the grid dialogs. It goes through playVideoDirectly
        // and playWithGSY, which target the full-window player while in fullscreen.
        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            String episode = currentEpisodes.get(currentEpisodeIndex);
            // "\\$" is the regex for a literal dollar sign: "EP1$u1" splits into ["EP1", "u1"]. An
            // entry with no '$' gives one part and is skipped without playing.
            String[] episodeParts = episode.split("\\$");
            if (episodeParts.length >= 2) {
                String episodeName = episodeParts[0];  // 集数名称
                String videoUrl = episodeParts[1];     // 视频URL

                // 更新标题（包含集数信息）
                String newTitle = tvVideoTitle.getText().toString() + episodeName;
                // The title is the video name with the episode name appended and no separator, for
                // example "Show" plus "EP2" gives "ShowEP2".
                tvTitle.setText(newTitle);  // 同时更新播放器标题

                // 直接播放，不调用updateControlButtons()
                playVideoDirectly(videoUrl, newTitle);

                // 更新适配器选中状态
                if (episodeAdapter != null) {
                    episodeAdapter.notifyDataSetChanged();
                }

                // 滚动到中间位置
                scrollEpisodeListToCenter(currentEpisodeIndex);
            }
        }
    }

    // 直接播放视频的方法
    private void playVideoDirectly(String videoUrl, String title) {
        // Unlike playVideo, this path does not pause the player, clear isPrepared or set
        // currentPlayerType; it only picks the core through GSYPlayerManager.initWithNhParam.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        currentVideoUrl = videoUrl;
        showLoading();

        // 获取播放源代码
        String sourceCode = "";
        // The source code sent to the parse API comes from the selected play source; a missing
        // source or a null code is sent as an empty string.
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            sourceCode = playSources.get(currentPlaySourceIndex).getCode();
        }
        if (sourceCode == null) sourceCode = "";

        // 调用视频解析接口
        ApiClient.getApiService().parseVideo(sourceCode, videoUrl)
                .enqueue(new Callback<ParseVideoResponse>() {
                    @Override
                    public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                        if (response.isSuccessful() && response.body() != null &&
                                response.body().getCode() == 1) {

                            ParseVideoResponse parseResponse = response.body();
                            // getFinalPlayUrl receives the episode URL, and its result is what
                            // gets played.
                            String finalPlayUrl = parseResponse.getFinalPlayUrl(videoUrl);
                            String nh = parseResponse.getNh();

                            GSYPlayerManager.initWithNhParam(nh);
                            playWithGSY(finalPlayUrl, title);

                        } else {
                            // 使用原始URL播放
                            GSYPlayerManager.initWithNhParam("exo");
                            // A failed parse response and a network failure both fall back to the
                            // unparsed episode URL with the "exo" core, so an episode can still
                            // try to play without the parse service.
                            playWithGSY(videoUrl, title);
                        }
                    }

                    @Override
                    public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                        // 网络错误，使用原始URL
                        GSYPlayerManager.initWithNhParam("exo");
                        playWithGSY(videoUrl, title);
                    }
                });
    }


    /**
     * Returns without playing if the page went to the background or is finishing while the parse
     * request was running.
     */
    private void playWithGSY(String videoUrl, String title) {
        if (!isInForeground || isFinishing()) {
            Log.d("VideoPlayer", "Activity已不在前台，跳过playWithGSY");
            return;
        }
        currentVideoUrl = videoUrl;

        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);

        // During GSY fullscreen the video shows in a separate full-window player, so setUp and
        // startPlayLogic go to that instance; the small player is left untouched.
        if (gsyVideoPlayer != null) {
            // 先检查是否处于全屏状态
            if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                // 全屏状态下，更新全屏后的播放器
                GSYVideoPlayer fullscreenPlayer = gsyVideoPlayer.getFullWindowPlayer();
                if (fullscreenPlayer instanceof StandardGSYVideoPlayer) {
                    StandardGSYVideoPlayer fullPlayer = (StandardGSYVideoPlayer) fullscreenPlayer;
                    fullPlayer.setUp(videoUrl, true, title);
                    fullPlayer.startPlayLogic();
                }
            } else {
                // 非全屏状态，正常切换
                gsyVideoPlayer.setUp(videoUrl, true, title);
                gsyVideoPlayer.startPlayLogic();
            }
        }

        // 更新按钮可见性
        boolean canPrev = currentEpisodeIndex > 0;
        // The prev/next buttons on the player show only where a neighbouring episode exists in
        // natural order.
        boolean canNext = currentEpisodeIndex < currentEpisodes.size() - 1;
        gsyVideoPlayer.setEpisodeButtonsVisible(canPrev, canNext);

        // 保存播放记录
        if (playHistoryDao != null && !isFinishing() && !isRestoringHistory) {
            // Not done while isRestoringHistory is true. The saved row uses the new
            // currentEpisodeIndex with the position reported right after startPlayLogic.
            long currentPosition = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() : 0;
            Log.d("PlayHistory", "切换剧集保存：position=" + currentPosition);
            savePlayHistoryWithPosition(currentPosition);
        }
    }

    // 上一集
    private void playPreviousEpisode() {
        // The index is moved before playCurrentEpisode reads it. updateEpisodeList then sets the
        // list's selected row again, mapped to the reversed position if needed.
        if (currentEpisodeIndex > 0) {
            currentEpisodeIndex--;
            playCurrentEpisode();
            if (episodeAdapter != null){
                updateEpisodeList();
            }
            // 更新上下集按钮可见性
            boolean canPrev = currentEpisodeIndex > 0;
            boolean canNext = currentEpisodeIndex < currentEpisodes.size() - 1;
            gsyVideoPlayer.setEpisodeButtonsVisible(canPrev, canNext);
            Toast.makeText(this, "正在播放上一集", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "已经是第一集了", Toast.LENGTH_SHORT).show();
        }
    }

    // 下一集
    private void playNextEpisode() {
        // The upper bound is size - 1, so with 10 episodes index 9 is the last and the else branch
        // shows the toast.
        if (currentEpisodeIndex < currentEpisodes.size() - 1) {
            currentEpisodeIndex++;
            playCurrentEpisode();
            if (episodeAdapter != null){
                updateEpisodeList();
            }
            // 更新按钮可见性
            boolean canPrev = currentEpisodeIndex > 0;
            boolean canNext = currentEpisodeIndex < currentEpisodes.size() - 1;
            gsyVideoPlayer.setEpisodeButtonsVisible(canPrev, canNext);
            Toast.makeText(this, "正在播放下一集", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "已经是最后一集了", Toast.LENGTH_SHORT).show();
        }
    }

    // 显示选集网格对话框
    private void showEpisodeGridDialog() {
        // The player's episodes icon opens the side grid, which replaces the bottom grid if that
        // is showing.
        showSideEpisodeGridPopup();
    }



    // 显示倍速选择对话框
    private void showSpeedSelectionDialog() {
        // The dialog preselects the current speed; picking one applies it and closes the dialog,
        // and Cancel leaves the speed unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("播放速度");

        // 找到当前速度对应的索引
        int currentSpeedIndex = 2; // 默认正常速度
        // Index 2 is 1.0x. The exact float match is reliable because currentPlaybackSpeed is only
        // ever set from SPEED_OPTIONS or to its 1.0f default: for example, 1.25f finds index 3.
        for (int i = 0; i < SPEED_OPTIONS.length; i++) {
            if (SPEED_OPTIONS[i] == currentPlaybackSpeed) {
                currentSpeedIndex = i;
                break;
            }
        }

        // 显示速度选项列表
        builder.setSingleChoiceItems(SPEED_LABELS, currentSpeedIndex, (dialog, which) -> {
            // 用户选择新的播放速度
            float selectedSpeed = SPEED_OPTIONS[which];
            // SPEED_LABELS and SPEED_OPTIONS share indexes, so the row the user taps selects the
            // matching float.
            setPlaybackSpeed(selectedSpeed);
            dialog.dismiss();
        });

        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    // 设置播放速度
    private void setPlaybackSpeed(float speed) {
        // Stored before it is applied so that resetSpeed after a long press returns to this speed
        // rather than to 1.0x.
        currentPlaybackSpeed = speed;

        CustomGSYVideoPlayer activePlayer = getActivePlayer();
        if (activePlayer != null) {
            // Applied to the full-window player while in fullscreen, otherwise to the page's
            // player. The button shows its default text at 1.0x and, for example, "1.5x" for other
            // speeds.
            activePlayer.setSpeedPlaying(speed, true);
            // 更新倍速按钮显示
            activePlayer.setSpeedButtonText(speed == 1.0f ? "倍速" : speed + "x");
        }

        Toast.makeText(this, "播放速度: " + speed + "x", Toast.LENGTH_SHORT).show();
    }
    // 滚动选集列表到中间位置
    private void scrollEpisodeListToCenter(int index) {
        // Worked offset: on a 1080 px wide screen, 540 - 60 = 480 px from the left edge, which
        // centres an item about 120 px wide.
        if (recyclerViewEpisodes != null && index >= 0) {
            RecyclerView.LayoutManager layoutManager = recyclerViewEpisodes.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                // 计算中间位置
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int centerOffset = screenWidth / 2 - 60; // 减去一半item宽度

                linearLayoutManager.scrollToPositionWithOffset(index, centerOffset);
            }
        }
    }

    // ========== 数据加载 ==========
    private void getVideoIdFromIntent() {
        // Extras read: "video_id" (default -1), "play_position", "current_episode" and, for
        // downloaded files, "from_download", "download_url" and "episode_index".
        Intent intent = getIntent();
        if (intent != null) {
            videoId = intent.getIntExtra("video_id", -1);


            playbackPosition = intent.getLongExtra("play_position", 0);
            currentEpisodeIndex = intent.getIntExtra("current_episode", 0); // 获取当前集数
            // 检查是否是下载的视频
            isPlayingDownloaded = intent.getBooleanExtra("from_download", false);
            // For a downloaded file, "episode_index" replaces the "current_episode" value read
            // just above.
            if (isPlayingDownloaded) {
                downloadedVideoUrl = intent.getStringExtra("download_url");
                currentEpisodeIndex = intent.getIntExtra("episode_index", 0);
            }
        }

    }

    private void loadVideoDetails() {
        // -1 is the default when the Intent has no "video_id"; the page then shows an error toast
        // and loads nothing.
        if (videoId == -1) {
            Toast.makeText(this, "视频ID错误", Toast.LENGTH_SHORT).show();
            return;
        }

        // 非下载播放模式才显示 loading
        if (!isPlayingDownloaded && loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        // Episodes and sources are cleared before the request, so clicks made during loading find
        // empty lists and are ignored by their guards.
        isEpisodesLoaded = false;
        // 非下载模式才重置集数，下载模式保留 Intent 中设置的值
        if (!isPlayingDownloaded) {
            currentEpisodeIndex = 0;
        }

        // Clearing these here also makes savePlayHistoryWithPosition return early until the new
        // episode list is loaded.
        currentEpisodes.clear();
        playSources.clear();

        // 重置恢复状态
        cachedPlayHistory = null;

        // 先异步查询播放记录（在 loading 期间）
        queryPlayHistory();

        // 加载视频详情
        ApiClient.getApiService().getVideoDetail(videoId).enqueue(new Callback<VideoDetailResponse>() {
            @Override
            public void onResponse(Call<VideoDetailResponse> call, Response<VideoDetailResponse> response) {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                if (response.isSuccessful() && response.body() != null &&
                        response.body().getCode() == 1) {
                    VideoDetailData detailData = response.body().getData();
                    // 播放源和剧集按播放记录选择：先等记录查询完成
                    try {
                        // Waits for the history thread so cachedPlayHistory, currentEpisodeIndex
                        // and the restore fields are final before a source and episode are chosen.
                        // An interrupt is ignored and the code continues with whatever the thread
                        // has written.
                        if (historyQuery != null) historyQuery.join();
                    } catch (InterruptedException ignored) {
                    }
                    // Picks the source and starts the first play through loadEpisodes, so the page
                    // cannot play before the detail arrives, except for a downloaded file.
                    displayVideoDetails(detailData);
                    // 视频详情获取成功后，延迟0.5秒加载猜你喜欢数据
                    handler.postDelayed(() -> {
                        // The recommendation request waits 500 ms after the detail has been shown.
                        // By then currentVideoDetailData is set, so loadCaiNiXiHuanData skips its
                        // own detail request.
                        loadCaiNiXiHuanData();
                    }, 500); // 单位：毫秒
                    // 详情数据加载完成后再检查收藏状态
                    new Thread(() -> checkFavoriteStatus()).start();
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "视频详情加载失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<VideoDetailResponse> call, Throwable t) {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                Toast.makeText(VideoPlayerActivity.this, "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    private void displayVideoDetails(VideoDetailData detailData) {
        // Stored first because the recommendations, the info dialog, favorites and downloads all
        // read this field.
        currentVideoDetailData = detailData;

        tvVideoTitle.setText(detailData.getVodName());
        tvVideoScore.setText(detailData.getVodScore() + "分");
        // 模糊背景：大半径 + 适当降采样
        int blurRadius = 85;
        // Blur radius 85 with downsampling 5: the image is scaled down five times before blurring,
        // which keeps a large blur cheap.
        int blurSampling = 5;
        BlurTransformation blurTransformation = new BlurTransformation(blurRadius, blurSampling);
        Glide.with(this)
                .load(detailData.getVodPic())
                .transform(blurTransformation)
                .into(ivVideoBg);

        // 简介只显示前10个字，超过部分加...
        String remarks = detailData.getVodRemarks();
        // Worked truncation: a 12-character remark "ABCDEFGHIJKL" becomes "ABCDEFGHIJ...". Null or
        // empty remarks hide the view.
        if (remarks != null && !remarks.isEmpty()) {
            int maxLength = 10;
            if (remarks.length() > maxLength) {
                remarks = remarks.substring(0, maxLength) + "...";
            }
            tvVideoRemarks.setText(remarks);
            tvVideoRemarks.setVisibility(View.VISIBLE);
        } else {
            tvVideoRemarks.setVisibility(View.GONE);
        }
        tvVodArea.setText(detailData.getVodArea() != null ? detailData.getVodArea() : "未知地区");

        // 设置年份
        String year = detailData.getVodYear();
        if (year != null && !year.isEmpty()) {
            nianfen.setText( year);
            nianfen.setVisibility(View.VISIBLE);
        } else {
            nianfen.setVisibility(View.GONE);
        }
        // 更新播放器标题
        tvTitle.setText(detailData.getVodName());
                // 获取封面图片
        coverImageUrl = detailData.getVodPic();

        // 处理播放源
        playSources = detailData.getVodUrlWithPlayer();
        // With no sources no episodes are loaded and nothing plays.
        if (playSources != null && !playSources.isEmpty()) {
            List<String> sourceNames = new ArrayList<>();
            for (VodUrlWithPlayer source : playSources) {
                sourceNames.add(source.getName());
            }

            // 设置水平滚动的播放源列表
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewPlaySources.setLayoutManager(layoutManager);
            // The adapter gets only the source names, so positions in it match indexes in
            // playSources.
            playSourceAdapter = new PlaySourceAdapter(this, sourceNames);
            recyclerViewPlaySources.setAdapter(playSourceAdapter);

            // 设置播放源点击监听
            playSourceAdapter.setOnPlaySourceClickListener(position -> {
                // 如果点击的是当前已选中的源，直接返回
                if (position == currentPlaySourceIndex) {
                    return;
                }

                // 先停止并释放当前播放
                if (gsyVideoPlayer != null) {
                    // The old playback is released before the new source's episodes load, and
                    // isPrepared is cleared so playVideo does not try to pause a released player.
                    gsyVideoPlayer.release();
                    isPrepared = false;
                }
                // loadEpisodes leads to playVideo, which reads currentPlaySourceIndex for the
                // parse request's source code, so the index must be set first.
                currentPlaySourceIndex = position;  // 必须先更新索引！

                loadEpisodes(playSources.get(position).getUrl());
            });

            // 先尝试从缓存恢复播放源
            if (cachedPlayHistory != null) {
                // 查找历史记录中的播放源索引
                int restoredIndex = -1;
                // The stored source is matched by its name, so a source renamed since the last
                // visit falls back to the first source.
                for (int i = 0; i < playSources.size(); i++) {
                    if (playSources.get(i).getName().equals(cachedPlayHistory.getCurrentSource())) {
                        restoredIndex = i;
                        break;
                    }
                }

                if (restoredIndex != -1) {
                    // 找到了历史记录中的播放源，切换到该源
                    currentPlaySourceIndex = restoredIndex;
                    playSourceAdapter.setSelectedPosition(restoredIndex);
                    loadEpisodes(playSources.get(restoredIndex).getUrl());
                    return;  // 直接返回，不再加载第一个源
                }
            }

            // 默认加载第一个播放源
            currentPlaySourceIndex = 0;
            playSourceAdapter.setSelectedPosition(0);
            // Default case: no history, or a stored source that no longer exists.
            loadEpisodes(playSources.get(0).getUrl());

        }
    }
    /**
     * Fills the restore fields and cachedPlayHistory on a worker thread, because Room does not
     * allow queries on the main thread by default. loadVideoDetails joins this thread before the
     * fields are used.
     */
    private void queryPlayHistory() {
        // A downloaded episode plays as chosen on the downloads screen, not as the history says.
        if (videoId <= 0 || isPlayingDownloaded) {
            return;
        }

        historyQuery = new Thread(() -> {
            try {
                // 如果 Intent 传递了播放位置（历史记录点击），直接使用
                if (playbackPosition > 0) {
                    // An Intent position wins over the stored record, and the stored record is not
                    // read at all.
                    Log.d("PlayHistory", "使用 Intent 传递的播放位置：" + playbackPosition);
                    isRestoringHistory = true;
                    restorePosition = playbackPosition;
                    needRestoreProgress = true;
                    currentEpisodeIndex = getIntent().getIntExtra("current_episode", 0);
                    return;
                }

                // When the Intent carries no position, the stored row for this id supplies the
                // episode and position; with no row every restore field stays as loadVideoDetails
                // reset it.
                cachedPlayHistory = playHistoryDao.getPlayHistoryByVideoId(videoId);

                if (cachedPlayHistory != null) {
                    Log.d("PlayHistory", "查询到播放记录：" +
                            "episode=" + cachedPlayHistory.getCurrentEpisode() +
                            ", position=" + cachedPlayHistory.getPlayPosition());

                    currentEpisodeIndex = cachedPlayHistory.getCurrentEpisode();
                    restorePosition = cachedPlayHistory.getPlayPosition();
                    isRestoringHistory = true;
                    needRestoreProgress = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PlayHistory", "查询播放记录失败：" + e.getMessage());
                cachedPlayHistory = null;
            }
        });
        historyQuery.start();
    }

    private void updateEpisodeList() {
        // Nothing to show yet: this returns before episodeAdapter is used.
        if (currentEpisodes.isEmpty()) {
            return;
        }

        // 选中位置：正序时即当前播放的剧集索引
        int currentIndex = currentEpisodeIndex;

        // 重新组织剧集列表（正序或倒序）
        List<String> newList = new ArrayList<>(currentEpisodes);
        // The copy is reversed, never currentEpisodes. Worked mapping: with 10 episodes, index 2
        // is row 10 - 1 - 2 = 7 in the reversed list.
        if (isReverseOrder) {
            Collections.reverse(newList);
            // 当前播放集在倒序列表中的位置（只用于选中状态，currentEpisodeIndex 保持正序）
            if (currentIndex >= 0 && currentIndex < currentEpisodes.size()) {
                currentIndex = currentEpisodes.size() - 1 - currentIndex;
            }
        }

        // 更新适配器
        episodeAdapter.updateEpisodes(newList);

        // 立即设置选中位置
        episodeAdapter.setSelectedPosition(currentIndex);
    }
    /**
     * Rebuilds the episode list for one source and then chooses what to play. The choices are
     * checked in order: a downloaded file, a restore already requested, the stored history, and
     * otherwise the first episode.
     */
    private void loadEpisodes(String playUrl) {
        // 解析剧集列表
        currentEpisodes.clear();

        if (playUrl != null) {
            // Splits on '#': "EP1$u1#EP2$u2" gives two entries. A null URL leaves the list empty,
            // so no episode plays.
            String[] urls = playUrl.split("#");
            currentEpisodes.addAll(Arrays.asList(urls));
        }

        // 使用选集按钮样式的适配器
        episodeAdapter = new EpisodeAdapter(this, currentEpisodes);
        // A new adapter is made for each source. Natural order is shown until updateEpisodeList
        // applies reverse order.
        recyclerViewEpisodes.setAdapter(episodeAdapter);

        // The clicked row may be in the reversed list; currentEpisodeIndex keeps its index in
        // currentEpisodes (natural order) and the row's position is only the adapter's selection.
        episodeAdapter.setOnEpisodeClickListener((position, videoUrl) -> {
            // The row's string is looked up again in the natural list to get the real index. If
            // two entries are identical strings, indexOf returns the first one.
            currentEpisodeIndex = currentEpisodes.indexOf(episodeAdapter.getEpisodes().get(position));

            // 更新标题
            String[] episodeParts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
            // Only the title is built here; the URL comes from the adapter's callback argument.
            if (episodeParts.length >= 2) {
                String episodeName = episodeParts[0];
                String baseTitle = tvVideoTitle.getText().toString();
                tvTitle.setText(baseTitle + episodeName);
            }

            // playVideo pauses the current playback, clears isPrepared and asks the parse API
            // again for this episode.
            playVideo(videoUrl);
            updateControlButtons();
            reloadNativeAdForEpisodeChange();

            // 确保选中状态更新
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(position);
            }
        });

        // Marks that the episode list for the current source is in place.
        isEpisodesLoaded = true;

        // 检查是否需要恢复播放记录
        if (isPlayingDownloaded) {
            // 播放已下载的文件：只选中该集并更新标题，不播放其他集
            episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            // In download mode the selected episode is only highlighted and titled. The bounds
            // check keeps an index from the Intent that is past the end from throwing.
            if (currentEpisodeIndex < currentEpisodes.size()) {
                tvTitle.setText(tvVideoTitle.getText().toString() + currentEpisodes.get(currentEpisodeIndex).split("\\$")[0]);
            }
        } else if (isRestoringHistory && currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            // 使用传入的播放位置
            if (this.playbackPosition > 0) restorePosition = this.playbackPosition;
            // An Intent position above zero replaces restorePosition, so it is kept even after a
            // source switch sets isRestoringHistory.
            needRestoreProgress = true;
            episodeAdapter.setSelectedPosition(currentEpisodeIndex);
            // 构建完整标题
            String[] episodeParts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
            if (episodeParts.length >= 2) {
                String episodeName = episodeParts[0];
                String baseTitle = tvVideoTitle.getText().toString();
                tvTitle.setText(baseTitle + episodeName);
                // 播放指定剧集
                playVideo(episodeParts[1]);
            }
        } else if (cachedPlayHistory != null) {
            // The stored episode is used only if it still exists in this source; otherwise
            // playback starts at the first episode.
            int targetEpisodeIndex = cachedPlayHistory.getCurrentEpisode();

            if (targetEpisodeIndex >= 0 && targetEpisodeIndex < currentEpisodes.size()) {
                currentEpisodeIndex = targetEpisodeIndex;

                // 保存播放位置
                restorePosition = cachedPlayHistory.getPlayPosition();
                needRestoreProgress = true;

                // 选中缓存的集数
                episodeAdapter.setSelectedPosition(currentEpisodeIndex);

                // 自动播放上次集数
                String[] episodeParts = currentEpisodes.get(currentEpisodeIndex).split("\\$");
                if (episodeParts.length >= 2) {
                    String episodeName = episodeParts[0];
                    String baseTitle = tvVideoTitle.getText().toString();
                    tvTitle.setText(baseTitle + episodeName);

                    playVideo(episodeParts[1]);
                }
            } else {
                // The stored episode is out of range for this source, so the first episode plays.
                playFirstEpisode();
            }
        } else {
            // 首次访问，从第一集开始
            playFirstEpisode();
        }

        updateControlButtons();
        // Refreshes the grid dialogs with the new list and selected index.
        prepareEpisodePopupAsync();
    }
    // 辅助方法：播放第一集
    private void playFirstEpisode() {
        // An empty list does nothing, and an entry with no '$' is selected but not played.
        if (!currentEpisodes.isEmpty()) {
            currentEpisodeIndex = 0;
            String[] episodeParts = currentEpisodes.get(0).split("\\$");
            if (episodeParts.length >= 2) {
                String episodeName = episodeParts[0];
                String baseTitle = tvVideoTitle.getText().toString();
                tvTitle.setText(baseTitle + episodeName);
                playVideo(episodeParts[1]);
            }
        }
    }
    // 异步准备选集弹窗
    private void prepareEpisodePopupAsync() {
        // 投递到主线程稍后执行
        new Handler(Looper.getMainLooper()).post(() -> {
            // The bottom grid dialog is built whenever episodePopupWindow is null. The side
            // adapter is updated only once showSideEpisodeGridPopup has created it.
            if (episodePopupWindow == null) {
                createBottomEpisodeGridPopup();
            }

            // 更新适配器数据
            if (episodeGridAdapterSide != null) {
                // The side grid gets the list in natural order, so its positions are real episode
                // indexes.
                episodeGridAdapterSide.updateEpisodes(currentEpisodes);
                if (currentEpisodeIndex >= 0) {
                    episodeGridAdapterSide.setSelectedPosition(currentEpisodeIndex);
                }
            }
        });
    }
    /**
     * The usual play path for list clicks, restores and first plays. It parses the URL, records
     * which core the response asks for and hands the result to startPlayWithUrl, which rebuilds
     * the player's listeners and starts playback.
     */
    private void playVideo(String videoUrl) {
        if (videoUrl == null || videoUrl.isEmpty()) {
            Toast.makeText(this, "视频地址无效", Toast.LENGTH_SHORT).show();
            return;
        }

        currentVideoUrl = videoUrl;

        // Pausing only a prepared player avoids calling pause on one that is still preparing or
        // has been released.
        if (gsyVideoPlayer != null && isPrepared) {
            gsyVideoPlayer.onVideoPause();
        }
        // Cleared before the request, so onResume during the parse restarts playback instead of
        // resuming old state.
        isPrepared = false;

        showLoading();

        // Same source-code choice as playVideoDirectly: the selected source's code, or an empty
        // string.
        String sourceCode = "";
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            sourceCode = playSources.get(currentPlaySourceIndex).getCode();
        }
        if (sourceCode == null) sourceCode = "";

        ApiClient.getApiService().parseVideo(sourceCode, videoUrl)
                .enqueue(new Callback<ParseVideoResponse>() {
                    @Override
                    public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                        if (response.isSuccessful() && response.body() != null &&
                                response.body().getCode() == 1) {

                            ParseVideoResponse parseResponse = response.body();
                            Log.d("nh556892", "原始nh字段值: [" + parseResponse.getNh()
                                    + "], lx: " + parseResponse.getLx());
                            String playUrl = parseResponse.getFinalPlayUrl(videoUrl);
                            String nh = parseResponse.getNh();
                            // Only "ijk", compared without regard to case, selects ijk; null,
                            // empty and any other value select exo.
                            currentPlayerType = "ijk".equalsIgnoreCase(nh) ? "ijk" : "exo";
                            // 将解析结果传递给 GSYPlayerManager 初始化
                            GSYPlayerManager.initWithNhParam(nh);

                            Log.d("VideoPlayer", "解析结果: lx=" + parseResponse.getLx() +
                                    ", nh=" + parseResponse.getNh() +
                                    ", playUrl=" + playUrl);

                            Log.d("nh556892", "当前播放器内核: " + currentPlayerType + ", nh参数: " + nh);

                            // The parsed URL is passed on, and startPlayWithUrl stores it as
                            // currentVideoUrl before the player setup reads it.
                            startPlayWithUrl(playUrl);

                        } else {
                            Log.w("VideoPlayer", "解析接口返回失败，使用原始URL播放");
                            currentPlayerType = "exo";
                            GSYPlayerManager.initWithNhParam("exo");
                            Log.d("nh556892", "解析失败，使用默认播放器内核: " + currentPlayerType);
                            startPlayWithUrl(videoUrl);
                        }
                    }

                    @Override
                    public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                        Log.e("VideoPlayer", "解析接口请求失败: " + t.getMessage());
                        currentPlayerType = "exo";
                        GSYPlayerManager.initWithNhParam("exo");
                        Log.d("nh556892", "网络失败，使用默认播放器内核: " + currentPlayerType);
                        startPlayWithUrl(videoUrl);
                    }
                });
    }
    /**
     * Gates playback on the foreground flag, sets up the player for currentVideoUrl and clears any
     * pending long press from the previous episode.
     */
    private void startPlayWithUrl( String playUrl) {
        // 检查 Activity 是否还在前台
        if (!isInForeground || isFinishing()) {
            Log.d("VideoPlayer", "Activity已不在前台，跳过播放");
            return;
        }
        // initializeGSYPlayer reads currentVideoUrl rather than taking a parameter, so this
        // assignment must come first.
        currentVideoUrl = playUrl;

        // 重置播放位置
        if (playbackPosition < 0) {
            // A negative position is reset to 0.
            playbackPosition = 0;
        }
        playWhenReady = true;

        // 初始化播放器
        initializeGSYPlayer();

        // 重置快进相关的状态
        isLongPressDetected = false;
        isScrolling = false;
        // A long press pending from before the switch is removed so it cannot start 3x playback on
        // the new episode.
        if (longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
        updateControlButtons();
    }
    /**
     * Registers the back, fullscreen, control and playback callbacks on gsyVideoPlayer and then
     * starts currentVideoUrl. It runs once per play, so each call replaces the earlier listeners.
     */
    private void initializeGSYPlayer() {
        if (gsyVideoPlayer == null) {
            gsyVideoPlayer = findViewById(R.id.gsy_player_view);
        }

        // 配置GSY播放器
        gsyVideoPlayer.setReleaseWhenLossAudio(false);
        // In fullscreen the back button clicks the player's fullscreen button, so fullscreen back
        // goes through that button's listener; otherwise it closes the page.
        gsyVideoPlayer.getBackButton().setOnClickListener(v -> {
            // 如果是全屏模式，先退出全屏；如果是非全屏，关闭页面
            if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                gsyVideoPlayer.getFullscreenButton().performClick();
            } else {
                finish();
            }
        });
        // 全屏切换
        if (gsyVideoPlayer.getFullscreenButton() != null) {
            // The orientation is chosen from isVerticalVideo, which the last onPrepared set, so a
            // portrait video stays portrait in fullscreen.
            gsyVideoPlayer.getFullscreenButton().setOnClickListener(v -> {
                // 竖屏视频保持竖屏，否则横屏
                if (isVerticalVideo) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                gsyVideoPlayer.startWindowFullscreen(this, true, true);
                // Delayed 300 ms so the full-window player exists before its banner container is
                // looked up.
                new Handler(Looper.getMainLooper()).postDelayed(() -> loadBannerAdToFullscreenPlayer(), 300);
            });
        }

        // 设置当前缩放模式文字（默认原始比例）
        gsyVideoPlayer.setScaleModeText(resizeModeNames[currentResizeMode]);

        // 监听播放器控制事件
        gsyVideoPlayer.setOnPlayerControlListener(new CustomGSYVideoPlayer.OnPlayerControlListener() {
            @Override
            public void onCastClick() {
                // ========== 1. 先暂停本地播放 ==========
                if (gsyVideoPlayer != null) {
                    gsyVideoPlayer.onVideoPause();
                }

                // ========== 2. 启动投屏页面 ==========
                Intent intent = new Intent(VideoPlayerActivity.this, CastDeviceActivity.class);
                intent.putExtra("VIDEO_URL", currentVideoUrl);
                intent.putExtra("VIDEO_TITLE", currentVideoDetailData != null ? currentVideoDetailData.getVodName() : "");
                intent.putStringArrayListExtra("VIDEO_PLAYLIST", new ArrayList<>(currentEpisodes));
                intent.putExtra("CURRENT_EPISODE_INDEX", currentEpisodeIndex);
                startActivity(intent);
            }
            @Override
            public void onScaleClick() {
                // 循环切换缩放模式
                currentResizeMode = (currentResizeMode + 1) % resizeModeNames.length;
                // Worked cycle: with five names, (4 + 1) % 5 = 0 wraps from the last mode back to
                // the first. The label goes to the active player, so it also updates in
                // fullscreen.
                getActivePlayer().setScaleModeText(resizeModeNames[currentResizeMode]);

                // 缩放模式生效
                GSYVideoType.setShowType(resizeModeValues[currentResizeMode]);

                // 强制刷新UI触发绘制
                if (gsyVideoPlayer.isInPlayingState()) {
                    // Resuming a player that is already playing makes it draw again, so the new
                    // show type takes effect at once.
                    gsyVideoPlayer.onVideoResume();
                }

                // The toast names the new mode.
                Toast.makeText(VideoPlayerActivity.this,
                        "缩放模式: " + resizeModeNames[currentResizeMode],
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPrevClick() {
                playPreviousEpisode();
            }

            @Override
            public void onNextClick() {
                playNextEpisode();
            }

            @Override
            public void onEpisodesClick() {
                // 点击剧集图标 → 显示选集网格弹窗
                showEpisodeGridDialog();
            }

            @Override
            public void onSpeedClick() {
                showSpeedSelectionDialog();
            }
            @Override
            public void onLongPressStart() {
                // 复用长按开始逻辑（3.0倍速）
                startSpeedUp();
            }

            @Override
            public void onLongPressEnd() {
                // 复用长按结束逻辑（恢复所选倍速）
                resetSpeed();
            }
        });
        // 设置播放回调
        gsyVideoPlayer.setVideoAllCallBack(new GSYSampleCallBack() {
            @Override
            public void onPrepared(String url, Object... objects) {
                super.onPrepared(url, objects);

                // 播放成功，取消超时并重置重试次数
                cancelPlayTimeout();
                // A successful prepare stops the timeout and clears the waiting flag, the retry
                // count and the failed-source count, so a later error starts the source cycle
                // again from zero.
                isWaitingForPrepare = false;
                playErrorRetryCount = 0;
                failedSourceCount = 0;

                isPrepared = true;

                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                // 获取视频分辨率（用于横竖屏判断）
                int videoWidth = gsyVideoPlayer.getGSYVideoManager().getVideoWidth();
                int videoHeight = gsyVideoPlayer.getGSYVideoManager().getVideoHeight();
                // Worked case: 1080 x 1920 has height greater than width, so the video counts as
                // portrait; a square video does not.
                isVerticalVideo = videoHeight > videoWidth;

                Log.d("VideoPlayer", "视频分辨率: " + videoWidth + "x" + videoHeight +
                        ", 竖屏视频: " + isVerticalVideo);
                // 恢复播放进度
                if (needRestoreProgress && restorePosition > 0) {
                    // The duration is read so the seek can be checked against it.
                    long duration = gsyVideoPlayer.getGSYVideoManager().getDuration();
                    Log.d("PlayHistory", "准备恢复播放进度：target=" + restorePosition + ", duration=" + duration);

                    // 确保不超过总时长
                    if (restorePosition < duration) {
                        // Seeks only if the target is before the end. For example, a target of
                        // 3,600,000 ms with a duration of 2,700,000 ms is skipped, and a duration
                        // of 0 skips every restore. The flags are cleared either way, so a restore
                        // is tried only once.
                        gsyVideoPlayer.seekTo(restorePosition);
                        Log.d("PlayHistory", "成功恢复到：" + restorePosition + "ms");
                    } else {
                        Log.w("PlayHistory", "恢复位置超过总时长，跳过恢复");
                    }

                    // 重置恢复状态
                    needRestoreProgress = false;
                    restorePosition = 0;
                }

                // 更新按钮可见性
                boolean canPrev = currentEpisodeIndex > 0;
                boolean canNext = currentEpisodeIndex < currentEpisodes.size() - 1;
                // Prev/next visibility is set here again because a restore or source switch may
                // have changed the index after playWithGSY or startPlayWithUrl set it.
                gsyVideoPlayer.setEpisodeButtonsVisible(canPrev, canNext);
                Log.d("nh556892", "GSYVideoPlayer 准备完成，当前内核：" + GSYPlayerManager.getCurrentPlayerType());

                // ========== 启动进度保存定时器 ==========
                // 先移除旧的回调，避免重复
                handler.removeCallbacks(updateProgressRunnable);
                // 立即执行一次进度保存初始化
                handler.post(updateProgressRunnable);
                // Along with the once-per-second loop, one save 1 s after prepare records the
                // position even before the loop's ten-second window is reached.
                handler.postDelayed(() -> {
                    if (gsyVideoPlayer != null && gsyVideoPlayer.isInPlayingState()) {
                        long position = gsyVideoPlayer.getCurrentPositionWhenPlaying();

                        Log.d("PlayHistory", "onPrepared 后保存：position=" + position);


                        savePlayHistoryWithPosition(position);
                    }
                }, 1000);
            }

            @Override
            public void onAutoComplete(String url, Object... objects) {
                super.onAutoComplete(url, objects);
                // 取消超时（播放正常完成）
                cancelPlayTimeout();
                // 检查 Activity 是否在前台
                if (!isInForeground) {
                    Log.d("VideoPlayer", "不在前台，跳过自动下一集");
                    return;
                }
                // 播放完成后自动播放下一集
                if (currentEpisodeIndex < currentEpisodes.size() - 1) {
                    // Auto-advance follows natural order even when the list is shown reversed, and
                    // stops with a toast after the last episode.
                    currentEpisodeIndex++;
                    playCurrentEpisode();
                    if (episodeAdapter != null) {
                        updateEpisodeList();
                    }
                    Toast.makeText(VideoPlayerActivity.this, "正在播放下一集", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VideoPlayerActivity.this, "已播放完所有剧集", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onPlayError(String url, Object... objects) {
                super.onPlayError(url, objects);
                // An error does not retry on the same source: the timeout is cancelled and the
                // next source is tried through autoSwitchSourceOnError.
                Log.e("VideoPlayer", "GSY播放错误: " + url);

                // 取消超时任务
                cancelPlayTimeout();

                // 标记不再等待prepare
                isWaitingForPrepare = false;

                // 直接切换播放源，不重试
                playErrorRetryCount = 0; // 重置重试计数
                // playErrorRetryCount is reset here, while failedSourceCount is what stops the
                // cycle.
                autoSwitchSourceOnError();
            }
            @Override
            public void onStartPrepared(String url, Object... objects) {
                // Each prepare starts a new 15-second timeout; startPlayTimeout cancels any
                // earlier one first.
                super.onStartPrepared(url, objects);
                // 开始准备时启动超时计时器
                startPlayTimeout();
            }
            @Override
            public void onClickStartThumb(String url, Object... objects) {
                super.onClickStartThumb(url, objects);
            }
        });

        // 设置GSY播放器的标题和播放地址
        String playTitle = "";
        // The title is the video name plus the first part of the current entry. Without a loaded
        // detail, as for a downloaded file played before the detail arrives, the title is empty.
        if (currentVideoDetailData != null) {
            playTitle = currentVideoDetailData.getVodName();

            // 如果有集数信息，也加入到标题中
            if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
                String episode = currentEpisodes.get(currentEpisodeIndex);
                String[] episodeParts = episode.split("\\$");
                if (episodeParts.length > 0) {
                    playTitle += episodeParts[0];
                }
            }
        }
        // setUp's second argument asks GSY to cache the stream while playing.
        gsyVideoPlayer.setUp(currentVideoUrl, true, playTitle);
        gsyVideoPlayer.startPlayLogic();

    }
    // 专门用于初始化下载视频播放器的方法
    private void initializePlayerForDownloaded() {
        // Posted from onCreate, so it can run before the detail request returns. It sets the "exo"
        // core and starts the local URL without a parse request.
        if (isPlayingDownloaded && downloadedVideoUrl != null && !downloadedVideoUrl.isEmpty()) {
            currentVideoUrl = downloadedVideoUrl;

            // 设置默认播放器内核
            GSYPlayerManager.initWithNhParam("exo");

            // 直接初始化播放器
            initializeGSYPlayer();

        }
    }
    // 工具方法：格式化时间显示
    private String formatTime(long milliseconds) {
        // Worked format: 125,000 ms is 125 s, which shows as "02:05". Minutes do not wrap into
        // hours: 3,725,000 ms shows as "62:05".
        long totalSeconds = milliseconds / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    // 开始长按快进模式
    private void startSpeedUp() {
        // The flag is set before the speed changes, so scroll and touch handlers can see that 3x
        // mode is active.
        isSpeedUpMode = true;

        // 设置倍速播放
        if (gsyVideoPlayer != null) {
            CustomGSYVideoPlayer activePlayer = getActivePlayer();
            if (activePlayer != null) {
                // Always 3.0x, whatever speed the dialog set; resetSpeed goes back to
                // currentPlaybackSpeed.
                activePlayer.setSpeedPlaying(3.0f, true);
                activePlayer.showSpeedIndicator("3.0x 快进中");
            }
        }
    }

    private CustomGSYVideoPlayer getActivePlayer() {
        // Returns the full-window player during GSY fullscreen when it is a CustomGSYVideoPlayer,
        // otherwise the page's player, or null if there is no player yet.
        if (gsyVideoPlayer == null) return null;

        if (gsyVideoPlayer.isIfCurrentIsFullscreen()) {
            GSYVideoPlayer fullscreenPlayer = gsyVideoPlayer.getFullWindowPlayer();
            if (fullscreenPlayer instanceof CustomGSYVideoPlayer) {
                return (CustomGSYVideoPlayer) fullscreenPlayer;
            }
        }

        return gsyVideoPlayer;
    }

    // 快进动画（从左到右炫彩渐变）
    private void animateSpeedUpIndicator() {
        // The base text is 8 characters long, matching charCount, so each of the 8 posts colours
        // one character.
        final String baseText = "3.0倍速快进中";
        tvTimeDisplay.setText(baseText);
        tvTimeDisplay.setVisibility(View.VISIBLE);
        tvTimeDisplay.setBackgroundColor(Color.TRANSPARENT);

        final Random random = new Random();
        // A separate handler is used, so resetSpeed's removeCallbacks on the shared handler does
        // not cancel these colour posts.
        final int charCount = 8;
        final Handler animationHandler = new Handler(Looper.getMainLooper());

        // Fades from 0.3 to 1.0 over 500 ms and repeats once in reverse, so one cycle lasts 1,000
        // ms, the same as the repost interval of speedUpAnimationRunnable.
        AlphaAnimation fadeAnim = new AlphaAnimation(0.3f, 1.0f);
        fadeAnim.setDuration(500);
        fadeAnim.setRepeatCount(1);
        fadeAnim.setRepeatMode(Animation.REVERSE);
        tvTimeDisplay.startAnimation(fadeAnim);

        // Posts run at 0, 150, ... 1,050 ms, so the colouring sweeps from left to right.
        for (int i = 0; i < charCount; i++) {
            final int charIndex = i;
            animationHandler.postDelayed(() -> {
                int color = generateBeautifulRandomColor(random);
                // A new SpannableString made from the current Spanned text keeps the spans already
                // set, so the colours build up across the sweep.
                SpannableString spannable = new SpannableString(tvTimeDisplay.getText());
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                // Math.min and the index check keep setSpan inside the text if it has changed to
                // something shorter.
                int end = Math.min(charIndex + 1, spannable.length());
                if (charIndex < spannable.length()) {
                    spannable.setSpan(colorSpan, charIndex, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvTimeDisplay.setText(spannable);
            }, i * 150);
        }
    }

    private int generateBeautifulRandomColor(Random random) {
        // nextInt(180) returns 0 to 179, so each channel is between 75 and 254 and no colour is
        // close to black.
        int r = 75 + random.nextInt(180);
        int g = 75 + random.nextInt(180);
        int b = 75 + random.nextInt(180);
        return Color.rgb(r, g, b);
    }

    // 恢复所选速度
    private void resetSpeed() {
        // Clearing the flag first stops speedUpAnimationRunnable from reposting itself.
        isSpeedUpMode = false;

        // 移除动画
        handler.removeCallbacks(speedUpAnimationRunnable);

        // 恢复正常播放速度
        if (gsyVideoPlayer != null) {
            // Uses the same active player that startSpeedUp changed, so 3x mode in fullscreen is
            // also undone in fullscreen.
            CustomGSYVideoPlayer activePlayer = getActivePlayer();
            if (activePlayer != null) {
                // Returns to the speed chosen in the speed dialog (1.0x unless one was chosen).
                activePlayer.setSpeedPlaying(currentPlaybackSpeed, true);
                activePlayer.hideSpeedIndicator();
            }
            // 隐藏快进指示
            tvTimeDisplay.setVisibility(View.GONE);
        }

    }

    // 切换到下一个播放源
    private void switchToNextSource() {
        // 检查 Activity 是否在前台
        if (!isInForeground || isFinishing()) {
            // A source switch can be scheduled by autoSwitchSourceOnError one second earlier, so
            // the foreground is checked again here.
            Log.d("VideoPlayer", "不在前台，取消换源操作");
            return;
        }
        if (playSources == null || playSources.isEmpty()) {
            Toast.makeText(this, "没有可用的播放源", Toast.LENGTH_SHORT).show();
            return;
        }

        // 如果只有一个源，不允许切换
        if (playSources.size() == 1) {
            // With one source there is nothing to cycle to.
            Toast.makeText(this, "只有一个播放源", Toast.LENGTH_SHORT).show();
            return;
        }

        // 保存当前播放位置
        long currentPosition = gsyVideoPlayer != null ? gsyVideoPlayer.getCurrentPositionWhenPlaying() : 0;
        // The position and episode are read before release, since release clears the player's
        // position.
        int currentEpisode = currentEpisodeIndex;

        // 释放当前播放器
        if (gsyVideoPlayer != null) {
            // isPrepared is cleared with the release so the following playVideo does not pause a
            // released player.
            gsyVideoPlayer.release();
            isPrepared = false;
        }

        // 顺序切换到下一个源
        int nextSourceIndex = (currentPlaySourceIndex + 1) % playSources.size();
        // Worked wrap: with 3 sources, index 2 moves to (2 + 1) % 3 = 0.
        currentPlaySourceIndex = nextSourceIndex;

        // 更新播放源选择状态
        if (playSourceAdapter != null) {
            playSourceAdapter.setSelectedPosition(nextSourceIndex);
        }
        if (recyclerViewPlaySources != null) {
            recyclerViewPlaySources.smoothScrollToPosition(nextSourceIndex);
        }

        // 显示切换提示
        String sourceName = playSources.get(nextSourceIndex).getName();
        Toast.makeText(this, "切换到: " + sourceName, Toast.LENGTH_SHORT).show();

        // 重新播放
        playbackPosition = currentPosition;
        // The restore fields make the new source continue at the same episode and position.
        // Clearing cachedPlayHistory keeps the stored record from replacing them, and setting
        // isRestoringHistory sends loadEpisodes to the restore branch. If the new source has fewer
        // episodes, the index is out of range and the first episode plays.
        needRestoreProgress = true;
        restorePosition = currentPosition;
        // currentEpisodeIndex is set back to the value read before release.
        currentEpisodeIndex = currentEpisode;
        cachedPlayHistory = null;
        isRestoringHistory = true;
        // 重新加载该源的剧集
        loadEpisodes(playSources.get(nextSourceIndex).getUrl());

        // 延迟重置标记
        handler.post(() -> {
            // Posted, so the flag clears only after loadEpisodes has already run synchronously
            // above.
            isRestoringHistory = false;
        });
    }

    // 启动播放超时计时器（15秒）
    private void startPlayTimeout() {
        // 取消之前的超时任务
        cancelPlayTimeout();

        // 标记正在等待prepare
        isWaitingForPrepare = true;

        // Runs after PLAY_TIMEOUT_MS (15,000 ms) and switches source only if neither onPrepared
        // nor onPlayError has cleared the waiting state.
        playTimeoutRunnable = () -> {
            // Both conditions are checked, so a prepare that finished without clearing the waiting
            // flag does not cause a switch.
            if (isWaitingForPrepare && !isPrepared) {
                Log.e("VideoPlayer", "播放超时，5秒内未准备完成，自动切换播放源");
                Toast.makeText(this, "播放超时，正在切换播放源...", Toast.LENGTH_SHORT).show();
                isWaitingForPrepare = false;
                // 自动切换播放源
                autoSwitchSourceOnError();
            }
        };
        // Posted on the shared handler; cancelPlayTimeout removes it, as onPause and onDestroy do.
        handler.postDelayed(playTimeoutRunnable, PLAY_TIMEOUT_MS);
    }
    // 取消超时计时器
    private void cancelPlayTimeout() {
        // Nulling the field makes a second cancel harmless.
        if (playTimeoutRunnable != null) {
            handler.removeCallbacks(playTimeoutRunnable);
            playTimeoutRunnable = null;
        }
    }

    // 播放失败时自动切换源
    private void autoSwitchSourceOnError() {
        // 如果只有一个源，显示提示
        if (playSources == null || playSources.size() <= 1) {
            // One source or none: a toast only, and failedSourceCount is left unchanged.
            Toast.makeText(this, "播放失败，没有其他播放源可切换", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查 Activity 是否还在前台
        if (!isInForeground || isFinishing()) {
            Log.d("VideoPlayer", "不在前台，跳过自动换源");
            return;
        }

        // 每个播放源都已失败，不再切换
        if (++failedSourceCount >= playSources.size()) {
            // The count resets once every source has failed, so a later manual play starts a fresh
            // cycle.
            failedSourceCount = 0;
            Toast.makeText(this, "播放失败，所有播放源都无法播放", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示提示
        Toast.makeText(this, "播放失败，正在切换播放源...", Toast.LENGTH_SHORT).show();

        // 延迟1秒后切换，给用户时间看提示
        handler.postDelayed(this::switchToNextSource, 1000);
    }
    // ========== 播放记录与收藏 ==========
    private void savePlayHistory() {
        // 从播放器获取当前播放位置
        long currentPosition = gsyVideoPlayer != null ?
                gsyVideoPlayer.getCurrentPositionWhenPlaying() : 0;
        // Reads the player's current position and hands it to savePlayHistoryWithPosition.
        savePlayHistoryWithPosition(currentPosition);
    }

    private void savePlayHistoryWithPosition(long currentPosition) {
        // Nothing is saved until an id, an episode list and sources all exist, so the early ticks
        // of a page still loading are skipped.
        if (videoId <= 0 || currentEpisodes.isEmpty() || playSources.isEmpty()) {
            Log.d("PlayHistory", "不保存记录：videoId=" + videoId +
                    ", episodes=" + currentEpisodes.size() +
                    ", sources=" + playSources.size());
            return;
        }

        Log.d("PlayHistory", "开始保存记录：videoId=" + videoId +
                ", episode=" + currentEpisodeIndex +
                ", position=" + currentPosition + "ms (" + (currentPosition / 1000) + "秒)");

        // 如果 position 为 0，输出警告
        if (currentPosition == 0) {
            Log.w("PlayHistory", "警告：保存的播放位置为 0！播放器状态：" +
                    (gsyVideoPlayer != null ? gsyVideoPlayer.isInPlayingState() : "null"));
        }

        // 获取当前播放源名称
        final String sourceName;
        // A source index out of range gives an empty source name; on the next visit
        // displayVideoDetails finds no match and loads the first source.
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            sourceName = playSources.get(currentPlaySourceIndex).getName();
        } else {
            sourceName = "";
        }

        // 获取当前剧集地址
        final String episodeUrl;
        // The episode URL stored is the unparsed one from the "name$url" entry, or an empty string
        // if the entry has no '$'.
        if (currentEpisodeIndex >= 0 && currentEpisodeIndex < currentEpisodes.size()) {
            String episode = currentEpisodes.get(currentEpisodeIndex);
            String[] parts = episode.split("\\$");
            episodeUrl = parts.length >= 2 ? parts[1] : "";
        } else {
            episodeUrl = "";
        }

        // 创建 final 副本用于 lambda
        final PlayHistory historyToSave = new PlayHistory(
                videoId,
                tvVideoTitle.getText().toString(),
                episodeUrl,
                sourceName,
                currentEpisodeIndex,
                currentPosition
        );
        // The cover URL from the last displayed detail goes into the row.
        historyToSave.setCoverImage(coverImageUrl);

        // 在 lambda 外捕获需要的变量
        final int finalEpisodeIndex = currentEpisodeIndex;

        // 异步保存
        new Thread(() -> {
            try {
                // Delete then insert keeps at most one history row per video; one transaction, so a
                // reader sees the old row or the new one, never neither.
                appDatabase.runInTransaction(() -> {
                    // Delete and insert run in one Room transaction, so readers in
                    // queryPlayHistory and onResume see either the old row or the new one.
                    playHistoryDao.deleteByVideoId(historyToSave.getVideoId());
                    playHistoryDao.insert(historyToSave);
                });
                Log.d("PlayHistory", "保存记录成功：videoId=" + videoId +
                        ", episode=" + (finalEpisodeIndex + 1) +
                        ", position=" + currentPosition +
                        ", coverImage=" + (historyToSave.getCoverImage() != null ? "已设置" : "null"));
            } catch (Exception e) {
                Log.e("PlayHistory", "保存记录失败：" + e.getMessage());
                e.printStackTrace();
            }
        }).start();
    }

    private void toggleFavorite() {
        // Needs a loaded detail, because the favorite row copies its remarks and score.
        if (videoId <= 0 || currentVideoDetailData == null) {
            Toast.makeText(this, "视频信息加载中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }

        // The DAO calls run on a worker thread; isFavorite and the views change only inside
        // runOnUiThread.
        new Thread(() -> {
            try {
                // isFavorite is read on the worker thread at the time of the click, so two quick
                // clicks can both see the same old value.
                if (isFavorite) {
                    favoriteDao.deleteByVideoId(videoId);
                    // The flag is updated only after the delete succeeds, so a failure leaves the
                    // previous state on screen.
                    runOnUiThread(() -> {
                        isFavorite = false;
                        updateFavoriteUI();
                        Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    Favorite favorite = new Favorite(
                            videoId,
                            tvVideoTitle.getText().toString(),
                            coverImageUrl,
                            currentVideoDetailData.getVodRemarks(),
                            currentVideoDetailData.getVodScore()
                    );
                    // An exception from the insert ends in the catch, and the toast runs on the UI
                    // thread.
                    favoriteDao.insert(favorite);
                    runOnUiThread(() -> {
                        isFavorite = true;
                        updateFavoriteUI();
                        Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
    private boolean isDarkModeEnabled() {
        // 通过系统配置判断
        int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // Reads the applied configuration's night bit, which applyThemeSetting controls through
        // AppCompatDelegate.
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private void updateFavoriteUI() {
        // Needs both views, so a layout without the favorite icon or label just skips this.
        if (ivFavorite != null && tvFavorite != null) {
            if (isFavorite) {
                ivFavorite.setImageResource(R.drawable.shouc_red);
                tvFavorite.setText("已收藏");
                // The favorited colour is the same in light and dark mode; only the unfavorited
                // text colour depends on the theme.
                tvFavorite.setTextColor(Color.parseColor("#FF4444"));
            } else {
                ivFavorite.setImageResource(R.drawable.shouc);
                tvFavorite.setText("收藏");

                // 根据当前主题设置文字颜色
                if (isDarkModeEnabled()) {
                    // 暗色模式设置为白色
                    tvFavorite.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    // 亮色模式设置为深灰色
                    tvFavorite.setTextColor(Color.parseColor("#404040")); // 远比纯黑柔和
                }
            }
        }
    }
    private void checkFavoriteStatus() {
        // checkFavoriteStatus is itself started on a new thread by loadVideoDetails and starts one
        // more thread for the query.
        if (videoId <= 0) return;

        // The query runs on a worker thread and the result is applied on the UI thread.
        new Thread(() -> {
            try {
                boolean isFav = favoriteDao.isFavorite(videoId);
                runOnUiThread(() -> {
                    isFavorite = isFav;
                    updateFavoriteUI();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }



    // 显示底部选集网格弹窗
    private void showBottomEpisodeGridPopup() {
        Log.d("132256885585", "开始执行底部弹窗");
        // Built on first use, and prepareEpisodePopupAsync may already have built it.
        if (bottomEpisodeDialog == null) {
            createBottomEpisodeGridPopup();
        }
        // 更新适配器数据
        if (episodeGridAdapterBottom != null) {
            episodeGridAdapterBottom.updateEpisodes(currentEpisodes);
            episodeGridAdapterBottom.setSelectedPosition(currentEpisodeIndex);

        }
        // A second tap on the button closes the dialog. Opening it closes the side dialog first,
        // so at most one of the two grids shows.
        if (bottomEpisodeDialog.isShowing()) {
            bottomEpisodeDialog.dismiss();
        } else {
            if (sideEpisodeDialog != null && sideEpisodeDialog.isShowing()) {
                // 如果 sideEpisodeDialog 已经是打开的，则关闭它
                sideEpisodeDialog.dismiss();
            }
            // The adapter was filled just above, so the dialog opens with the current list and
            // selection.
            bottomEpisodeDialog.show();
        }
    }


    // 显示右侧选集网格弹窗
    private void showSideEpisodeGridPopup() {
        Log.d("132256885585", "开始执行右侧弹窗");
        // Built on first use; later calls reuse the same dialog and adapter.
        if (sideEpisodeDialog == null) {
            createSideEpisodeGridPopup();
        }


        // 更新适配器数据
        if (episodeGridAdapterSide != null) {
            episodeGridAdapterSide.updateEpisodes(currentEpisodes);
            episodeGridAdapterSide.setSelectedPosition(currentEpisodeIndex);
        }

        // Works like the bottom grid: a second tap closes it, and opening it closes the bottom
        // grid.
        if (sideEpisodeDialog.isShowing()) {
            sideEpisodeDialog.dismiss();
        } else {
            if (bottomEpisodeDialog != null && bottomEpisodeDialog.isShowing()) {
                // 如果 bottomEpisodeDialog 已经是打开的，则关闭它
                bottomEpisodeDialog.dismiss();
            }
            sideEpisodeDialog.show();
        }
    }
    // 创建右侧选集网格弹窗（Dialog 版本）
    private void createSideEpisodeGridPopup() {
        // 加载弹窗布局
        View popupView = getLayoutInflater().inflate(R.layout.popup_episodeq_grid, null);

        // 初始化 RecyclerView（4列网格）
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        // Four columns for the side panel, against three in the bottom grid.
        recyclerViewEpisodeGridSide = popupView.findViewById(R.id.recycler_view_episodeq_grid);
        recyclerViewEpisodeGridSide.setLayoutManager(layoutManager);

        // 初始化适配器
        episodeGridAdapterSide = new EpisodeGridAdapter(this, new ArrayList<>());
        // The grid holds currentEpisodes in natural order, so position can be used directly as
        // currentEpisodeIndex.
        episodeGridAdapterSide.setOnEpisodeClickListener((position, videoUrl) -> {
            // If the main list is reversed, setting the same position on episodeAdapter below
            // highlights the mirrored row.
            currentEpisodeIndex = position;
            playCurrentEpisode();
            updateControlButtons();

            // 更新主列表中的选集状态
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(position);
            }
            episodeGridAdapterSide.setSelectedPosition(position);

            // 选择集数后自动关闭弹窗
            if (sideEpisodeDialog != null && sideEpisodeDialog.isShowing()) {
                sideEpisodeDialog.dismiss();
            }
        });
        recyclerViewEpisodeGridSide.setAdapter(episodeGridAdapterSide);

        // 关闭按钮
        ImageView btnClose = popupView.findViewById(R.id.btn_closeq_popup);
        btnClose.setOnClickListener(v -> {
            if (sideEpisodeDialog != null && sideEpisodeDialog.isShowing()) {
                sideEpisodeDialog.dismiss();
            }
        });

        // 创建 Dialog
        sideEpisodeDialog = new Dialog(VideoPlayerActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        sideEpisodeDialog.setContentView(popupView);

// 设置窗口在右侧
        Window innerWindow = sideEpisodeDialog.getWindow();
        // A transparent window background lets the inflated layout draw its own edges.
        innerWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

// 设置宽度为屏幕的60%，高度填满全屏
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        // Worked size: on a 2400 px wide landscape screen the panel is 1440 px wide and as tall as
        // the display.
        int dialogWidth = (int) (screenWidth * 0.6); // 屏幕宽度的60%
        int screenHeight = displayMetrics.heightPixels;

        // Width and height are measured when the dialog is built, so a later rotation does not
        // resize it.
        innerWindow.setLayout(dialogWidth, screenHeight);
        innerWindow.setGravity(Gravity.END | Gravity.TOP);

// 设置点击外部可关闭
        sideEpisodeDialog.setCanceledOnTouchOutside(true);
    }


    /**
     * Builds the bottom episode grid dialog: three columns, 70% of the screen height, closed on
     * outside touch or by its close button.
     */
    private void createBottomEpisodeGridPopup() {
        // 加载弹窗布局
        View popupView = getLayoutInflater().inflate(R.layout.popup_episode_grid, null);

        // 初始化 RecyclerView
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        // Three columns for the bottom sheet.
        recyclerViewEpisodeGridBottom = popupView.findViewById(R.id.recycler_view_episode_grid);
        recyclerViewEpisodeGridBottom.setLayoutManager(layoutManager);
        // A pool of its own, separate from the CaiNiXiHuan grid's shared pool.
        recyclerViewEpisodeGridBottom.setRecycledViewPool(new RecyclerView.RecycledViewPool());

        // 初始化适配器
        episodeGridAdapterBottom = new EpisodeGridAdapter(this, new ArrayList<>());
        // Positions are natural-order indexes, because showBottomEpisodeGridPopup fills this
        // adapter with currentEpisodes as it is.
        episodeGridAdapterBottom.setOnEpisodeClickListener((position, videoUrl) -> {
            // Same flow as the side grid: play, update the buttons, sync both selections, then
            // close.
            currentEpisodeIndex = position;
            playCurrentEpisode();
            updateControlButtons();

            // 更新主列表和网格中的选集状态
            if (episodeAdapter != null) {
                episodeAdapter.setSelectedPosition(position);
            }
            episodeGridAdapterBottom.setSelectedPosition(position);

            // 选择集数后自动关闭弹窗
            if (bottomEpisodeDialog != null && bottomEpisodeDialog.isShowing()) {
                bottomEpisodeDialog.dismiss();
            }
        });
        recyclerViewEpisodeGridBottom.setAdapter(episodeGridAdapterBottom);

        // 关闭按钮
        ImageView btnClose = popupView.findViewById(R.id.btn_close_popup);
        btnClose.setOnClickListener(v -> {
            if (bottomEpisodeDialog != null && bottomEpisodeDialog.isShowing()) {
                bottomEpisodeDialog.dismiss();
            }
        });

        // 创建 Dialog
        bottomEpisodeDialog = new Dialog(VideoPlayerActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        bottomEpisodeDialog.setContentView(popupView);

        // 设置窗口在屏幕底部
        Window window = bottomEpisodeDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Worked height: on a 2400 px tall screen the sheet is 1680 px tall and pinned to the
        // bottom.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.7));
        window.setGravity(Gravity.BOTTOM);

        // 点击外部可关闭
        bottomEpisodeDialog.setCanceledOnTouchOutside(true);
    }

    // 显示视频信息对话框
    private void showVideoInfoDialog() {

        // Needs the detail, because every field of the dialog comes from currentVideoDetailData.
        if (currentVideoDetailData == null) {
            Toast.makeText(this, "视频信息加载中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }

        // Created once and filled again before each show, so switching videos through the
        // recommendation grid shows the new data.
        if (videoInfoDialog == null) {
            createVideoInfoDialog();
        }

        // 更新对话框内容
        updateVideoInfoDialog();

        // show is skipped if the dialog is already up, but its content is still refreshed.
        if (videoInfoDialog != null && !videoInfoDialog.isShowing()) {
            videoInfoDialog.show();

        }
    }

    // 创建视频信息对话框
    private void createVideoInfoDialog() {
        // Only the close button is bound here; updateVideoInfoDialog fills the other views each
        // time.
        View popupView = getLayoutInflater().inflate(R.layout.popup_video_info, null);

        ImageView btnClose = popupView.findViewById(R.id.btn_close_info);
        btnClose.setOnClickListener(v -> {
            if (videoInfoDialog != null && videoInfoDialog.isShowing()) {
                videoInfoDialog.dismiss();

            }
        });

        // Uses the same translucent fullscreen theme and bottom 70% layout as the episode sheets.
        videoInfoDialog = new Dialog(VideoPlayerActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        videoInfoDialog.setContentView(popupView);

        Window window = videoInfoDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.7));
        window.setGravity(Gravity.BOTTOM);

        videoInfoDialog.setCanceledOnTouchOutside(true);


    }

    // 更新视频信息对话框
    private void updateVideoInfoDialog() {
        // The views are found through the dialog's decor view, which contains the inflated layout.
        if (videoInfoDialog == null || currentVideoDetailData == null) {
            return;
        }

        // Each view is null-checked, so a layout without one of these ids skips that field.
        View popupView = videoInfoDialog.getWindow().getDecorView();

        // 封面
        ImageView ivCover = popupView.findViewById(R.id.iv_info_cover);
        if (ivCover != null && currentVideoDetailData.getVodPic() != null) {
            Glide.with(this)
                    .load(currentVideoDetailData.getVodPic())
                    .placeholder(R.drawable.fengmian)
                    .into(ivCover);
        }

        // 视频名称
        TextView tvName = popupView.findViewById(R.id.tv_info_name);
        if (tvName != null) {
            tvName.setText(currentVideoDetailData.getVodName() != null ? currentVideoDetailData.getVodName() : "未知");
        }

        // 评分
        TextView tvScore = popupView.findViewById(R.id.tv_info_score);
        if (tvScore != null) {
            // An empty score hides the row instead of showing an empty label.
            if (currentVideoDetailData.getVodScore() != null && !currentVideoDetailData.getVodScore().isEmpty()) {
                tvScore.setText("评分: " + currentVideoDetailData.getVodScore());
                tvScore.setVisibility(View.VISIBLE);
            } else {
                tvScore.setVisibility(View.GONE);
            }
        }

        // 备注
        TextView tvRemarks = popupView.findViewById(R.id.tv_info_remarks);
        if (tvRemarks != null) {
            if (currentVideoDetailData.getVodRemarks() != null && !currentVideoDetailData.getVodRemarks().isEmpty()) {
                tvRemarks.setText(currentVideoDetailData.getVodRemarks());
                tvRemarks.setVisibility(View.VISIBLE);
            } else {
                tvRemarks.setVisibility(View.GONE);
            }
        }

        // 年份和地区
        TextView tvYearArea = popupView.findViewById(R.id.tv_info_year_area);
        if (tvYearArea != null) {
            // Year and area are joined with " / " only when both exist: "2023" and an area give
            // "2023 / area", and a year alone gives just "2023".
            StringBuilder yearAreaBuilder = new StringBuilder();
            if (currentVideoDetailData.getVodYear() != null && !currentVideoDetailData.getVodYear().isEmpty()) {
                yearAreaBuilder.append(currentVideoDetailData.getVodYear());
            }
            if (currentVideoDetailData.getVodArea() != null && !currentVideoDetailData.getVodArea().isEmpty()) {
                // The separator goes in only when a year was already added.
                if (yearAreaBuilder.length() > 0) {
                    yearAreaBuilder.append(" / ");
                }
                yearAreaBuilder.append(currentVideoDetailData.getVodArea());
            }
            if (yearAreaBuilder.length() > 0) {
                tvYearArea.setText(yearAreaBuilder.toString());
                tvYearArea.setVisibility(View.VISIBLE);
            } else {
                tvYearArea.setVisibility(View.GONE);
            }
        }

        // 导演
        TextView tvDirector = popupView.findViewById(R.id.tv_info_director);
        if (tvDirector != null) {
            if (currentVideoDetailData.getVodDirector() != null && !currentVideoDetailData.getVodDirector().isEmpty()) {
                tvDirector.setText("导演: " + currentVideoDetailData.getVodDirector());
                tvDirector.setVisibility(View.VISIBLE);
            } else {
                tvDirector.setVisibility(View.GONE);
            }
        }

        // 演员
        TextView tvActorLabel = popupView.findViewById(R.id.tv_info_actor_label);
        TextView tvActor = popupView.findViewById(R.id.tv_info_actor);
        if (tvActor != null && tvActorLabel != null) {
            if (currentVideoDetailData.getVodActor() != null && !currentVideoDetailData.getVodActor().isEmpty()) {
                tvActor.setText(currentVideoDetailData.getVodActor());
                tvActor.setVisibility(View.VISIBLE);
                tvActorLabel.setVisibility(View.VISIBLE);
            } else {
                tvActor.setVisibility(View.GONE);
                tvActorLabel.setVisibility(View.GONE);
            }
        }

        // 简介
        TextView tvContent = popupView.findViewById(R.id.tv_info_content);
        if (tvContent != null) {
            if (currentVideoDetailData.getVodContent() != null && !currentVideoDetailData.getVodContent().isEmpty()) {
                // Strips anything of the form <...> before trimming: "<p>Hi</p>" becomes "Hi".
                // Entities such as &amp; are left as they are.
                String content = currentVideoDetailData.getVodContent().replaceAll("<[^>]*>", "").trim();
                tvContent.setText(content);
            } else {
                tvContent.setText("暂无简介");
            }
        }


    }

    private void reloadNativeAdForEpisodeChange() {
        // Runs after each episode click, and only when JiujiuqdActivity.WHITE is 1 and the native
        // container exists.
        if (JiujiuqdActivity.WHITE == 1 && nativeAdContainer != null) {

            // 计算屏幕宽度（dp）
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;
            float screenWidthDp = metrics.widthPixels / density;

            // 页面 padding = 16dp（左）+ 16dp（右） = 32dp
            float horizontalPadding = 32f;

            // 实际广告宽度 = 屏幕宽度 - padding
            float nativeAdWidthDp = screenWidthDp - horizontalPadding;

            // Same width rule as loadAds: screen width in dp minus 32 dp.
            AdHelper.loadNativeExpressAd(
                    this,
                    nativeAdContainer,
                    nativeAdWidthDp,
                    0,
                    new AdHelper.NativeAdCallback() {
                        @Override
                        public void onAdShow() {

                            Log.d("hhhssaa321336699", "播放页信息流广告展示成功");
                        }

                        @Override
                        public void onAdFailed(String errorMsg) {

                            Log.d("hhhssaa321336699", "播放页信息流广告加载失败: " + errorMsg);
                        }
                    }
            );
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timeout, releasing the player and clearing the handler stop any callback
        // from reaching views of a destroyed activity.
        super.onDestroy();
        // The timeout runnable is removed on its own and its field cleared, before the handler is
        // cleared as a whole.
        cancelPlayTimeout();
        if (gsyVideoPlayer != null) {
            gsyVideoPlayer.release();
        }
        // Also releases any video still registered with GSYVideoManager, such as a full-window
        // player.
        GSYVideoManager.releaseAllVideos();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // 清理适配器中的广告数据
        if (caiNiXiHuanAdapter != null) {
            // Clears the ad data held by the CaiNiXiHuan adapter.
            caiNiXiHuanAdapter.clearAdCache();
        }
    }

    private void hideLoading() {
    }

    private void showLoading() {
    }

    private void startBufferUpdate() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first, so parse callbacks that arrive after this point do not start playback.
        isInForeground = false; // 标记为不在前台

        // 取消超时任务
        cancelPlayTimeout();

        if (gsyVideoPlayer != null) {
            // 在暂停前立即保存进度
            boolean isPlaying = gsyVideoPlayer.isInPlayingState();
            // Position sources in order of preference: the manager's current position, then
            // getCurrentPositionWhenPlaying, then lastKnownPosition from the once-per-second loop.
            long position = gsyVideoPlayer != null ?
                    (gsyVideoPlayer.getGSYVideoManager() != null ?
                            gsyVideoPlayer.getGSYVideoManager().getCurrentPosition() : 0) : 0;

            // 如果无法获取当前位置，使用播放器记录的位置
            if (position == 0 && gsyVideoPlayer != null) {
                // Used only when the manager reports 0.
                position = gsyVideoPlayer.getCurrentPositionWhenPlaying();
            }

            Log.d("PlayHistory", "onPause: isPlaying=" + isPlaying
                    + ", position=" + position + ", lastKnownPosition=" + lastKnownPosition);

            // 如果位置为 0，尝试使用最后已知的位置
            if (position <= 0 && lastKnownPosition > 0) {
                // lastKnownPosition is at most about one second old while the save loop is
                // running.
                position = lastKnownPosition;
            }

            // A position of 0 is not saved, so a pause before playback starts keeps the earlier
            // record.
            if (position > 0) {
                Log.d("PlayHistory", "onPause 保存位置：" + position);
                savePlayHistoryWithPosition(position);
            } else {
                Log.d("PlayHistory", "onPause: 位置为 0，跳过保存");
            }

            // The player is paused after the save, so the saved position is the one read before
            // pausing.
            gsyVideoPlayer.onVideoPause();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Ads are loaded on every resume, including the first one after onCreate.
        loadAds();
        // Set before the checks below so any playback they start is allowed.
        isInForeground = true; // 标记为在前台
        if (gsyVideoPlayer != null) {
            // A prepared player is resumed where it paused. Otherwise, if a URL is set, the stored
            // history is read again and playback restarts through startPlayLogic with the earlier
            // setUp.
            if (isPrepared) {
                // 已经准备好，直接恢复播放
                gsyVideoPlayer.onVideoResume();
            } else if (currentVideoUrl != null && !currentVideoUrl.isEmpty()) {
                // 播放器状态异常，尝试恢复播放
                Log.d("VideoPlayer", "播放器状态异常，尝试恢复播放");

                // The query runs on a worker thread; the restart, with its new timeout, runs on
                // the UI thread.
                new Thread(() -> {
                    try {
                        // A stored row with a position above zero replaces the restore target and
                        // currentEpisodeIndex; the URL already set on the player is not changed.
                        PlayHistory history = playHistoryDao.getPlayHistoryByVideoId(videoId);
                        if (history != null && history.getPlayPosition() > 0) {
                            restorePosition = history.getPlayPosition();
                            needRestoreProgress = true;
                            currentEpisodeIndex = history.getCurrentEpisode();
                            Log.d("PlayHistory", "onResume 恢复播放记录：episode=" + currentEpisodeIndex + ", position=" + restorePosition);
                        }
                    } catch (Exception e) {
                        Log.e("PlayHistory", "onResume 查询播放记录失败：" + e.getMessage());
                    }

                    runOnUiThread(() -> {
                        // Cleared again on the UI thread before the restart, so a prepare still in
                        // flight from before cannot leave it true.
                        isPrepared = false;
                        // 重新启动超时计时器和播放
                        startPlayTimeout();
                        // Replays whatever setUp last configured, and the new timeout covers this
                        // prepare.
                        gsyVideoPlayer.startPlayLogic();
                    });
                }).start();
            }
        }
    }
    // 根据全屏状态更新上下集按钮可见性
    private void updateEpisodeButtonVisibility() {
        // 非全屏时隐藏按钮
        if (btnPrevEpisode != null && btnNextEpisode != null) {
            // The buttons show only when activityFullscreenState is 2, and only if both were set
            // up.
            if (activityFullscreenState == 2) { // 全屏状态
                btnPrevEpisode.setVisibility(View.VISIBLE);
                btnNextEpisode.setVisibility(View.VISIBLE);
            } else { // 非全屏状态
                btnPrevEpisode.setVisibility(View.GONE);
                btnNextEpisode.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the status bar look for activityFullscreenState again after the configuration
        // change.
        super.onConfigurationChanged(newConfig);
        // 根据新的配置更新状态栏样式
        updateStatusBarForCurrentMode();
    }
    private void startDownloadCurrentVideo() {
        // 检查下载权限
        if (!checkDownloadPermissions()) {
            // If something is missing the request goes out, and onRequestPermissionsResult
            // continues to performDownload.
            requestDownloadPermissions();
            return;
        }

        performDownload();
    }
    // 检查下载所需的权限
    private boolean checkDownloadPermissions() {
        // Android 13+ 需要通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above a missing POST_NOTIFICATIONS fails the check even though the
            // download could go ahead without it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        // Android 10+ 使用作用域存储，不需要存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29 and above: no storage permission is checked.
            return true;
        }

        // Android 10 以下需要存储权限
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    // 请求下载所需的权限
    private void requestDownloadPermissions() {
        // Asks only for what is missing. On API 33 and above that can be notifications, and below
        // API 29 it can be storage, so one request never holds both.
        List<String> permissionsNeeded = new ArrayList<>();

        // Android 13+ 请求通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // Android 10 以下请求存储权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // Nothing missing means the download goes ahead straight away.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[0]),
                    REQUEST_DOWNLOAD_PERMISSIONS);
        } else {
            // 权限已经有了，直接执行下载
            performDownload();
        }
    }

    // 权限回调处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this request code is handled here.
        if (requestCode == REQUEST_DOWNLOAD_PERMISSIONS) {
            boolean allGranted = true;
            boolean notificationPermissionDenied = false;

            // permissions and grantResults are indexed together.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    // 检查是否是通知权限被拒绝
                    if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                        notificationPermissionDenied = true;
                    }
                }
            }

            // A denied notification permission alone still downloads, with a toast. Any other
            // denial, which can only be storage below API 29, stops the download.
            if (allGranted) {
                performDownload();
            } else {
                // 通知权限被拒绝时提示用户但不影响下载功能
                if (notificationPermissionDenied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The API 33 check matches the only case where notifications were requested.
                    Toast.makeText(this, "通知权限被拒绝，下载进度将不会在通知栏显示", Toast.LENGTH_SHORT).show();
                    // 继续执行下载
                    performDownload();
                } else {
                    Toast.makeText(this, "需要存储权限才能下载视频", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    private void performDownload() {
        // Needs the loaded detail, because each task copies the video name and cover from it.
        if (videoId <= 0 || currentVideoDetailData == null) {
            Toast.makeText(this, "视频信息加载中，请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty list means no source has loaded episodes yet.
        if (currentEpisodes.isEmpty()) {
            Toast.makeText(this, "无法获取剧集信息", Toast.LENGTH_SHORT).show();
            return;
        }

        // 显示选集下载对话框
        showDownloadSelectDialog();
    }
    // 显示下载选集对话框
    private void showDownloadSelectDialog() {
        // Built once; later shows reuse the dialog and adapter.
        if (downloadSelectDialog == null) {
            createDownloadSelectDialog();
        }

        // 更新适配器数据
        if (downloadSelectAdapter != null) {
            // The adapter gets the list in natural order, so row i is episode i, the same index
            // the content ids use.
            downloadSelectAdapter.updateEpisodes(currentEpisodes);

            // 检查已下载或正在下载的集数
            VideoDownloadManager downloadManager = VideoDownloadManager.getInstance(this);
            // Episodes already finished or still downloading are marked, keyed by
            // DownloadTask.generateContentId(videoId, i).
            Set<Integer> downloadedPositions = new HashSet<>();

            for (int i = 0; i < currentEpisodes.size(); i++) {
                String[] episodeParts = currentEpisodes.get(i).split("\\$");
                if (episodeParts.length >= 2) {
                    // 检查是否已下载或正在下载
                    if (downloadManager.isDownloaded(DownloadTask.generateContentId(videoId, i)) || downloadManager.isDownloading(DownloadTask.generateContentId(videoId, i))) {
                        // Entries with no '$' are never marked, since they cannot be downloaded.
                        downloadedPositions.add(i);
                    }
                }
            }

            // 设置已下载的集数位置
            downloadSelectAdapter.setDownloadedPositions(downloadedPositions);
        }

        // 重置选中数量显示
        if (tvSelectedCount != null) {
            tvSelectedCount.setText("已选择 0 集");
        }

        downloadSelectDialog.show();
    }

    private void createDownloadSelectDialog() {
        View popupView = getLayoutInflater().inflate(R.layout.popup_download_select, null);

        // 初始化列表
        RecyclerView recyclerView = popupView.findViewById(R.id.recycler_view_download_select);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty and showDownloadSelectDialog fills it before each show.
        downloadSelectAdapter = new DownloadSelectAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(downloadSelectAdapter);

        // 选中数量显示
        tvSelectedCount = popupView.findViewById(R.id.tv_selected_count);
        // The adapter reports each change in selection count, and the label shows the new number.
        downloadSelectAdapter.setOnSelectionChangedListener(count -> {
            tvSelectedCount.setText("已选择 " + count + " 集");
        });

        // 全选按钮
        TextView tvSelectAll = popupView.findViewById(R.id.tv_select_all);
        // A one-element array lets the click lambda flip a value captured from this method.
        final boolean[] isAllSelected = {false};
        tvSelectAll.setOnClickListener(v -> {
            isAllSelected[0] = !isAllSelected[0];
            downloadSelectAdapter.selectAll(isAllSelected[0]);
            tvSelectAll.setText(isAllSelected[0] ? "取消全选" : "全选");
        });

        // 关闭按钮
        ImageView btnClose = popupView.findViewById(R.id.btn_close_download_popup);
        btnClose.setOnClickListener(v -> {
            downloadSelectDialog.dismiss();
        });

        // 开始下载按钮
        TextView btnStartDownload = popupView.findViewById(R.id.btn_start_download);
        btnStartDownload.setOnClickListener(v -> {
            // An empty selection keeps the dialog open and shows a toast.
            List<Integer> selectedPositions = downloadSelectAdapter.getSelectedPositions();
            if (selectedPositions.isEmpty()) {
                Toast.makeText(this, "请选择要下载的剧集", Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is dismissed before the parse requests go out.
            downloadSelectDialog.dismiss();
            startBatchDownload(selectedPositions);
        });

        // 创建 Dialog
        downloadSelectDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        downloadSelectDialog.setContentView(popupView);

        Window window = downloadSelectDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.7));
        window.setGravity(Gravity.BOTTOM);

        downloadSelectDialog.setCanceledOnTouchOutside(true);
    }

    // 批量下载
    private void startBatchDownload(List<Integer> selectedPositions) {
        // A null or empty selection does nothing.
        if (selectedPositions == null || selectedPositions.isEmpty()) {
            return;
        }

        // 获取当前播放源代码
        String sourceCode = "";
        // Every selected episode is parsed with the same source code, taken once from the source
        // selected now.
        if (currentPlaySourceIndex >= 0 && currentPlaySourceIndex < playSources.size()) {
            sourceCode = playSources.get(currentPlaySourceIndex).getCode();
        }
        if (sourceCode == null) {
            sourceCode = "";
        }

        Toast.makeText(this, "正在添加 " + selectedPositions.size() + " 个下载任务...",
                Toast.LENGTH_SHORT).show();

        // 遍历选中的剧集
        for (int selectedIndex : selectedPositions) {
            // Indexes outside the list and entries with no usable URL are skipped without a toast.
            if (selectedIndex < 0 || selectedIndex >= currentEpisodes.size()) {
                continue;
            }

            String episode = currentEpisodes.get(selectedIndex);
            String[] episodeParts = episode.split("\\$");

            // An entry needs both a name and a URL part.
            if (episodeParts.length < 2) {
                continue;
            }

            String episodeName = episodeParts[0];
            String originalUrl = episodeParts[1];

            if (originalUrl == null || originalUrl.isEmpty()) {
                continue;
            }

            // One parse request per episode. The callbacks can arrive in any order, and each one
            // creates its own task.
            ApiClient.getApiService().parseVideo(sourceCode, originalUrl)
                    .enqueue(new Callback<ParseVideoResponse>() {
                        @Override
                        public void onResponse(Call<ParseVideoResponse> call, Response<ParseVideoResponse> response) {
                            // The original URL is the fallback for a failed response, for a
                            // direct-play result and for a missing play URL.
                            String finalDownloadUrl = originalUrl;

                            if (response.isSuccessful() && response.body() != null &&
                                    response.body().getCode() == 1) {

                                ParseVideoResponse parseResponse = response.body();

                                // The parsed play URL is used only when the response is not
                                // direct-play and contains a play URL.
                                if (!parseResponse.isDirectPlay() && parseResponse.getData() != null &&
                                        parseResponse.getData().getPlayUrl() != null) {
                                    finalDownloadUrl = parseResponse.getData().getPlayUrl();
                                    Log.d("Download", "使用解析后的下载地址: " + finalDownloadUrl);
                                } else {
                                    Log.d("Download", "直连下载: " + finalDownloadUrl);
                                }
                            } else {
                                Log.w("Download", "解析接口返回失败，使用原始地址下载");
                            }

                            // 创建并启动下载任务
                            createAndStartDownloadTask(selectedIndex, episodeName, finalDownloadUrl);
                        }

                        @Override
                        public void onFailure(Call<ParseVideoResponse> call, Throwable t) {
                            Log.e("Download", "解析接口请求失败，使用原始地址下载: " + t.getMessage());
                            // A network failure still downloads, using the unparsed URL.
                            createAndStartDownloadTask(selectedIndex, episodeName, originalUrl);
                        }
                    });
        }
    }

    private void createAndStartDownloadTask(int episodeIndex, String episodeName, String downloadUrl) {
        // Checks for duplicates again here, because a task for the same content id may have
        // started between the dialog and this callback.
        VideoDownloadManager downloadManager = VideoDownloadManager.getInstance(this);

        // 检查是否已存在
        if (downloadManager.isDownloaded(DownloadTask.generateContentId(videoId, episodeIndex)) || downloadManager.isDownloading(DownloadTask.generateContentId(videoId, episodeIndex))) {
            // A content id already finished or downloading is skipped, so selecting it twice adds
            // one task.
            Log.d("Download", "该视频已下载或正在下载: " + episodeName);
            return;
        }

        // currentVideoDetailData is read here when the callback runs, not when the selection was
        // made.
        DownloadTask task = new DownloadTask();
        task.setVideoId(videoId);
        task.setVideoName(currentVideoDetailData.getVodName());
        task.setEpisodeName(episodeName);
        task.setEpisodeIndex(episodeIndex);
        task.setDownloadUrl(downloadUrl);
        task.setCoverImage(coverImageUrl);
        // New tasks start with status 0.
        task.setStatus(0);
        task.setCreateTime(System.currentTimeMillis());
        // The content id comes from the same (videoId, episodeIndex) pair that the duplicate
        // checks use.
        String contentId = DownloadTask.generateContentId(videoId, episodeIndex);
        task.setContentId(contentId);

        // Hands the task to the VideoDownloadManager singleton, which showDownloadSelectDialog
        // also queries for the episode marks.
        downloadManager.startDownload(task);
        Log.d("Download", "添加下载任务: " + episodeName);
    }
    private void showDownloadAddedDialog() {
        // Not cancelable, so the dialog closes only through one of its two buttons; the positive
        // button opens DownloadManageActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示")
                .setMessage("添加下载成功，是否查看？")
                .setCancelable(false)
                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到下载管理页面
                        Intent intent = new Intent(VideoPlayerActivity.this, DownloadManageActivity.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭弹窗
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }



}
