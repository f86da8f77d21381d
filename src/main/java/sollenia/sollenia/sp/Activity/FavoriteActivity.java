/*
 * Lists the user's favorites from the app database. Tapping a row opens the player for its video,
 * swiping left removes one favorite, and a confirmed button clears them all. Each DAO call runs on
 * a new background thread, and its result is applied on the UI thread. onCreate and onResume both
 * reload the list, and updateEmptyState switches the empty text, list and clear button based on
 * the adapter's item count.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.FavoriteAdapter;
import sollenia.sollenia.sp.dao.FavoriteDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.Favorite;

public class FavoriteActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private FavoriteAdapter adapter;
    private FavoriteDao favoriteDao;
    private AppDatabase appDatabase;
    private ImageView btnClearFavorites;
    private ImageView btnBack;
    private TextView tvEmpty;

    /**
     * No drag directions and only left swipes are allowed; onMove returns false, so rows can't be
     * reordered. The callback uses adapter, which is assigned in setupRecyclerView, the same
     * method that attaches this callback, so no swipe can arrive before it exists.
     */
    private ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            final int position = viewHolder.getAdapterPosition();
            // The position can be NO_POSITION (-1) or stale while the adapter's data is changing.
            // In that case the list is rebound instead of leaving the row swiped out.
            if (position >= 0 && position < adapter.getItemCount()) {
                // The item is read now, while the position is still valid. Later lookups use its
                // id.
                final Favorite favorite = adapter.getItem(position);
                // The database delete runs off the main thread. The adapter row is removed only
                // after the delete has finished, found again by id since earlier removals or a
                // reload may have moved it.
                new Thread(() -> {
                    favoriteDao.deleteFavoriteById(favorite.getId());
                    runOnUiThread(() -> {
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (adapter.getItem(i).getId() == favorite.getId()) {
                                adapter.removeItem(i);
                                break;
                            }
                        }
                        Toast.makeText(FavoriteActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
                        updateEmptyState();
                    });
                }).start();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 应用主题设置
        applyThemeSetting();

        // applyThemeSetting runs before super.onCreate so the night-mode default is set before
        // AppCompat sets up the activity.
        super.onCreate(savedInstanceState);

        setStatusBarAppearance();

        setContentView(R.layout.activity_favorite);

        initViews();
        setupRecyclerView();
        // Must follow setupRecyclerView, since its UI callback uses the adapter. onResume loads
        // again, so the first show reads the database twice.
        loadFavoriteData();
        setupClickListeners();
    }

    /**
     * 应用主题设置
     */
    private void applyThemeSetting() {
        android.content.SharedPreferences sp = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        // Any value other than "dark", including a missing key, gives light mode.
        String themeMode = sp.getString("theme_mode", "light");

        if ("dark".equals(themeMode)) {
            androidx.appcompat.app.AppCompatDelegate
                    .setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            androidx.appcompat.app.AppCompatDelegate
                    .setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void setStatusBarAppearance() {
        // Lets the window draw behind the status bar. The flags below pick icon contrast to match
        // the bar color.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (isDarkModeEnabled()) {
            getWindow().getDecorView().setSystemUiVisibility(0);
            getWindow().setStatusBarColor(Color.BLACK);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
    }

    private boolean isDarkModeEnabled() {
        int nightMode = getResources().getConfiguration().uiMode &
                android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view_favorites);
        btnClearFavorites = findViewById(R.id.btn_clear_favorites);
        btnBack = findViewById(R.id.btn_back);
        tvEmpty = findViewById(R.id.tv_empty);
        // The database and its favorites DAO are fetched here, before any load or swipe uses them.
        appDatabase = AppDatabase.getDatabase(this);
        favoriteDao = appDatabase.favoriteDao();
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // A tap passes only the favorite's video id to the player.
        adapter = new FavoriteAdapter(this, favorite -> {
            Intent intent = new Intent(FavoriteActivity.this, VideoPlayerActivity.class);
            intent.putExtra("video_id", favorite.getVideoId());
            startActivity(intent);
        });
        recyclerView.setAdapter(adapter);
    }

    private void loadFavoriteData() {
        new Thread(() -> {
            List<Favorite> favorites = favoriteDao.getAllFavorites();
            // A null result is treated as empty, so the adapter and the empty state are still
            // updated.
            if (favorites == null) {
                favorites = Collections.emptyList();
            }
            final List<Favorite> finalFavorites = favorites;
            runOnUiThread(() -> {
                adapter.updateData(finalFavorites);
                updateEmptyState();
            });
        }).start();
    }

    private void updateEmptyState() {
        // The clear button is hidden whenever there is nothing to clear.
        if (adapter.getItemCount() == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            btnClearFavorites.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            btnClearFavorites.setVisibility(View.VISIBLE);
        }
    }

    private void setupClickListeners() {
        btnClearFavorites.setOnClickListener(v -> showClearAllConfirmationDialog());
        btnBack.setOnClickListener(v -> finish());
    }

    private void showClearAllConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("清空收藏")
                .setMessage("确定要清空所有收藏吗？")
                .setPositiveButton("清空", (dialog, which) -> {
                    // After the DAO clears the table, the list is read back from the database
                    // rather than cleared locally. loadFavoriteData starts its own thread for
                    // that.
                    new Thread(() -> {
                        favoriteDao.clearAllFavorites();
                        runOnUiThread(() -> {
                            loadFavoriteData();
                            Toast.makeText(FavoriteActivity.this, "收藏已清空", Toast.LENGTH_SHORT).show();
                        });
                    }).start();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to this screen, so favorites changed elsewhere appear.
        loadFavoriteData();
    }
}
