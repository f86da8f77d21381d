/*
 * Finds DLNA devices on the network, lists them, and casts a video to whichever one the user taps,
 * along with its episode playlist and starting episode from the launching intent.
 * DLNACastController runs discovery and playback and reports back through callbacks that are
 * always posted to mainHandler before they touch views or the flags. A search clears the list,
 * restarts discovery after 100 ms and shows an empty-state message if nothing was found 3 seconds
 * later. Play/pause and disconnect act on the controller, and a foreground service is started each
 * time the device reports it is playing.
 */
package sollenia.sollenia.sp.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CastDeviceAdapter;
import sollenia.sollenia.sp.cast.CastPlaybackService;
import sollenia.sollenia.sp.cast.DLNACastController;

import org.fourthline.cling.model.meta.Device;

public class CastDeviceActivity extends Activity {
    private static final String TAG = "CastDeviceActivity";

    // UI 组件
    private RecyclerView recyclerViewCastDevices;
    private TextView btnDisconnect;
    private ImageView btnBack;
    private TextView btnCastPlayPause;
    private TextView btnRefreshDevices;
    private ProgressBar progressBarLoading;
    private TextView tvCurrentCastInfo;
    private TextView tvNoDevices;

    // 设备列表适配器与投屏控制器
    private CastDeviceAdapter deviceAdapter;
    private DLNACastController castController;

    // 数据
    private String videoUrl;
    private String videoTitle;
    private String selectedDeviceName;
    /**
     * Decides whether the play/pause button pauses or resumes; it is set both from the device's
     * play-state callback and optimistically when casting starts.
     */
    private boolean isCasting = false;
    /**
     * Mirrors the last connection callback and gates whether play-state callbacks update the UI;
     * the play/pause button checks the controller's own state instead.
     */
    private boolean isConnected = false;
    private Device<?, ?, ?> selectedDevice;
    /**
     * Kept alongside the adapter's list so duplicates can be detected and the timeout can tell
     * whether anything was found.
     */
    private List<Device<?, ?, ?>> foundDevices;
    private List<String> videoPlaylist; // 分集播放列表
    /**
     * Defaults to 0 when the intent carries no index.
     */
    private int currentEpisodeIndex; // 当前集数索引
    // 主线程 Handler
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyThemeSetting();
        super.onCreate(savedInstanceState);
        setStatusBarAppearance();
        setContentView(R.layout.activity_cast);

        // 获取传递过来的数据
        Intent intent = getIntent();
        videoUrl = intent.getStringExtra("VIDEO_URL");
        videoTitle = intent.getStringExtra("VIDEO_TITLE");
        videoPlaylist = intent.getStringArrayListExtra("VIDEO_PLAYLIST");
        currentEpisodeIndex = intent.getIntExtra("CURRENT_EPISODE_INDEX", 0);

        // Created before initCastController, since every controller callback posts to it.
        mainHandler = new Handler(Looper.getMainLooper());

        initViews();
        initCastController();
        // Runs after initViews because the search clears the adapter and toggles the spinner and
        // empty-state views. Callbacks that use foundDevices are posted to the main thread, so
        // they run only after onCreate has returned and the list exists.
        setupDeviceDiscovery();
        setupClickListeners();
    }

    // 根据保存的设置切换日间/夜间模式
    private void applyThemeSetting() {
        SharedPreferences sharedPreferences = getSharedPreferences("theme_prefs", Context.MODE_PRIVATE);
        String themeMode = sharedPreferences.getString("theme_mode", "light");
        
        if ("dark".equals(themeMode)) {
            // 应用暗黑模式
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            // 应用明亮模式
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void setStatusBarAppearance() {
        // 允许绘制系统栏背景
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 根据模式设置状态栏颜色和图标颜色
        if (isDarkModeEnabled()) {
            // 暗黑模式:状态栏全黑,白色图标
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().setStatusBarColor(Color.BLACK);
        } else {
            // 明亮模式:状态栏白色,黑色图标
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    private boolean isDarkModeEnabled() {
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        recyclerViewCastDevices = findViewById(R.id.recycler_view_cast_devices);
        btnDisconnect = findViewById(R.id.btn_disconnect);
        btnBack = findViewById(R.id.btn_backfanhui);
        btnCastPlayPause = findViewById(R.id.btn_cast_play_pause);
        btnRefreshDevices = findViewById(R.id.btn_refresh_devices);
        progressBarLoading = findViewById(R.id.progress_bar_loading);
        tvCurrentCastInfo = findViewById(R.id.tv_current_cast_info);
        tvNoDevices = findViewById(R.id.tv_no_devices);

        deviceAdapter = new CastDeviceAdapter();
        recyclerViewCastDevices.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewCastDevices.setAdapter(deviceAdapter);

        deviceAdapter.setOnDeviceClickListener((device, position) -> {
            selectedDevice = device;
            // A device with no friendly name is shown under its display string instead.
            selectedDeviceName = device.getDetails().getFriendlyName();
            if (selectedDeviceName == null) {
                selectedDeviceName = device.getDisplayString();
            }

            tvCurrentCastInfo.setText("\u5df2\u9009\u62e9\u8bbe\u5907: " + selectedDeviceName);
            // Selecting a device starts casting at once, with no separate confirm step.
            startCasting(); // 点击设备后直接开始投屏
        });

        // 返回按钮
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void initCastController() {
        castController = new DLNACastController(this);

        // 回调可能来自后台线程，统一切到主线程更新UI
        castController.setCallback(new DLNACastController.CastControllerCallback() {
            @Override
            public void onDeviceDiscovered(Device<?, ?, ?> device) {
                mainHandler.post(() -> addDeviceToList(device));
            }

            @Override
            public void onDeviceLost(Device<?, ?, ?> device) {
                mainHandler.post(() -> removeDeviceFromList(device));
            }

            @Override
            public void onConnectionChanged(boolean connected) {
                Log.d(TAG, "Connection changed: " + connected);
                mainHandler.post(() -> {
                    // The flag is written inside the posted runnable so that it and the views
                    // change together on the main thread.
                    isConnected = connected;
                    if (connected) {
                        btnDisconnect.setVisibility(View.VISIBLE);
                        btnCastPlayPause.setVisibility(View.VISIBLE);
                        tvCurrentCastInfo.setText("\u5df2\u8fde\u63a5\u5230: " + selectedDeviceName);
                    } else {
                        btnDisconnect.setVisibility(View.GONE);
                        btnCastPlayPause.setVisibility(View.GONE);
                        tvCurrentCastInfo.setText("\u672a\u8fde\u63a5\u5230\u6295\u5c4f\u8bbe\u5907");
                    }
                });
            }

            @Override
            public void onPlayStateChanged(boolean playing) {
                Log.d(TAG, "Play state changed: " + playing);
                mainHandler.post(() -> {
                    // Play-state reports that arrive while not connected only hide the play/pause
                    // button and show the disconnected text.
                    if (isConnected) {
                        if (playing) {
                            tvCurrentCastInfo.setText("\u6b63\u5728\u64ad\u653e: " + videoTitle);
                            btnCastPlayPause.setText("\u6682\u505c");
                            isCasting = true;
                            btnCastPlayPause.setVisibility(View.VISIBLE);
                            // Called on every report that playback is running, so repeated reports
                            // each start the service again.
                            ContextCompat.startForegroundService(CastDeviceActivity.this, new Intent(CastDeviceActivity.this, CastPlaybackService.class));
                        } else {
                            tvCurrentCastInfo.setText("\u5df2\u6682\u505c: " + videoTitle);
                            btnCastPlayPause.setText("\u64ad\u653e");
                            isCasting = false;
                            btnCastPlayPause.setVisibility(View.VISIBLE);
                        }
                    } else {
                        btnCastPlayPause.setVisibility(View.GONE);
                        tvCurrentCastInfo.setText("\u672a\u8fde\u63a5\u5230\u6295\u5c4f\u8bbe\u5907");
                    }
                });
            }

            @Override
            public void onError(String error) {
                mainHandler.post(() -> {
                    Toast.makeText(CastDeviceActivity.this, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    private void setupDeviceDiscovery() {
        foundDevices = new ArrayList<>();

        // 开始设备搜索
        startDeviceSearch();
    }

    /**
     * Clears the adapter and foundDevices together so the duplicate check in addDeviceToList
     * starts from an empty list.
     */
    private void startDeviceSearch() {
        // 清空现有列表
        deviceAdapter.clearDevices();
        foundDevices.clear();

        // 显示加载动画
        progressBarLoading.setVisibility(View.VISIBLE);
        tvNoDevices.setVisibility(View.GONE);

        // 停止之前的搜索
        castController.stopDiscovery();

        // 开始新的搜索
        mainHandler.postDelayed(() -> {
            castController.startDiscovery();

            // 搜索超时处理
            mainHandler.postDelayed(() -> {
                // This only acts when nothing was found; if any device arrived, addDeviceToList
                // already hid the spinner. For example, one device found after 1 s leaves this
                // check doing nothing at 3.1 s.
                if (foundDevices.isEmpty()) {
                    progressBarLoading.setVisibility(View.GONE);
                    tvNoDevices.setVisibility(View.VISIBLE);
                }
            }, 3000); // 3秒搜索超时

        }, 100);
    }

    private void addDeviceToList(Device device) {
        // 隐藏加载动画
        progressBarLoading.setVisibility(View.GONE);
        tvNoDevices.setVisibility(View.GONE);

        // 检查设备是否已存在
        boolean exists = false;
        // Duplicates are found with a linear scan using the device's equals, so a device reported
        // twice is listed once.
        for (Device<?, ?, ?> d : foundDevices) {
            if (d.equals(device)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            foundDevices.add(device);
            deviceAdapter.addDevice(device);
        }

        // Logged even when the device was a duplicate and was not added.
        Log.d(TAG, "\u53d1\u73b0\u8bbe\u5907: " + device.getDetails().getFriendlyName());
    }

    private void removeDeviceFromList(Device device) {
        // Removes the device from both lists so a later rediscovery is not mistaken for a
        // duplicate.
        foundDevices.remove(device);
        deviceAdapter.removeDevice(device);

    }

    private void setupClickListeners() {
        btnDisconnect.setOnClickListener(v -> {
            if (castController != null) {
                // The UI and flags are reset here directly, without waiting for a connection
                // callback, and the foreground service is stopped along with playback.
                castController.stop();
                stopService(new Intent(this, CastPlaybackService.class));
                btnDisconnect.setVisibility(View.GONE);
                btnCastPlayPause.setVisibility(View.GONE);
                isCasting = false;
                isConnected = false;
                tvCurrentCastInfo.setText("\u5df2\u65ad\u5f00");
            }
        });

        btnCastPlayPause.setOnClickListener(v -> {
            // With a connection, isCasting chooses the action: true pauses, false resumes; the
            // resulting play-state callback then flips the button text and the flag.
            if (castController != null && castController.isConnected()) {
                if (isCasting) {
                    castController.pause();
                } else {
                    castController.resume();
                }
            } else {
                Toast.makeText(this, "\u672a\u8fde\u63a5\u5230\u6295\u5c4f\u8bbe\u5907", Toast.LENGTH_SHORT).show();
            }
        });

        btnRefreshDevices.setOnClickListener(v -> {
            startDeviceSearch();
        });
    }

    private void startCasting() {
        // Reached through a device click, which always sets selectedDevice first, so this only
        // guards direct calls.
        if (selectedDevice == null) {
            Toast.makeText(this, "\u8bf7\u5148\u9009\u62e9\u6295\u5c4f\u8bbe\u5907", Toast.LENGTH_SHORT).show();
            return;
        }

        // 连接到选中的设备
        if (castController.connectToDevice(selectedDevice)) {
            // 开始播放视频，传递分集数据
            castController.playVideoWithPlaylist(videoUrl, videoTitle, videoPlaylist, currentEpisodeIndex);
            markCastingStarted();
        } else {
            Toast.makeText(this, "\u8fde\u63a5\u8bbe\u5907\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
    }

    private void markCastingStarted() {
        // Set before any play-state callback so that a play/pause click right after casting sends
        // pause; a later callback may overwrite it.
        isCasting = true;

        Toast.makeText(this, "\u6b63\u5728\u6295\u5c4f\u5230 " + selectedDeviceName, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Discovery and the pending search steps and callbacks are stopped here. Playback already
        // sent to a device is left running.
        super.onDestroy();
        // Passing null removes every pending runnable on this handler, including the delayed
        // discovery start, the search timeout and any queued device or state updates, so none of
        // them touches views after destruction.
        mainHandler.removeCallbacksAndMessages(null);

        // 停止设备搜索
        if (castController != null) {

            castController.stopDiscovery();
        }
    }


}
