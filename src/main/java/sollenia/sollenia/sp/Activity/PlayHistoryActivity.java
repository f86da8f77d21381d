/*
 * Lists the user's play history in a RecyclerView. Rows are read from the DAO on a background
 * thread and passed to the adapter on the UI thread. Swiping a row left deletes it from the
 * database and then from the adapter. The clear button empties the table after a confirmation
 * dialog and reloads the list. Tapping a row opens VideoPlayerActivity with the saved video,
 * position, episode and source. The list reloads on every resume, and the clear button is hidden
 * whenever the loaded list is empty.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.PlayHistoryAdapter;
import sollenia.sollenia.sp.dao.PlayHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.PlayHistory;

public class PlayHistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private PlayHistoryAdapter adapter;
    private ImageView btnClearHistory;
    
    // 數據庫相關
    private AppDatabase appDatabase;
    private PlayHistoryDao playHistoryDao;
    
    private ImageView fanhuils;
    
    /**
     * Built at construction, but it reads adapter only inside onSwiped, which runs after
     * setupRecyclerView has assigned it. Drag flags are 0 and onMove refuses moves, so only left
     * swipes do anything.
     */
    private ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // getAdapterPosition returns NO_POSITION (-1) once the holder is no longer bound, and
            // the range check rejects that.
            int position = viewHolder.getAdapterPosition();
            if (position >= 0 && position < adapter.getItemCount()) {
                // The item is read on the UI thread before the worker starts, so the id used below
                // stays fixed even if the list changes in the meantime.
                PlayHistory item = adapter.getItem(position);
                
                // 從數據庫刪除記錄
                new Thread(() -> {
                    // The database delete runs off the UI thread. Only the adapter change is
                    // posted back with runOnUiThread.
                    playHistoryDao.deletePlayHistoryById(item.getId());
                    
                    // The row is found again by id, since earlier removals or a reload may have
                    // moved it since the swipe.
                    runOnUiThread(() -> {
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (adapter.getItem(i).getId() == item.getId()) {
                                adapter.removeItem(i);
                                break;
                            }
                        }
                        // The toast shows even when no row with that id is left, for example after
                        // the list was cleared.
                        Toast.makeText(PlayHistoryActivity.this, "记录已删除", Toast.LENGTH_SHORT).show();
                    });
                }).start();
            } else {
                // An out-of-range position leaves the swiped view shifted aside, so a full rebind
                // draws the rows back in place.
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyThemeSetting();
        // Runs before super.onCreate so this screen starts in the stored night mode.
        super.onCreate(savedInstanceState);
        
        // 根據主題設置狀態欄外觀
        setStatusBarAppearance();
        
        setContentView(R.layout.activity_play_history);

        initViews();
        setupRecyclerView();
        loadHistoryData();
        setupClickListeners();
    }
    
    private void applyThemeSetting() {
        SharedPreferences sharedPreferences = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        String theme = sharedPreferences.getString("theme_mode", "light");
        
        if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
    
    /**
     * Replaces all system UI visibility flags instead of adding to them. The bar color then
     * matches the theme: black with light icons in dark mode, white with dark icons in light mode.
     */
    private void setStatusBarAppearance() {
        // 允許窗口延伸到屏幕邊界之外
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        // 檢查是否暗黑模式
        if (isDarkModeEnabled()) {
            // 暗黑模式：清除淺色狀態欄標誌，使用白色圖標
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().setStatusBarColor(Color.BLACK);
        } else {
            // 亮色模式：設置淺色狀態欄標誌，使用深色圖標
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }
    
    private boolean isDarkModeEnabled() {
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view_history);
        btnClearHistory = findViewById(R.id.btn_clear_history);
        fanhuils = findViewById(R.id.fanhuils);
        
        // 初始化數據庫
        appDatabase = AppDatabase.getDatabase(this);
        playHistoryDao = appDatabase.playHistoryDao();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Attached before the adapter is set. This works because the callback reads adapter only
        // when a swipe happens.
        new ItemTouchHelper(simpleCallback).attachToRecyclerView(recyclerView);
        // The lambda receives the tapped history entry and forwards its saved playback state as
        // extras.
        adapter = new PlayHistoryAdapter(this, history -> {
            // 点击后跳转到视频播放界面
            Intent intent = new Intent(PlayHistoryActivity.this, VideoPlayerActivity.class);
            intent.putExtra("video_id", history.getVideoId());
            intent.putExtra("play_position", history.getPlayPosition());
            intent.putExtra("current_episode", history.getCurrentEpisode());
            intent.putExtra("current_source", history.getCurrentSource());
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);
    }

    private void loadHistoryData() {
        new Thread(() -> {
            List<PlayHistory> historyList = playHistoryDao.getAllPlayHistory();
            // A null result is treated as an empty list, so the adapter and the isEmpty check
            // below never see null.
            if (historyList == null) {
                historyList = Collections.emptyList();
            }
            final List<PlayHistory> finalHistoryList = historyList;
            
            runOnUiThread(() -> {
                adapter.updateData(finalHistoryList);
                // Example: an empty table gives an empty list, the adapter shows no rows and the
                // clear button becomes GONE. One or more rows make the button VISIBLE.
                btnClearHistory.setVisibility(finalHistoryList.isEmpty() ? View.GONE : View.VISIBLE);
            });
        }).start();
    }

    private void setupClickListeners() {
        btnClearHistory.setOnClickListener(v -> showClearAllConfirmationDialog());
        fanhuils.setOnClickListener(v -> finish());
    }

    private void showClearAllConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("清空记录")
                .setMessage("确定要清空所有播放记录吗？")
                .setPositiveButton("清空", (dialog, which) -> {
                    new Thread(() -> {
                        // The table is cleared on a worker thread. The reload starts from the UI
                        // thread only after the clear has finished, and it runs its query on
                        // another thread.
                        playHistoryDao.clearAllPlayHistory();
                        runOnUiThread(() -> {
                            loadHistoryData();
                            Toast.makeText(this, "播放历史已清空", Toast.LENGTH_SHORT).show();
                        });
                    }).start();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onResume() {
        // On first start this follows the load in onCreate. Later resumes pick up changes made
        // while another screen was open.
        super.onResume();
        // 重新加载數據
        loadHistoryData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
