/*
 * Shows and toggles the app's day/night setting and shows the installed version name. The mode is
 * stored as "light" or "dark" under theme_mode in theme_prefs, the same key the other activities
 * read before super.onCreate. A tap flips AppCompat's default night mode, saves the new value and
 * recreates this activity. The new onCreate then reapplies the stored mode, sets the status bar
 * icons, uses a black window background in night mode and redisplays the current mode.
 */
package sollenia.sollenia.sp.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import sollenia.sollenia.sp.R;

public class SettingsActivity extends AppCompatActivity {

    private ImageView btnBack;
    private TextView dayNightMode;
    private TextView tvVersion;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate, so the night-mode checks below already see the stored
        // value.
        applyThemeSetting();
        super.onCreate(savedInstanceState);
        // 设置状态栏外观
        setStatusBarAppearance();
        // 根据主题设置设置视图
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            // 夜间模式：同一布局，窗口背景设为黑色
            setContentView(R.layout.activity_settings);
            // Both branches inflate the same layout. Only the night branch also sets a black
            // window background.
            getWindow().setBackgroundDrawableResource(android.R.color.black);
        } else {
            // 日间模式
            setContentView(R.layout.activity_settings);
        }

        initViews();
        setupClickListeners();
        updateThemeDisplay();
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
     * 设置状态栏外观
     * - 白天模式：深色字符
     * - 夜间模式：浅色字符
     */
    private void setStatusBarAppearance() {
        // As on the main screen, API 30+ uses WindowInsetsController and older versions use the
        // light-status-bar flag. Unlike the main screen, no other flags are changed and the bar
        // color is left as the theme sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decorView = getWindow().getDecorView();
            if (decorView.getWindowInsetsController() != null) {
                if (isDarkModeEnabled()) {
                    // 夜间模式：浅色字符
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                        0, // 清除明亮状态栏标志
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                } else {
                    // 白天模式：深色字符
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                }
            }
        } else {
            // Android 11以下版本
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            if (isDarkModeEnabled()) {
                // 清除明亮状态栏标志
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // 设置明亮状态栏标志
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
    
    /**
     * 检测当前是否为夜间模式
     */
    private boolean isDarkModeEnabled() {
        int nightModeFlags = getResources().getConfiguration().uiMode & 
                            android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        dayNightMode = findViewById(R.id.day_night_mode);
        tvVersion = findViewById(R.id.tv_version);
        // Kept for the toggle listener, which writes the new mode to the same file that
        // applyThemeSetting reads.
        sharedPreferences = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        setVersionNumber();
    }

    private void setupClickListeners() {
        btnBack.setOnClickListener(v -> finish());
        
        dayNightMode.setOnClickListener(v -> {
            // The check uses AppCompat's default mode, which applyThemeSetting set from prefs. Any
            // stored value other than "dark" counts as day, so the first tap switches to night.
            if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                // 切换到白天模式
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                // apply() writes to disk asynchronously, but the in-memory preferences already
                // hold the new value when recreate runs onCreate again.
                sharedPreferences.edit().putString("theme_mode", "light").apply();
            } else {
                // 切换到夜间模式
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                sharedPreferences.edit().putString("theme_mode", "dark").apply();
            }
            // recreate() rebuilds this screen so the window background, the status bar and the
            // label follow the new mode.
            recreate();
        });
    }

    private void updateThemeDisplay() {
        String themeMode = "当前: ";
        // Example: with "dark" stored the label reads 当前: 夜晚模式, otherwise 当前: 白天模式.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            themeMode += "夜晚模式";
        } else {
            themeMode += "白天模式";
        }
        dayNightMode.setText(themeMode);
    }

    private void applyTheme() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    // 设置版本号
    private void setVersionNumber() {
        try {
            // versionName comes from the installed package. If the lookup throws, the fixed text
            // v1.0.0 is shown instead.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("版本号: v" + versionName);
        } catch (Exception e) {
            e.printStackTrace();
            tvVersion.setText("版本号: v1.0.0");
        }
    }
}
