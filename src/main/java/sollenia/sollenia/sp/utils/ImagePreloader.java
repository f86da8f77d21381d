/*
 * Keeps one shared preloader that warms Glide's caches by submitting loads sized to
 * GlideUtils.getCoverSize, so that images are fetched and decoded before they are shown. Normal
 * and high-priority requests run as tasks on a fixed thread pool. Immediate requests and
 * preloadAllAtOnce are posted to the main thread instead. The batch methods fan out to the
 * single-URL methods or inline the same request. clearCache shuts the pool down and drops the
 * singleton, so later work needs a fresh getInstance.
 */
package sollenia.sollenia.sp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import sollenia.sollenia.sp.model.VideoModel;

/**
 * 图片预加载管理器
 */
public class ImagePreloader {

    private static final String TAG = "ImagePreloader";
    private static ImagePreloader instance;
    
    /**
     * Posts work to the main thread for the paths that skip the thread pool.
     */
    private final Handler mainHandler;
    private final AtomicInteger activeCount = new AtomicInteger(0);
    private ExecutorService executorService;
    private Context appContext;
    /**
     * Bound to the application context, so preloads are not cancelled when an activity or fragment
     * stops.
     */
    private RequestManager glideRequestManager;

    private ImagePreloader(Context context) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.appContext = context.getApplicationContext();
        this.glideRequestManager = Glide.with(appContext);
        int threadCount = calculateOptimalThreadCount();
        this.executorService = Executors.newFixedThreadPool(threadCount);
        
        Log.d(TAG, "预加载器初始化: " + threadCount + "线程, 无并发限制");
    }
    
    private int calculateOptimalThreadCount() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Twice the core count, held between 8 and 16: 2 cores give 8, 6 cores give 12, 12 cores
        // give 16.
        return Math.max(8, Math.min(cores * 2, 16));
    }

    /**
     * Synchronized, like clearCache, so only one instance is created even when several threads
     * call at once.
     */
    public static synchronized ImagePreloader getInstance(Context context) {
        if (instance == null) {
            instance = new ImagePreloader(context.getApplicationContext());
        }
        return instance;
    }

    public void preloadImage(String url) {
        if (url == null || url.isEmpty()) return;

        // submit() starts an asynchronous Glide load and returns without waiting, so the pool
        // thread only builds and enqueues the request. The catch sees errors raised while doing
        // that, not failed downloads.
        executorService.execute(() -> {
            try {
                int[] coverSize = GlideUtils.getCoverSize();
                glideRequestManager.load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(coverSize[0], coverSize[1])
                    .centerCrop()
                    .priority(Priority.NORMAL)
                    .submit();
            } catch (Exception e) {
                Log.e(TAG, "预加载失败: " + url);
            }
        });
    }

    public void preloadImageHighPriority(String url) {
        if (url == null || url.isEmpty()) return;

        // Same request as preloadImage except for Priority.HIGH, which only orders it among
        // Glide's own queued loads.
        executorService.execute(() -> {
            try {
                int[] coverSize = GlideUtils.getCoverSize();
                glideRequestManager.load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(coverSize[0], coverSize[1])
                    .centerCrop()
                    .priority(Priority.HIGH)
                    .submit();
            } catch (Exception e) {
                Log.e(TAG, "高优先级预加载失败: " + url);
            }
        });
    }
    
    public void preloadImageImmediate(String url) {
        if (url == null || url.isEmpty()) return;
        
        // Posted to the main thread rather than the pool, so it does not wait behind queued pool
        // tasks.
        mainHandler.post(() -> {
            try {
                int[] coverSize = GlideUtils.getCoverSize();
                glideRequestManager.load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(coverSize[0], coverSize[1])
                    .centerCrop()
                    .priority(Priority.IMMEDIATE)
                    .submit();
            } catch (Exception e) {
                Log.e(TAG, "立即预加载失败: " + url);
            }
        });
    }

    public void preloadImages(String[] urls) {
        if (urls == null || urls.length == 0) return;

        for (String url : urls) {
            preloadImage(url);
        }
    }

    public void preloadImages(String[] urls, int width, int height) {
        if (urls == null || urls.length == 0) return;
        
        int[] coverSize = GlideUtils.getCoverSize();
        // A width or height of zero or less falls back separately to the cover size; width 0 and
        // height 300 give 360×300 with the default sizes.
        int finalWidth = width > 0 ? width : coverSize[0];
        int finalHeight = height > 0 ? height : coverSize[1];

        for (final String url : urls) {
            if (url == null || url.isEmpty()) continue;

            executorService.execute(() -> {
                try {
                    glideRequestManager.load(url)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(finalWidth, finalHeight)
                            .centerCrop()
                            .priority(Priority.NORMAL)
                            .submit();
                } catch (Exception e) {
                    Log.e(TAG, "预加载失败: " + url);
                }
            });
        }
    }

    public void preloadImagesHighPriority(List<String> urls) {
        if (urls == null || urls.isEmpty()) return;
        
        for (String url : urls) {
            preloadImageHighPriority(url);
        }
    }
    
    public void preloadImagesSmart(List<String> urls, int highPriorityCount) {
        if (urls == null || urls.isEmpty()) return;
        
        // Only non-empty URLs advance the index; for [a, "", b, c] with highPriorityCount 2, a and
        // b go high and c goes normal.
        int index = 0;
        for (String url : urls) {
            if (url == null || url.isEmpty()) continue;
            
            if (index < highPriorityCount) {
                preloadImageHighPriority(url);
            } else {
                preloadImage(url);
            }
            index++;
        }
    }
    
    public void preloadAllAtOnce(List<String> urls, Priority priority) {
        if (urls == null || urls.isEmpty()) return;
        
        // The size is read now, but the list itself is read later on the main thread, so the
        // caller must not change it until the posted task runs.
        int[] coverSize = GlideUtils.getCoverSize();
        Log.d(TAG, "极速预加载开始: " + urls.size() + "张图片, 优先级=" + priority);
        
        // Every URL is submitted within a single main-thread task, in list order.
        mainHandler.post(() -> {
            for (String url : urls) {
                if (url == null || url.isEmpty()) continue;
                try {
                    glideRequestManager.load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(coverSize[0], coverSize[1])
                        .centerCrop()
                        .priority(priority)
                        .submit();
                } catch (Exception e) {
                    Log.e(TAG, "批量预加载失败: " + url);
                }
            }
        });
    }

    public void preloadVideoCovers(List<VideoModel> videos, boolean highPriority) {
        if (videos == null || videos.isEmpty()) return;

        // The main picture takes the chosen priority; the slide picture is always normal and is
        // also cropped to cover size, not banner size.
        for (VideoModel video : videos) {
            if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                if (highPriority) {
                    preloadImageHighPriority(video.getVodPic());
                } else {
                    preloadImage(video.getVodPic());
                }
            }
            if (video.getVodPicSlide() != null && !video.getVodPicSlide().isEmpty()) {
                preloadImage(video.getVodPicSlide());
            }
        }
    }

    public RequestManager getGlideRequestManager() {
        return glideRequestManager;
    }

    public int getActiveCount() {
        return activeCount.get();
    }
    
    public void clearCache() {
        // Queued tasks still run, but this object then rejects new work. Callers must obtain a
        // fresh instance from getInstance. Locked like getInstance, so it never hands out this
        // instance once shut down.
        synchronized (ImagePreloader.class) {
            executorService.shutdown();
            instance = null;
        }
    }
}
