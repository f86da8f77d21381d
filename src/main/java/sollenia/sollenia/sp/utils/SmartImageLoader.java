/*
 * Singleton that sends image requests through one Glide RequestManager bound to the application
 * context, along two paths. loadVisible puts a URL into an ImageView at IMMEDIATE priority, while
 * preload and preloadBatch warm Glide's caches at NORMAL priority without a view. Both option sets
 * use the same size, crop and cache settings, which lets a visible load reuse what a preload
 * cached. activePreloads and preloadCount cap in-flight preloads at MAX_PRELOADS and are released
 * in PreloadListener callbacks. failedRequests, filled by failures on either path, blocks
 * preloading of a URL until a success, a visible load, setScrolling(true) or clearFailedRecords
 * removes it; isScrolling gates preloads only.
 */
package sollenia.sollenia.sp.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 智能图片加载器
 *
 * 只有两个操作：preload() 和 loadVisible()
 * - preload 通过 Glide 预加载图片，不绑定 View
 * - loadVisible 直接从 URL 加载到 ImageView，由 Glide 检查缓存
 */
public class SmartImageLoader {
    private static final String TAG = "SmartImageLoader";
    /**
     * Created lazily by getInstance and holds only the application context, so no Activity is kept
     * alive by it.
     */
    private static SmartImageLoader instance;
    
    private final Context appContext;
    private final RequestManager glideRequestManager;
    private final RequestOptions preloadOptions;
    private final RequestOptions visibleOptions;
    /**
     * Width and height from GlideUtils.getCoverSize, used as the override size in both option
     * sets.
     */
    private final int[] coverSize; // [width, height]
    
    // 预加载队列控制
    private static final int MAX_PRELOADS = 15;
    /**
     * URLs with a preload in flight. A URL is added on submit and removed in either
     * PreloadListener callback, which keeps the same URL from being submitted twice at once.
     */
    private final Set<String> activePreloads = ConcurrentHashMap.newKeySet();
    /**
     * Counts in-flight preloads against MAX_PRELOADS. It is incremented on each submit and
     * decremented once in whichever PreloadListener callback fires.
     */
    private final AtomicInteger preloadCount = new AtomicInteger(0);
    
    // 加载失败的URL记录
    private final Set<String> failedRequests = ConcurrentHashMap.newKeySet();
    
    // 滚动状态（仅用于控制预加载，可见加载不受影响）
    private volatile boolean isScrolling = false;
    
    // 统计信息
    private final AtomicInteger visibleCount = new AtomicInteger(0);
    private final AtomicInteger visibleSuccess = new AtomicInteger(0);
    private final AtomicInteger visibleFailed = new AtomicInteger(0);
    
    private SmartImageLoader(Context context) {
        this.appContext = context.getApplicationContext();
        this.glideRequestManager = Glide.with(appContext);
        this.coverSize = GlideUtils.getCoverSize();
        
        // 预加载选项：普通优先级
        this.preloadOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(coverSize[0], coverSize[1])
            .centerCrop()
            .dontAnimate()
            .skipMemoryCache(false)
            .priority(Priority.NORMAL);
        
        // 可见加载选项：最高优先级
        this.visibleOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .override(coverSize[0], coverSize[1])
            .centerCrop()
            .dontAnimate()
            .skipMemoryCache(false) // 复用内存缓存
            .priority(Priority.IMMEDIATE);
        
        Log.d(TAG, "初始化完成: 封面=" + coverSize[0] + "x" + coverSize[1]);
    }
    
    /**
     * synchronized so that concurrent first calls build only one instance; after that, the context
     * argument is ignored.
     */
    public static synchronized SmartImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new SmartImageLoader(context.getApplicationContext());
        }
        return instance;
    }
    
    public void setScrolling(boolean scrolling) {
        this.isScrolling = scrolling;
        // Starting a scroll clears the failure records, so URLs that failed earlier can be
        // preloaded again once scrolling stops.
        if (scrolling) {
            failedRequests.clear();
        }
    }
    
    /**
     * 加载可见图片：直接加载URL到ImageView，由Glide检查内存和磁盘缓存
     */
    public void loadVisible(ImageView imageView, String imageUrl) {
        // A null or empty URL returns before any counter changes.
        if (imageUrl == null || imageUrl.isEmpty()) {
            Log.w(TAG, "[可见] URL为空，跳过");
            return;
        }
        
        // 移除失败记录
        failedRequests.remove(imageUrl);
        
        // Counts requests, not outcomes; visibleSuccess and visibleFailed are updated later by
        // VisibleListener.
        int current = visibleCount.incrementAndGet();
        long startTime = System.currentTimeMillis();
        
        // Example: a 120-character URL is logged as its first 50 characters plus "...".
        String shortUrl = imageUrl.length() > 50 ? imageUrl.substring(0, 50) + "..." : imageUrl;
        Log.d(TAG, "▶ [可见" + current + "] 开始加载: " + shortUrl);
        Log.d(TAG, "  当前状态: 可见=" + current + ", 预加载=" + preloadCount.get() + 
             ", 失败=" + failedRequests.size());
        
        // Unlike preloads, this path is not gated by isScrolling, the in-flight cap or failure
        // records.
        glideRequestManager
            .load(imageUrl)
            .apply(visibleOptions)
            .listener(new VisibleListener(imageUrl, startTime))
            .into(imageView);
    }
    
    /**
     * 预加载图片：滚动中、之前失败过、已在队列中或队列已满时跳过
     */
    public void preload(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            Log.w(TAG, "[预加载] URL为空，跳过");
            return;
        }
        
        // 检查是否在滚动中
        if (isScrolling) {
            Log.d(TAG, "[预加载] 滚动中，跳过");
            return;
        }
        
        // 检查是否之前失败过
        if (failedRequests.contains(imageUrl)) {
            Log.d(TAG, "[预加载] 之前失败过，跳过");
            return;
        }
        
        // 检查是否已在预加载队列中
        if (activePreloads.contains(imageUrl)) {
            Log.d(TAG, "[预加载] 已在队列中，跳过");
            return;
        }
        
        // 检查队列是否满
        if (preloadCount.get() >= MAX_PRELOADS) {
            Log.w(TAG, "[预加载] 队列已满 (" + preloadCount.get() + "/" + MAX_PRELOADS + ")，跳过");
            return;
        }
        
        // The URL is marked before the request is submitted, so a repeat call for it is skipped
        // while this one is pending.
        activePreloads.add(imageUrl);
        preloadCount.incrementAndGet();
        long startTime = System.currentTimeMillis();
        
        String shortUrl = imageUrl.length() > 40 ? imageUrl.substring(0, 40) + "..." : imageUrl;
        Log.d(TAG, "▶ [预加载" + preloadCount.get() + "] 开始: " + shortUrl);
        
        // preload() fetches into the cache without a target, so the listener callbacks are the
        // only place the slot is released.
        glideRequestManager
            .load(imageUrl)
            .apply(preloadOptions)
            .listener(new PreloadListener(imageUrl, startTime))
            .preload(); // 仅预加载，不绑定View
    }
    
    /**
     * 批量预加载
     */
    public void preloadBatch(List<String> imageUrls) {
        // While scrolling, the whole batch is dropped; the other checks below skip single items
        // instead.
        if (imageUrls == null || imageUrls.isEmpty() || isScrolling) {
            return;
        }
        
        int submitted = 0;
        for (String imageUrl : imageUrls) {
            if (imageUrl == null || imageUrl.isEmpty()) continue;
            if (failedRequests.contains(imageUrl)) continue;
            if (activePreloads.contains(imageUrl)) continue;
            // break rather than continue: once the cap is reached the rest of the list is
            // abandoned, so earlier URLs in the list take precedence.
            if (preloadCount.get() >= MAX_PRELOADS) break;
            
            activePreloads.add(imageUrl);
            preloadCount.incrementAndGet();
            long startTime = System.currentTimeMillis();
            
            glideRequestManager
                .load(imageUrl)
                .apply(preloadOptions)
                .listener(new PreloadListener(imageUrl, startTime))
                .preload();
            submitted++;
        }
        
        if (submitted > 0) {
            Log.d(TAG, "预加载: " + submitted + "张 | 队列=" + preloadCount.get());
        }
    }
    
    /**
     * 清空失败记录
     */
    public void clearFailedRecords() {
        failedRequests.clear();
    }
    
    /**
     * 获取统计信息
     */
    public String getStats() {
        // The visible figures are totals since the instance was built, while preloadCount is the
        // number currently in flight.
        return "可见[请求=" + visibleCount.get() + " 成功=" + visibleSuccess.get()
            + " 失败=" + visibleFailed.get() + "] | 预加载=" + preloadCount.get()
            + " | 失败URL=" + failedRequests.size() + " | 滚动=" + isScrolling;
    }
    
    /**
     * 打印状态
     */
    public void printStatus() {
        Log.d(TAG, "========== 图片加载状态 ==========");
        Log.d(TAG, "可见图片: 请求=" + visibleCount.get() + 
             " 成功=" + visibleSuccess.get() + 
             " 失败=" + visibleFailed.get());
        Log.d(TAG, "预加载: 当前=" + preloadCount.get() + "/" + MAX_PRELOADS);
        Log.d(TAG, "失败URL数: " + failedRequests.size());
        Log.d(TAG, "滚动状态: " + isScrolling);
        Log.d(TAG, "=================================");
    }
    
    /**
     * 可见图片监听器
     */
    private class VisibleListener implements RequestListener<Drawable> {
        private final String url;
        private final long startTime;
        
        VisibleListener(String url, long startTime) {
            this.url = url;
            this.startTime = startTime;
        }
        
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                  Target<Drawable> target, boolean isFirstResource) {
            // Measured from the moment loadVisible was called for this URL.
            long duration = System.currentTimeMillis() - startTime;
            
            // 失败也要记录，避免重复预加载
            failedRequests.add(url);
            int failed = visibleFailed.incrementAndGet();
            
            Log.e(TAG, "✗ [可见] 加载失败 (" + duration + "ms) 失败总数=" + failed);
            
            if (e != null) {
                Log.e(TAG, "  错误原因: " + e.getMessage());
                // getRootCauses flattens nested causes, so each underlying failure is logged on
                // its own line.
                for (Throwable rootCause : e.getRootCauses()) {
                    Log.e(TAG, "    -> " + rootCause.getClass().getSimpleName() + 
                          ": " + rootCause.getMessage());
                }
            }
            
            // 返回false让Glide处理错误占位符
            return false;
        }
        
        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                     Target<Drawable> target, DataSource dataSource,
                                     boolean isFirstResource) {
            long duration = System.currentTimeMillis() - startTime;
            
            // 从失败记录中移除（如果之前失败过）
            failedRequests.remove(url);
            int success = visibleSuccess.incrementAndGet();
            
            Log.d(TAG, "✓ [可见] 加载成功 (" + duration + "ms) 来源=" + dataSource.name() + 
                  " 成功总数=" + success);
            
            // 返回false让Glide正常显示图片
            return false;
        }
    }
    
    /**
     * 预加载监听器
     */
    private class PreloadListener implements RequestListener<Drawable> {
        private final String url;
        private final long startTime;
        
        PreloadListener(String url, long startTime) {
            this.url = url;
            this.startTime = startTime;
        }
        
        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                  Target<Drawable> target, boolean isFirstResource) {
            // Releases the in-flight slot and records the failure, so preload skips this URL until
            // it is cleared.
            activePreloads.remove(url);
            preloadCount.decrementAndGet();
            failedRequests.add(url);
            
            long duration = System.currentTimeMillis() - startTime;
            Log.e(TAG, "✗ [预加载] 失败 (" + duration + "ms) 剩余队列=" + preloadCount.get());
            
            if (e != null) {
                Log.e(TAG, "  错误: " + e.getMessage());
                for (Throwable rootCause : e.getRootCauses()) {
                    Log.e(TAG, "    -> " + rootCause.getClass().getSimpleName() + 
                          ": " + rootCause.getMessage());
                }
            }
            
            // Returning false leaves the failure to Glide's default handling.
            return false;
        }
        
        @Override
        public boolean onResourceReady(Drawable resource, Object model,
                                      Target<Drawable> target, DataSource dataSource,
                                      boolean isFirstResource) {
            // Releases the slot; removing any failure record lets the URL be preloaded again
            // later.
            activePreloads.remove(url);
            preloadCount.decrementAndGet();
            failedRequests.remove(url);
            
            long duration = System.currentTimeMillis() - startTime;
            Log.d(TAG, "✓ [预加载] 成功 (" + duration + "ms) 来源=" + dataSource.name() + 
                  " 剩余=" + preloadCount.get());
            
            // Returning false lets Glide finish the request normally.
            return false;
        }
    }
}
