/*
 * Hosts the three-tab main screen. A bottom bar of three LinearLayouts, each holding an icon and a
 * label, switches one shared fragment container between the home, recommend and "my" fragments.
 * onCreate must run in this order: apply the stored theme before super.onCreate, make the window
 * edge-to-edge, look up the views, load the home fragment, then wire the tab listeners. Each
 * switch recolors every tab item to the unselected color for the current night mode, highlights
 * the chosen item and resets the status bar icon style. When the whitelist flag is 1 and ads are
 * configured, an interstitial ad is shown at start.
 */
package sollenia.sollenia.sp.Activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdHelper;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.fragment.HomeFragment;
import sollenia.sollenia.sp.fragment.MyFragment;
import sollenia.sollenia.sp.fragment.RecommendFragment;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "hhhssaa321336699";

    private LinearLayout navHome;
    private LinearLayout navRecommend;
    private LinearLayout navMy;
    private ImageView navHomeIcon;
    private ImageView navRecommendIcon;
    private ImageView navMyIcon;
    private TextView navHomeText;
    private TextView navRecommendText;
    private TextView navMyText;

    private FragmentManager fragmentManager;
    /**
     * The fragment now in the container. switchToFragment compares against it to ignore a repeat
     * tap, and hides it before showing the next one.
     */
    private Fragment currentFragment;

    /**
     * Created once per onCreate and kept so the tabs reuse the same instances. Switching hides and
     * shows them instead of recreating them, so their state survives tab changes.
     */
    private HomeFragment homeFragment;
    private RecommendFragment recommendFragment;
    private MyFragment myFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so AppCompat builds this activity with the night mode
        // stored in theme_prefs, instead of changing it afterwards.
        applyThemeSetting();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Runs before the first fragment loads. The setStatusBarAppearanceLight call in
        // loadFragment then overrides the icon style set here, according to night mode.
        setStatusBarTransparent();

        initViews();

        setupFragments();

        setupBottomNavigation();

        // 白名单标志为1时显示插屏广告
        if (JiujiuqdActivity.WHITE == 1) {
            showInterstitialAd();
        }
    }

    /**
     * 显示插屏广告
     * 没有广告配置时跳过
     */
    private void showInterstitialAd() {
        // 检查是否有广告配置
        if (!AdManager.hasAdConfig()) {
            Log.d(TAG, "无广告配置，跳过插屏广告");
            return;
        }

        Log.d(TAG, "显示插屏广告");
        // Both callbacks only log, so the rest of the screen does not wait for or depend on the
        // ad's outcome.
        AdHelper.showInterstitialAd(this, new AdHelper.InterstitialAdCallback() {
            @Override
            public void onAdShow() {
                Log.d(TAG, "插屏广告展示成功");
            }

            @Override
            public void onAdFailed(String error) {
                Log.d(TAG, "插屏广告失败: " + error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放插屏广告引用
        AdHelper.releaseInterstitialAd();
    }

    private void applyThemeSetting() {
        SharedPreferences sharedPreferences = getSharedPreferences("theme_prefs", MODE_PRIVATE);
        // A missing key defaults to light, and any stored value other than "dark" also selects
        // light mode.
        String theme = sharedPreferences.getString("theme_mode", "light");
        
        if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void setStatusBarTransparent() {
        Window window = getWindow();
        
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for
        // setStatusBarColor to take effect. The transparent color then lets content show through
        // the bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        
        window.setStatusBarColor(Color.TRANSPARENT);
        
        // LAYOUT_FULLSCREEN lets the layout extend under the status bar, so content is drawn
        // beneath the transparent bar.
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decorView = window.getDecorView();
            if (decorView.getWindowInsetsController() != null) {
                // On API 30+ the window stops fitting system windows. At this point the
                // light-status-bar appearance gives dark icons whatever the theme is.
                window.setDecorFitsSystemWindows(false);
                decorView.getWindowInsetsController().setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            // Android 10及以下版本设置状态栏图标
            int flags = window.getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Reads the current flags first, so the layout flags set above are kept while the
            // light-status-bar bit is added and immersive sticky is cleared.
            flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    private void initViews() {
        navHome = findViewById(R.id.nav_home);
        navRecommend = findViewById(R.id.nav_recommend);
        navMy = findViewById(R.id.nav_my);

        // 获取每个导航项的图标和文字
        navHomeIcon = (ImageView) navHome.getChildAt(0);
        navHomeText = (TextView) navHome.getChildAt(1);
        navRecommendIcon = (ImageView) navRecommend.getChildAt(0);
        navRecommendText = (TextView) navRecommend.getChildAt(1);
        navMyIcon = (ImageView) navMy.getChildAt(0);
        navMyText = (TextView) navMy.getChildAt(1);

        // 初始化Fragment管理器
        fragmentManager = getSupportFragmentManager();
    }

    private void setupFragments() {
        // 创建fragment实例
        homeFragment = new HomeFragment();
        recommendFragment = new RecommendFragment();
        myFragment = new MyFragment();

        // 加载默认的fragment（首页fragment）
        loadFragment(homeFragment);
    }

    private void setupBottomNavigation() {
        navHome.setOnClickListener(v -> {
            switchToFragment(homeFragment);
        });

        navRecommend.setOnClickListener(v -> {
            switchToFragment(recommendFragment);
        });

        navMy.setOnClickListener(v -> {
            switchToFragment(myFragment);
        });
    }

    private void switchToFragment(Fragment fragment) {
        // Tapping the tab that is already active returns early, leaving the transaction and the
        // colors untouched.
        if (currentFragment == fragment) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (currentFragment != null) {
            // Hiding instead of removing keeps the previous fragment and its views in the manager,
            // so returning to that tab restores it as it was.
            transaction.hide(currentFragment);
        }

        // A fragment is added only on its first visit, because adding an already added fragment
        // throws IllegalStateException.
        if (!fragment.isAdded()) {
            transaction.add(R.id.fragment_container, fragment);
        }
        transaction.show(fragment);
        // commit() is asynchronous, so the fragment appears on a later main-loop pass even though
        // currentFragment is updated at once.
        transaction.commit();
        
        currentFragment = fragment;
        
        // 重置所有图标和文字颜色
        resetIconAndTextColor();
        
        // 设置选中状态
        if (fragment instanceof HomeFragment) {
            // Example: tapping the recommend tab sets all three items to black in day mode (white
            // at night), then tints only the recommend icon and label #00DB00.
            updateSelectedIcon(navHomeIcon, Color.parseColor("#00DB00"));
            updateSelectedText(navHomeText, Color.parseColor("#00DB00"));
            // Passing true asks for dark status bar icons. In night mode
            // setStatusBarAppearanceLight ignores this and uses light icons.
            setStatusBarAppearanceLight(true);
        } else if (fragment instanceof RecommendFragment) {
            updateSelectedIcon(navRecommendIcon, Color.parseColor("#00DB00"));
            updateSelectedText(navRecommendText, Color.parseColor("#00DB00"));
            setStatusBarAppearanceLight(true);
        } else if (fragment instanceof MyFragment) {
            updateSelectedIcon(navMyIcon, Color.parseColor("#00DB00"));
            updateSelectedText(navMyText, Color.parseColor("#00DB00"));
            setStatusBarAppearanceLight(true);
        }
    }

    private void loadFragment(Fragment fragment) {
        // Used only for the first load. It sets currentFragment at the end so that the first tab
        // switch hides this fragment.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
        
        resetIconAndTextColor();
        if (fragment instanceof HomeFragment) {
            updateSelectedIcon(navHomeIcon, Color.parseColor("#00DB00"));
            updateSelectedText(navHomeText, Color.parseColor("#00DB00"));
            setStatusBarAppearanceLight(true);
        } else if (fragment instanceof RecommendFragment) {
            updateSelectedIcon(navRecommendIcon, Color.parseColor("#00DB00"));
            updateSelectedText(navRecommendText, Color.parseColor("#00DB00"));
            setStatusBarAppearanceLight(true);
        } else if (fragment instanceof MyFragment) {
            updateSelectedIcon(navMyIcon, Color.parseColor("#00DB00"));
            updateSelectedText(navMyText, Color.parseColor("#00DB00"));
            setStatusBarAppearanceLight(true);
        }
        
        currentFragment = fragment;
    }

    /**
     * The colors depend on the night bit of the resource configuration, so they follow the mode
     * applied in onCreate.
     */
    private void resetIconAndTextColor() {
        // 根据夜间模式设置图标和文字颜色
        if (isDarkModeEnabled()) {
            // 夜間模式：使用白色
            updateUnselectedIcon(navHomeIcon, Color.WHITE);
            updateUnselectedIcon(navRecommendIcon, Color.WHITE);
            updateUnselectedIcon(navMyIcon, Color.WHITE);
            if (navHomeText != null) navHomeText.setTextColor(Color.WHITE);
            if (navRecommendText != null) navRecommendText.setTextColor(Color.WHITE);
            if (navMyText != null) navMyText.setTextColor(Color.WHITE);
        } else {
            // 日間模式：使用黑色
            updateUnselectedIcon(navHomeIcon, Color.BLACK);
            updateUnselectedIcon(navRecommendIcon, Color.BLACK);
            updateUnselectedIcon(navMyIcon, Color.BLACK);
            if (navHomeText != null) navHomeText.setTextColor(Color.BLACK);
            if (navRecommendText != null) navRecommendText.setTextColor(Color.BLACK);
            if (navMyText != null) navMyText.setTextColor(Color.BLACK);
        }
    }

    private void updateSelectedIcon(ImageView icon, int color) {
        // setColorFilter tints the whole drawable with the given color, so the icon shows exactly
        // the highlight or base color.
        icon.setColorFilter(color);
    }
    
    private void updateUnselectedIcon(ImageView icon, int color) {
        icon.setColorFilter(color);
    }
    
    /**
     * 更新選中狀態的文字顏色
     * @param textView 要更新的TextView
     * @param color 要设置的颜色
     */
    private void updateSelectedText(TextView textView, int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }
    
    /**
     * 設置狀態欄圖標和文字的顏色
     * @param darkIcons true為深色圖標，false為淺色圖標
     */
    private void setStatusBarAppearanceLight(boolean darkIcons) {
        // Night mode takes precedence: the light-status-bar bit is cleared, so the icons are light
        // whatever darkIcons says.
        boolean isDarkMode = isDarkModeEnabled();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decorView = getWindow().getDecorView();
            if (decorView.getWindowInsetsController() != null) {
                if (isDarkMode) {
                    // 夜間模式：狀態欄圖標和文字設置為淺色（白色）
                    decorView.getWindowInsetsController().setSystemBarsAppearance(
                        0, // 清除淺色狀態欄標誌
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    );
                } else {
                    // 日間模式：根據darkIcons設置
                    if (darkIcons) {
                        // With both appearance and mask set to APPEARANCE_LIGHT_STATUS_BARS the
                        // bit is set, giving dark icons. An appearance of 0 with the same mask
                        // clears the bit.
                        decorView.getWindowInsetsController().setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        );
                    } else {
                        decorView.getWindowInsetsController().setSystemBarsAppearance(
                            0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        );
                    }
                }
            }
        } else {
            // Below API 30 the same choice is made through the system UI visibility flags. The
            // flags read here are kept apart from the bits changed below.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            
            if (isDarkMode) {
                // 夜間模式：清除淺色狀態欄標誌，使用淺色文字（白色）
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // 日間模式：根據darkIcons設置
                if (darkIcons) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
            }
            // Immersive sticky is cleared on every update, the same as in setStatusBarTransparent.
            flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
    
    /**
     * 檢查當前是否為夜間模式
     * @return true為夜間模式，false為白天模式
     */
    private boolean isDarkModeEnabled() {
        // Masking uiMode isolates the night bits. UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both count as day.
        int nightModeFlags = getResources().getConfiguration().uiMode & 
                            Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public void switchToRecommendAndRanking() {
        // Creates the fragment if none exists yet, so the method also works when it runs before
        // setupFragments.
        if (recommendFragment == null) {
            recommendFragment = new RecommendFragment();
        }
        switchToFragment(recommendFragment);
        
        // commit() runs later, so the tab call is deferred 300 ms to give the transaction time to
        // attach and show the fragment first. The Handler posts to the looper of the calling
        // thread.
        new Handler().postDelayed(() -> {
            if (recommendFragment != null) {
                // The fragment's own method selects its ranking tab. switchToRecommendAndDiscover
                // does the same for the discover tab.
                recommendFragment.activateRankingTab();
            }
        }, 300);
    }
    
    public void switchToRecommendAndDiscover() {
        if (recommendFragment == null) {
            recommendFragment = new RecommendFragment();
        }
        switchToFragment(recommendFragment);
        
        new Handler().postDelayed(() -> {
            if (recommendFragment != null) {
                recommendFragment.activateDiscoverTab();
            }
        }, 300);
    }
}
