/*
 * Builds shared Glide request options sized from the screen and tuned to the device's memory, and
 * hands image loads to them. init works out cover and banner target sizes from the screen width,
 * picks a decode format from the memory class, builds three RequestOptions and gets the
 * SmartImageLoader. After that it is skipped. Each public method calls init lazily when the state
 * it needs is still null. Cover loads and preloads go through SmartImageLoader, while banner and
 * icon loads go straight to Glide with the prepared options. getCoverSize and getBannerSize return
 * fixed fallbacks before init, so other classes can ask for sizes at any time.
 */
package sollenia.sollenia.sp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;

/**
 * Glide图片加载工具类
 */
public class GlideUtils {

    private static final String TAG = "GlideUtils";
    /**
     * Set only at the end of init, so a null value here means init has not finished.
     */
    private static SmartImageLoader smartLoader;
    
    /**
     * Stays null until init builds it; the loaders test these for null to decide whether to call
     * init.
     */
    private static RequestOptions COVER_OPTIONS;
    private static RequestOptions BANNER_OPTIONS;
    private static RequestOptions ICON_OPTIONS;
    
    /**
     * Measured once in init; cachedCoverWidth being above zero is also the flag that init has
     * already run.
     */
    private static int cachedCoverWidth = 0;
    private static int cachedCoverHeight = 0;
    private static int cachedBannerWidth = 0;
    private static int cachedBannerHeight = 0;
    private static DecodeFormat cachedFormat;
    
    /**
     * Synchronized so that concurrent first calls build the options only once; later calls return
     * at the guard.
     */
    public static synchronized void init(Context context) {
        if (cachedCoverWidth > 0) return;
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        
        // A screen 1080 px wide gives a cover of 360 px and a height of 360 × 1.4 = 504.
        cachedCoverWidth = dm.widthPixels / 3;
        cachedCoverHeight = (int)(cachedCoverWidth * 1.4f);
        
        cachedBannerWidth = dm.widthPixels;
        // A height of 180 dp converted to pixels; at density 3.0 that is 540 px.
        cachedBannerHeight = (int)(180 * dm.density);
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the class assumes 128 MB, which leads to the low-memory
        // format.
        int memoryClass = am != null ? am.getMemoryClass() : 128;
        // A memory class of 128 MB or less selects RGB_565 at 2 bytes per pixel instead of 4; a
        // 360×504 cover then takes 362,880 bytes instead of 725,760.
        cachedFormat = memoryClass <= 128 ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888;
        
        // override makes Glide decode to this fixed size whatever the size of the target view.
        COVER_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .format(cachedFormat)
            .override(cachedCoverWidth, cachedCoverHeight)
            .centerCrop()
            .dontAnimate()
            .skipMemoryCache(false)
            .priority(Priority.IMMEDIATE)
            .placeholder(R.drawable.ic_video_placeholder)
            .error(R.drawable.ic_video_placeholder);
        
        BANNER_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .format(cachedFormat)
            .override(cachedBannerWidth, cachedBannerHeight)
            .centerCrop()
            .dontAnimate()
            .skipMemoryCache(false)
            .priority(Priority.IMMEDIATE)
            .placeholder(R.drawable.lunbo)
            .error(R.drawable.lunbcw);
        
        // Icons decode at a fixed 96×96 px and have no placeholder or error drawable.
        ICON_OPTIONS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .format(cachedFormat)
            .override(96, 96)
            .centerCrop()
            .dontAnimate()
            .skipMemoryCache(false)
            .priority(Priority.HIGH);
        
        smartLoader = SmartImageLoader.getInstance(context);
        
        Log.d(TAG, "初始化完成: 封面=" + cachedCoverWidth + "x" + cachedCoverHeight);
    }
    
    /**
     * Before init these return 360×504 and 1080×540; 360×504 is also what init computes for a 1080
     * px screen.
     */
    public static int[] getCoverSize() {
        return new int[]{cachedCoverWidth > 0 ? cachedCoverWidth : 360, cachedCoverHeight > 0 ? cachedCoverHeight : 504};
    }
    
    public static int[] getBannerSize() {
        return new int[]{cachedBannerWidth > 0 ? cachedBannerWidth : 1080, cachedBannerHeight > 0 ? cachedBannerHeight : 540};
    }

    /**
     * A null or empty URL shows the placeholder and starts no request.
     */
    public static void loadVideoCover(Context context, ImageView imageView, String url) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_video_placeholder);
            return;
        }
        // This checks COVER_OPTIONS, but the load goes through smartLoader; init sets both of
        // them.
        if (COVER_OPTIONS == null) {
            init(context.getApplicationContext());
        }
        smartLoader.loadVisible(imageView, url);
    }
    
    /**
     * Takes the same path as the Context overload: the cover goes through smartLoader.
     */
    public static void loadVideoCover(RequestManager glideRequestManager, ImageView imageView, String url) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_video_placeholder);
            return;
        }
        if (COVER_OPTIONS == null) {
            init(imageView.getContext().getApplicationContext());
        }
        smartLoader.loadVisible(imageView, url);
    }

    public static void loadBanner(Context context, ImageView imageView, String url) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.lunbo);
            return;
        }
        if (BANNER_OPTIONS == null) {
            init(context.getApplicationContext());
        }
        // Glide.with(context) ties the request to the lifecycle of that context.
        Glide.with(context).load(url).apply(BANNER_OPTIONS).into(imageView);
    }
    
    public static void loadBanner(RequestManager glideRequestManager, ImageView imageView, String url) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.lunbo);
            return;
        }
        if (BANNER_OPTIONS == null) {
            init(imageView.getContext().getApplicationContext());
        }
        glideRequestManager.load(url).apply(BANNER_OPTIONS).into(imageView);
    }
    
    public static void loadIcon(Context context, ImageView imageView, String url) {
        // A null or empty URL returns without touching the view, unlike the cover and banner
        // loaders.
        if (url == null || url.isEmpty()) return;
        if (ICON_OPTIONS == null) {
            init(context.getApplicationContext());
        }
        Glide.with(context).load(url).apply(ICON_OPTIONS).into(imageView);
    }

    /**
     * 设置滚动状态
     */
    public static void setScrolling(Context context, boolean scrolling) {
        // Calls init if needed, because smartLoader only exists once init has run.
        if (smartLoader == null) {
            init(context.getApplicationContext());
        }
        smartLoader.setScrolling(scrolling);
    }

    public static void preloadImage(Context context, String url) {
        if (url == null || url.isEmpty()) return;
        if (smartLoader == null) {
            init(context.getApplicationContext());
        }
        smartLoader.preload(url);
    }
    
    public static void preloadImages(Context context, String[] urls) {
        if (urls == null || urls.length == 0) return;
        if (smartLoader == null) {
            init(context.getApplicationContext());
        }
        // Drops null and empty URLs before handing the batch on.
        List<String> urlList = new ArrayList<>();
        for (String url : urls) {
            if (url != null && !url.isEmpty()) {
                urlList.add(url);
            }
        }
        smartLoader.preloadBatch(urlList);
    }
    
    /**
     * 批量预加载图片（priority 参数未使用）
     */
    public static void preloadAllAtOnce(Context context, List<String> urls, Priority priority) {
        // The list is passed on as it is, with no filtering of null or empty entries as
        // preloadImages does.
        if (urls == null || urls.isEmpty()) return;
        if (smartLoader == null) {
            init(context.getApplicationContext());
        }
        smartLoader.preloadBatch(urls);
    }

    public static void clearImage(Context context, ImageView imageView) {
        Glide.with(context).clear(imageView);
    }

}
