/*
 * Shows the videos the shared download manager is fetching and those it has finished, in two tabs
 * over one RecyclerView, and lets the user pause, resume, retry, cancel, delete or play them. Both
 * lists are loaded on a background thread and then kept current in two ways: listener callbacks
 * from the manager push progress and state changes, and a main-thread loop polls the manager's
 * Download records once a second. Every list edit happens on the UI thread, and updateList redraws
 * whichever list showingCompleted selects. The listener is added in onCreate and removed in
 * onDestroy, while polling starts in onResume and stops in onPause.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.DownloadTaskAdapter;
import sollenia.sollenia.sp.download.VideoDownloadManager;
import sollenia.sollenia.sp.model.DownloadTask;

/**
 * 下载管理Activity
 */
public class DownloadManageActivity extends AppCompatActivity implements VideoDownloadManager.DownloadListener {

    private RecyclerView recyclerView;
    private TextView tvEmpty;
    private TextView tabDownloading, tabCompleted;
    private ImageView btnBack, btnClearAll;

    private VideoDownloadManager downloadManager;
    private DownloadTaskAdapter adapter;

    /**
     * Picks which list the adapter shows. It also gates the polling body, and the clear-all button
     * is only shown or acted on when it is true.
     */
    private boolean showingCompleted = false; // false=正在下载, true=已完成
    /**
     * Both lists are only read or edited on the UI thread. Their task objects are changed in place
     * by progress callbacks and by polling, and loadData swaps in whole new list objects.
     */
    private List<DownloadTask> downloadingList = new ArrayList<>();
    private List<DownloadTask> completedList = new ArrayList<>();



    /**
     * Set true in onResume and false in onPause. The refresh runnable checks it as a second guard,
     * besides the removal of its callbacks.
     */
    private boolean isActivityVisible = false;

    private android.os.Handler refreshHandler;
    private Runnable refreshRunnable;
    private static final long REFRESH_INTERVAL = 1000; // 1秒刷新一次


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 应用主题设置
        applyThemeSetting();
        // applyThemeSetting runs before super.onCreate so the night-mode default is already set
        // when AppCompat sets up this activity.
        super.onCreate(savedInstanceState);

        setStatusBarAppearance();
        setContentView(R.layout.activity_download_manage);

        downloadManager = VideoDownloadManager.getInstance(this);
        // Each listener method below wraps its work in runOnUiThread before it touches the lists
        // or the adapter.
        downloadManager.addListener(this);

        // 初始化刷新Handler
        refreshHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        // The runnable always reschedules itself, whatever the flags, so the loop ends only when
        // stopRefreshProgress removes it. It is not posted here; onResume starts it.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (isActivityVisible && !showingCompleted) {
                    refreshDownloadProgress();
                }
                // 继续循环
                refreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };


        initViews();
        setupClickListeners();
        loadData();
    }

    /**
     * 应用主题设置
     */
    private void applyThemeSetting() {
        // A missing key falls back to "light", so only the stored value "dark" turns night mode
        // on. setDefaultNightMode is a process-wide AppCompat setting, not one scoped to this
        // activity.
        android.content.SharedPreferences sharedPreferences = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        String themeMode = sharedPreferences.getString("theme_mode", "light");
        if ("dark".equals(themeMode)) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                    androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                    androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void setStatusBarAppearance() {
        // Lets the window draw behind the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // In dark mode the system UI flags are cleared, giving light icons on a black bar.
        // Otherwise the light-status-bar flag asks for dark icons on a white bar.
        if (isDarkModeEnabled()) {
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().setStatusBarColor(Color.BLACK);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    private boolean isDarkModeEnabled() {
        // Keeps only the night bits of uiMode, so this reads the resolved configuration rather
        // than the stored preference.
        int nightMode = getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view_downloads);
        tvEmpty = findViewById(R.id.tv_empty);
        tabDownloading = findViewById(R.id.tab_downloading);
        tabCompleted = findViewById(R.id.tab_completed);
        btnBack = findViewById(R.id.btn_back);
        btnClearAll = findViewById(R.id.btn_clear_all);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list and the downloading tab (showingCompleted is still
        // false); loadData fills it later.
        adapter = new DownloadTaskAdapter(this, new ArrayList<>(), showingCompleted);
        adapter.setOnItemActionListener(new DownloadTaskAdapter.OnItemActionListener() {
            @Override
            public void onPauseResume(DownloadTask task) {
                // 1=下载中, 2=已暂停, 4=失败
                if (task.getStatus() == 1) {
                    // Statuses 0 (queued) and 3 (completed) match no branch, so the button does
                    // nothing for them. The row is not redrawn here; the change shows up through
                    // listener callbacks or polling.
                    downloadManager.pauseDownload(task);
                } else if (task.getStatus() == 2) {
                    downloadManager.resumeDownload(task);
                } else if (task.getStatus() == 4) {
                    downloadManager.retryDownload(task);
                }
            }

            @Override
            public void onCancel(DownloadTask task) {
                showCancelConfirmDialog(task);
            }

            @Override
            public void onDelete(DownloadTask task) {
                showDeleteConfirmDialog(task);
            }

            @Override
            public void onPlay(DownloadTask task) {
                playDownloadedVideo(task);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void setupClickListeners() {
        btnBack.setOnClickListener(v -> finish());

        // Tapping the tab that is already selected does nothing, so there is no redundant redraw.
        tabDownloading.setOnClickListener(v -> {
            if (showingCompleted) {
                showingCompleted = false;
                updateTabStyle();
                updateList();
            }
        });

        tabCompleted.setOnClickListener(v -> {
            if (!showingCompleted) {
                showingCompleted = true;
                updateTabStyle();
                updateList();
            }
        });

        // Ignored on the downloading tab and when there is nothing to clear, even if the button
        // were visible.
        btnClearAll.setOnClickListener(v -> {
            if (showingCompleted && !completedList.isEmpty()) {
                showClearAllConfirmDialog();
            }
        });
    }

    /**
     * The selected tab gets one color and bold text, the other tab a second color and normal
     * weight. The clear-all button is only visible on the completed tab with at least one item.
     */
    private void updateTabStyle() {
        if (showingCompleted) {
            tabDownloading.setTextColor(Color.parseColor("#666666"));
            tabDownloading.setTypeface(null, android.graphics.Typeface.NORMAL);
            tabCompleted.setTextColor(Color.parseColor("#FF6B00"));
            tabCompleted.setTypeface(null, android.graphics.Typeface.BOLD);
            btnClearAll.setVisibility(completedList.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            tabDownloading.setTextColor(Color.parseColor("#FF6B00"));
            tabDownloading.setTypeface(null, android.graphics.Typeface.BOLD);
            tabCompleted.setTextColor(Color.parseColor("#666666"));
            tabCompleted.setTypeface(null, android.graphics.Typeface.NORMAL);
            btnClearAll.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate, onResume and onDownloadError, each call starting its own thread. When
     * calls overlap, whichever finishes last sets the lists; on first launch, onCreate and
     * onResume both load.
     */
    private void loadData() {
        // 加载下载任务
        new Thread(() -> {
            // Both lists are replaced with new ones from the manager, not merged. They are read
            // here and swapped in on the UI thread, where every other use of them runs.
            List<DownloadTask> downloading = downloadManager.getDownloadingTasks();
            List<DownloadTask> completed = downloadManager.getCompletedTasks();

            runOnUiThread(() -> {
                downloadingList = downloading;
                completedList = completed;
                updateList();
            });
        }).start();
    }

    private void updateList() {
        // The adapter gets the list for the active tab together with the flag. The empty text and
        // the list visibility depend on that same list.
        List<DownloadTask> currentList = showingCompleted ? completedList : downloadingList;
        adapter.updateData(currentList, showingCompleted);

        if (currentList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(showingCompleted ? "暂无已完成的下载" : "暂无下载任务");
            recyclerView.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // 更新清空按钮状态
        if (showingCompleted) {
            // On the downloading tab, updateTabStyle has already hidden the button.
            btnClearAll.setVisibility(completedList.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 显示取消下载确认对话框
     */
    private void showCancelConfirmDialog(DownloadTask task) {
        new AlertDialog.Builder(this)
                .setTitle("取消下载")
                .setMessage("确定要取消下载\"" + task.getVideoName() + "\"吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // The local list is edited at once rather than reloaded, so the row disappears
                    // without waiting for the manager.
                    downloadManager.cancelDownload(task);
                    downloadingList.remove(task);
                    updateList();
                    Toast.makeText(this, "已取消下载", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示删除确认对话框（已完成的下载）
     */
    private void showDeleteConfirmDialog(DownloadTask task) {
        new AlertDialog.Builder(this)
                .setTitle("删除下载")
                .setMessage("确定要删除\"" + task.getVideoName() + "\"吗？\n删除后需要重新下载。")
                .setPositiveButton("删除", (dialog, which) -> {
                    // Deleting a finished download goes through the same cancelDownload call used
                    // for an active one.
                    downloadManager.cancelDownload(task);
                    completedList.remove(task);
                    updateList();
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示清空所有下载确认对话框
     */
    private void showClearAllConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle("清空下载")
                .setMessage("确定要清空所有已下载的视频吗？")
                .setPositiveButton("清空", (dialog, which) -> {
                    // completedList is cleared only after the loop ends, so it is not modified
                    // while it is being iterated.
                    for (DownloadTask task : completedList) {
                        downloadManager.cancelDownload(task);
                    }
                    completedList.clear();
                    updateList();
                    Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 播放已下载的视频
     */
    private void playDownloadedVideo(DownloadTask task) {
        // The player receives the video id, a flag marking download playback, the download URL and
        // the episode index.
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video_id", task.getVideoId());
        intent.putExtra("from_download", true);
        intent.putExtra("download_url", task.getDownloadUrl());
        intent.putExtra("episode_index", task.getEpisodeIndex());
        startActivity(intent);
    }

    // DownloadListener 回调实现
    @Override
    public void onDownloadProgress(DownloadTask task, int progress, long downloadedBytes, long totalBytes) {
        runOnUiThread(() -> {
            // Rows are matched by getId, so the callback's task need not be the same object as the
            // listed one. Only the first match is updated and redrawn. If the task is not in
            // downloadingList, for example before loadData has finished, the update is dropped.
            for (int i = 0; i < downloadingList.size(); i++) {
                if (downloadingList.get(i).getId() == task.getId()) {
                    downloadingList.get(i).setProgress(progress);
                    downloadingList.get(i).setDownloadedBytes(downloadedBytes);
                    downloadingList.get(i).setTotalBytes(totalBytes);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        });
    }

    @Override
    public void onDownloadStateChanged(DownloadTask task, int state) {
        runOnUiThread(() -> {
            // 3=已完成
            if (state == 3) {
                // 移动到已完成列表
                downloadingList.removeIf(t -> t.getId() == task.getId());
                // The task is inserted at index 0, so the newest completion appears first.
                task.setStatus(3);
                // The refresh loop may have moved this task already.
                completedList.removeIf(t -> t.getId() == task.getId());
                completedList.add(0, task);
            }
            // Runs for every state. For states other than 3 the lists are unchanged here, and the
            // listed task's status is picked up by polling.
            updateList();
        });
    }

    @Override
    public void onDownloadError(DownloadTask task, String error) {
        runOnUiThread(() -> {
            Toast.makeText(this, "下载失败: " + error, Toast.LENGTH_SHORT).show();
            // After an error both lists are fetched again from the manager.
            loadData(); // 刷新列表
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The visible flag is set before the loop starts, so the first tick can act.
        isActivityVisible = true;
        loadData();
        // 启动定时刷新
        startRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
        // 停止定时刷新
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRefreshProgress();
        // After this the manager no longer calls back into this finished activity.
        downloadManager.removeListener(this);
    }

    // ========== 下载进度刷新方法 ==========

    /**
     * 启动进度刷新
     */
    private void startRefreshProgress() {
        if (refreshHandler != null && refreshRunnable != null) {
            // The runnable is removed before posting, so repeated onResume calls never leave two
            // copies of the loop running. The first tick comes one interval after resume.
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
        }
    }

    /**
     * 停止进度刷新
     */
    private void stopRefreshProgress() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * 刷新下载进度 - 从 DownloadManager 获取最新数据
     */
    private void refreshDownloadProgress() {
        // Called only from the refresh runnable, on the main thread.
        if (downloadingList.isEmpty()) return;

        for (int i = 0; i < downloadingList.size(); i++) {
            DownloadTask task = downloadingList.get(i);
            // A null Download, meaning the manager has no record under that content id, leaves the
            // task untouched.
            Download download = downloadManager.getDownload(task.getContentId());

            if (download != null) {
                long downloadedBytes = download.getBytesDownloaded();
                long totalBytes = download.contentLength;
                // The float percentage is truncated by the cast, so 42.9 shows as 42.
                int progress = (int) download.getPercentDownloaded();

                boolean changed = false;

                // 检查进度是否变化
                if (task.getProgress() != progress) {
                    task.setProgress(progress);
                    changed = true;
                }

                // 检查下载字节数是否变化
                if (task.getDownloadedBytes() != downloadedBytes) {
                    task.setDownloadedBytes(downloadedBytes);
                    changed = true;
                }

                // 检查总字节数是否变化
                if (totalBytes > 0 && task.getTotalBytes() != totalBytes) {
                    task.setTotalBytes(totalBytes);
                    changed = true;
                }

                // 更新状态变化（0=等待, 1=下载中, 2=已暂停, 3=已完成, 4=失败）
                int newStatus = task.getStatus();
                // Maps ExoPlayer states to this screen's codes. States not listed, such as
                // removing or restarting, keep the task's current status.
                switch (download.state) {
                    case Download.STATE_DOWNLOADING:
                        newStatus = 1;
                        break;
                    case Download.STATE_COMPLETED:
                        newStatus = 3;
                        break;
                    case Download.STATE_FAILED:
                        newStatus = 4;
                        break;
                    case Download.STATE_QUEUED:
                        newStatus = 0;
                        break;
                    case Download.STATE_STOPPED:
                        newStatus = 2;
                        break;
                }

                if (task.getStatus() != newStatus) {
                    task.setStatus(newStatus);
                    changed = true;
                }

                // 如果下载完成，移动到已完成列表
                if (download.state == Download.STATE_COMPLETED && task.getStatus() == 3) {
                    task.setProgress(100);
                    downloadingList.remove(i);
                    completedList.add(0, task);
                    updateList();
                    return; // 已经更新了整个列表，直接返回
                }

                // 如果有变化且当前显示的是正在下载列表，刷新该项
                if (changed && !showingCompleted) {
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }
}
