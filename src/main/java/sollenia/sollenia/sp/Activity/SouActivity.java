/*
 * Search screen for videos. Submitting a query saves it to a local history table and shows a
 * three-column result grid filled from a remote search, while past queries appear as a horizontal
 * strip that can be tapped to search again or long-pressed to delete. Every history read and write
 * runs as a task on one worker thread; each task that changes the table ends by calling
 * loadSearchHistory, which reads the list there and posts the adapter update and empty-state
 * visibility back through mainHandler. Clearing the input swaps the results panel back for the
 * history panel. Tapping a result opens the player with that item's id.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdHelper;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.adapter.SearchHistoryAdapter;
import sollenia.sollenia.sp.adapter.SearchResultAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.dao.SearchHistoryDao;
import sollenia.sollenia.sp.database.AppDatabase;
import sollenia.sollenia.sp.model.SearchHistory;
import sollenia.sollenia.sp.model.SearchResponse;
import sollenia.sollenia.sp.model.VideoModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SouActivity extends AppCompatActivity {
    private static final String TAG = "hhhssaa321336699";

    private EditText etSearchInput;
    private TextView btnSearch, tvNoHistory;
    private ImageView ivBack, ivClearText, ivDeleteHistory;
    private LinearLayout llSearchHistory, llSearchHistoryTitle, llSearchResults;
    private RecyclerView rvSearchHistory, rvSearchResults;

    private SearchHistoryAdapter searchHistoryAdapter;
    private SearchResultAdapter searchResultAdapter;
    private AppDatabase database;
    private SearchHistoryDao searchHistoryDao;
    /**
     * Single worker created in onCreate; because it runs tasks in submission order, a reload
     * queued by a write always reads the table after that write.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper, so work posted from the database worker can safely touch adapters
     * and views.
     */
    private Handler mainHandler;
    /** The latest search request; replies to earlier ones are ignored. */
    private Call<SearchResponse> searchCall;

    /**
     * Hosts the native ad, which is loaded only when JiujiuqdActivity.WHITE equals 1; the banner
     * container below is filled whenever an ad config exists.
     */
    private FrameLayout nativeAdContainer;
    private FrameLayout bannerAdContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the default night mode is already set when the layout
        // below is inflated.
        applyThemeSetting();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sou);

        setStatusBarAppearance();

        // One database task runs at a time, in the order submitted, so a history check and its
        // insert never interleave with another's. Once onDestroy has shut it down, the reload a
        // running task still submits is dropped instead of throwing on that worker thread.
        executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new ThreadPoolExecutor.DiscardPolicy());
        mainHandler = new Handler(Looper.getMainLooper());

        // initViews must come first because every later step dereferences the view fields, and the
        // adapters must exist before loadSearchHistory's posted update calls updateData.
        initViews();
        initDatabase();
        setupRecyclerViews();

        setupClickListeners();
        setupTextWatcher();
        loadSearchHistory();
        loadBannerAd();
        if (JiujiuqdActivity.WHITE == 1) {
            loadNativeAd();
        }
    }
    private void loadBannerAd() {
        if (!AdManager.hasAdConfig()) {
            Log.d(TAG, "无广告配置，跳过Banner广告");
            return;
        }

        // Width is converted from pixels to dp and reduced by 20; for example, 1080 px at density
        // 3.0 gives 360 - 20 = 340 dp. Height is fixed at 60.
        float bannerWidth = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density - 20;
        float bannerHeight = 60;
        AdHelper.loadBannerAd(this, bannerAdContainer, bannerWidth, bannerHeight, new AdHelper.BannerAdCallback() {
            @Override
            public void onAdShow() {
                Log.d(TAG, "搜索页Banner广告展示成功");
            }

            @Override
            public void onAdFailed(String error) {
                Log.d(TAG, "搜索页Banner广告加载失败: " + error);
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    private void loadNativeAd() {
        if (!AdManager.hasAdConfig()) {
            Log.d(TAG, "无广告配置，跳过信息流广告");
            return;
        }

        // Same width rule as the banner; the height is passed to AdHelper as 0.
        float adWidth = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density - 20;
        float adHeight = 0;

        AdHelper.loadNativeExpressAd(this, nativeAdContainer, adWidth, adHeight,
                new AdHelper.NativeAdCallback() {
                    @Override
                    public void onAdShow() {
                        Log.d(TAG, "搜索页信息流广告展示成功");
                    }

                    @Override
                    public void onAdFailed(String error) {
                        Log.d(TAG, "搜索页信息流广告加载失败: " + error);
                    }


                });
    }

    // ========== 主题设置 ==========
    private void applyThemeSetting() {
        // Only the exact stored value "dark" selects night mode; a missing key defaults to
        // "light", and any other value also gives day mode.
        SharedPreferences prefs = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        String themeMode = prefs.getString("theme_mode", "light");
        if ("dark".equals(themeMode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
    /**
     * The layout flag lets content draw under the status bar, and the icon colour then follows the
     * night mode that is actually in effect.
     */
    private void setStatusBarAppearance() {
        // 设置状态栏透明，但内容延伸到状态栏下方
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        // 根据主题模式设置状态栏图标颜色
        if (isDarkModeEnabled()) {
            // 深色模式：使用白色图标
            getWindow().getDecorView().setSystemUiVisibility(0);
        } else {
            // 浅色模式：使用深色图标
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        }
    }
    /**
     * 判断当前是否为深色模式
     */
    private boolean isDarkModeEnabled() {
        // Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES counts as dark, so NIGHT_NO
        // and UNDEFINED both report light.
        int currentNightMode = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        // 初始化所有控件
        etSearchInput = findViewById(R.id.et_search_input);
        btnSearch = findViewById(R.id.btn_search);
        tvNoHistory = findViewById(R.id.tv_no_history);
        ivBack = findViewById(R.id.iv_back);
        ivClearText = findViewById(R.id.iv_clear_text);
        ivDeleteHistory = findViewById(R.id.iv_delete_history);
        llSearchHistory = findViewById(R.id.ll_search_history);
        llSearchHistoryTitle = findViewById(R.id.ll_search_history_title);
        llSearchResults = findViewById(R.id.ll_search_results);
        rvSearchHistory = findViewById(R.id.rv_search_history);
        rvSearchResults = findViewById(R.id.rv_search_results);
        nativeAdContainer = findViewById(R.id.native_ad_container);
        bannerAdContainer = findViewById(R.id.banner_ad_container);
    }

    private void initDatabase() {
        // 初始化数据库
        database = AppDatabase.getDatabase(this);
        searchHistoryDao = database.searchHistoryDao();
    }

    private void setupRecyclerViews() {
        // 设置搜索历史RecyclerView
        rvSearchHistory.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Both adapters start with null data and are filled later through updateData.
        searchHistoryAdapter = new SearchHistoryAdapter(this, null);
        rvSearchHistory.setAdapter(searchHistoryAdapter);

        // 设置搜索结果RecyclerView，3列
        rvSearchResults.setLayoutManager(new GridLayoutManager(this, 3));
        searchResultAdapter = new SearchResultAdapter(this, null);
        rvSearchResults.setAdapter(searchResultAdapter);

        // 设置搜索历史item点击监听
        searchHistoryAdapter.setOnItemClickListener(new SearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String searchText) {
                // 执行搜索
                performSearch(searchText);
            }

            @Override
            public void onItemLongClick(int position) {
                // 长按删除单个历史记录
                deleteSingleHistory(position);
            }
        });

        // 设置搜索结果点击监听
        searchResultAdapter.setOnItemClickListener(vod -> {
            // The result's vod id travels to the player under the "video_id" extra.
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("video_id", vod.getVodId());
            startActivity(intent);
        });
    }

    private void setupTextWatcher() {
        // 监听搜索框文本变化
        etSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 不需要处理
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 根据文本是否为空，显示/隐藏清空按钮
                if (s.toString().isEmpty()) {
                    ivClearText.setVisibility(View.GONE);
                } else {
                    ivClearText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 不需要处理
            }
        });
    }

    private void setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener(v -> {
            finish();
        });

        // 清空搜索文本按钮
        ivClearText.setOnClickListener(v -> {
            // Besides emptying the field, this switches back to the history panel; the result grid
            // keeps its last data while hidden.
            etSearchInput.setText("");
            ivClearText.setVisibility(View.GONE);
            // 显示搜索历史
            showSearchHistory();
        });
        // Starts hidden because the field begins empty and the watcher only fires on later
        // changes.
        ivClearText.setVisibility(View.GONE);

        // 删除所有历史记录
        ivDeleteHistory.setOnClickListener(v -> {
            deleteAllHistory();
        });

        // 搜索按钮点击
        btnSearch.setOnClickListener(v -> {
            // The text is trimmed first, so whitespace-only input shows the toast and sends no
            // request.
            String searchText = etSearchInput.getText().toString().trim();
            if (!searchText.isEmpty()) {
                performSearch(searchText);
            } else {
                Toast.makeText(SouActivity.this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            }
        });

        // 软键盘搜索按钮点击
        etSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's search action or a hardware Enter key; event is null
                // for pure IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String searchText = etSearchInput.getText().toString().trim();
                    // Empty input is passed on and rejected by performSearch's own check; true is
                    // returned either way, so the keyboard does not also handle the action.
                    performSearch(searchText);
                    return true;
                }
                return false;
            }
        });
    }

    private void performSearch(String searchText) {
        if (searchText.isEmpty()) {
            Toast.makeText(this, "请输入搜索内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // 保存搜索历史
        saveSearchHistory(searchText);

        // 显示搜索结果页面
        showSearchResults();

        Call<SearchResponse> call = ApiClient.getApiService().searchVideos(searchText);
        // Set before enqueue, so even an immediate reply matches its own call.
        searchCall = call;

        call.enqueue(new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                // Identity check: if "a" is searched and then "b", a late reply for "a" no longer
                // equals searchCall and is dropped.
                if (call != searchCall) return;
                if (response.isSuccessful() && response.body() != null) {
                    SearchResponse searchResponse = response.body();
                    // Only code 1 counts as success; any other code, an unsuccessful HTTP status
                    // or a null body shows the failure toast and leaves the grid unchanged.
                    if (searchResponse.getCode() == 1) {
                        List<VideoModel> results = searchResponse.getList();
                        // 更新搜索结果适配器
                        searchResultAdapter.updateData(results);

                        // A null list still reaches updateData but raises no toast; only a
                        // non-null empty list shows "no results".
                        if (results != null && results.isEmpty()) {
                            Toast.makeText(SouActivity.this, "未找到相关结果", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(SouActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(SouActivity.this, "搜索失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                // A failure from a superseded call is also dropped, so only the latest query can
                // raise the network-error toast.
                if (call != searchCall) return;
                Toast.makeText(SouActivity.this, "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveSearchHistory(String searchText) {
        executor.execute(() -> {
            // 检查是否已存在相同的历史记录
            SearchHistory existingHistory = searchHistoryDao.findBySearchText(searchText);
            if (existingHistory != null) {
                // 如果已存在，先删除旧的记录
                searchHistoryDao.delete(existingHistory);
            }

            // 插入新的搜索历史
            SearchHistory newHistory = new SearchHistory(searchText);
            searchHistoryDao.insert(newHistory);

            // 更新UI
            loadSearchHistory();
        });
    }

    private void loadSearchHistory() {
        executor.execute(() -> {
            // The read runs on the worker; the result is handed to the main thread because the
            // adapter and views must only be changed there.
            List<SearchHistory> historyList = searchHistoryDao.getAllSearchHistory();

            mainHandler.post(() -> {
                searchHistoryAdapter.updateData(historyList);

                // 根据数据集大小显示/隐藏无数据提示
                if (historyList == null || historyList.isEmpty()) {
                    // 数据为空，显示无数据提示
                    llSearchHistoryTitle.setVisibility(View.GONE);
                    tvNoHistory.setVisibility(View.VISIBLE);
                } else {
                    // 数据不为空，显示历史记录列表
                    llSearchHistoryTitle.setVisibility(View.VISIBLE);
                    tvNoHistory.setVisibility(View.GONE);
                }
            });
        });
    }

    private void showSearchResults() {
        // Visibility changes go through mainHandler, so they apply on a later main-loop turn even
        // when the caller is already on the main thread.
        mainHandler.post(() -> {
            llSearchHistory.setVisibility(View.GONE);
            llSearchResults.setVisibility(View.VISIBLE);
        });
    }

    private void showSearchHistory() {
        mainHandler.post(() -> {
            llSearchHistory.setVisibility(View.VISIBLE);
            llSearchResults.setVisibility(View.GONE);
        });
    }

    private void deleteAllHistory() {
        executor.execute(() -> {
            // The reload task is queued behind this one and so reads the table after the delete.
            searchHistoryDao.deleteAll();
            loadSearchHistory(); // 重新加载，会自动显示无数据提示
        });
    }

    private void deleteSingleHistory(int position) {
        executor.execute(() -> {
            // Re-reads the full list and indexes it by the clicked position; a position outside 0
            // to size-1 deletes nothing and triggers no reload.
            List<SearchHistory> currentList = searchHistoryDao.getAllSearchHistory();
            if (position >= 0 && position < currentList.size()) {
                SearchHistory historyToDelete = currentList.get(position);
                searchHistoryDao.delete(historyToDelete);
                loadSearchHistory(); // 重新加载，会自动更新UI
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            // Tasks already queued still run to completion; only new submissions are refused.
            executor.shutdown();
        }
    }
}
