/*
 * Shows a list of videos, passed in through the launching intent, as a three-column grid under an
 * optional title. The saved theme preference is applied before the activity is created, and the
 * status bar is then styled from the night mode actually in effect. Opening a video, opening
 * search and going back are all wired in setupRecyclerView, so they only work when a list was
 * supplied.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.VideoAdapter;
import sollenia.sollenia.sp.model.VideoModel;

public class AllRecommendVideosActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;
    private List<VideoModel> allVideoList;
    private ImageView allRecommendBack;
    private ImageView allRecommendSearch;

    private TextView titleTextView;
    /**
     * The value under this key must be a Serializable List of VideoModel; onCreate casts it
     * without checking the element type.
     */
    public static final String EXTRA_VIDEO_LIST = "extra_video_list";
    public static final String EXTRA_TITLE = "extra_title";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default night mode is set before super.onCreate so the configuration the activity
        // starts with, which isDarkModeEnabled later reads, already matches the stored choice.
        applyThemeSetting();
        super.onCreate(savedInstanceState);

        setStatusBarAppearance();

        setContentView(R.layout.activity_all_recommend_videos);

        // This must follow setContentView, because findViewById only finds views in the layout
        // that has already been inflated.
        initViews();

        Intent intent = getIntent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        // If the extra is absent this is null and no grid is built.
        allVideoList = (List<VideoModel>) intent.getSerializableExtra(EXTRA_VIDEO_LIST);

        // Without a title extra, whatever text the layout gives the title view stays in place.
        if (title != null) {
            titleTextView.setText(title);
        }

        // 设置RecyclerView并连接适配器
        if (allVideoList != null) {
            // When no list was passed, this is skipped, so the back and search buttons also get no
            // click listeners and the screen stays empty.
            setupRecyclerView();
        }

    }

    private void applyThemeSetting() {
        SharedPreferences sharedPreferences = getSharedPreferences("theme_prefs",
                Context.MODE_PRIVATE);
        // A missing key reads as "light", and any stored value other than exactly "dark" also
        // selects light mode.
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
        Window window = getWindow();

        // 清除透明状态栏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // A status bar colour set on the window is only drawn while this flag is on, and the
        // translucent flag cleared above would otherwise override it.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 根据模式设置状态栏颜色和图标颜色
        if (isDarkModeEnabled()) {
            // 暗黑模式:状态栏全黑,白色图标
            window.setStatusBarColor(Color.BLACK);
        } else {
            // 明亮模式:状态栏透明,黑色图标
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // 处理状态栏文字颜色
        int flags;
        // In light mode the light-status-bar flag makes the icons dark so they show on the
        // transparent bar; in dark mode only LAYOUT_STABLE is set, so the icons stay white on the
        // black bar.
        if (!isDarkModeEnabled()) {
            // 设置为浅色模式,状态栏文字为黑色
            flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            // 设置为深色模式,状态栏文字为白色
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        // 应用系统UI标志
        window.getDecorView().setSystemUiVisibility(flags);
    }

    private boolean isDarkModeEnabled() {
        // Masking keeps only the night bits of uiMode, so this reflects the mode in effect for
        // this activity rather than re-reading the preference.
        int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        titleTextView = findViewById(R.id.all_recommend_title);
        recyclerView = findViewById(R.id.recycler_view_all_recommend_videos);
        allRecommendBack = findViewById(R.id.all_recommend_back);
        allRecommendSearch = findViewById(R.id.all_recommend_search);
    }

    private void setupRecyclerView() {
        // 网格布局，每行显示3个
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        allRecommendBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        videoAdapter = new VideoAdapter(this, allVideoList);

        // The player receives only the video's id and name, under the keys "video_id" and
        // "video_name".
        videoAdapter.setOnItemClickListener(video -> {
            Intent intent = new Intent(AllRecommendVideosActivity.this, VideoPlayerActivity.class);
            intent.putExtra("video_id", video.getVodId());
            intent.putExtra("video_name", video.getVodName());
            startActivity(intent);
        });
        allRecommendSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AllRecommendVideosActivity.this, SouActivity.class);
                startActivity(intent);
            }
        });
        // 筛选条件变化时不做处理
        videoAdapter.setOnFilterChangeListener((category, region, year, sort) -> {
        });
        recyclerView.setAdapter(videoAdapter);
    }
}
