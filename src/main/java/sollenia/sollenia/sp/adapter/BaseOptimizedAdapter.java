/*
 * Base adapter for image lists that loads every image with one shared fixed-size Glide option set
 * and preloads images around the visible window. When attached to a RecyclerView, it registers a
 * scroll listener and posts an initial pass. Each pass reads the visible positions from a
 * LinearLayoutManager and widens them by preloadItemCount on both sides. It then asks the subclass
 * for each URL through getImageUrlAt and hands the batch to ImagePreloader. Subclasses call
 * loadImageOptimized and clearImage from their binding code, and setImageSize rebuilds the shared
 * options.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.utils.ImagePreloader;

/**
 * 优化的图片加载适配器基类
 * 提供图片预加载和优化加载功能
 */
public abstract class BaseOptimizedAdapter<VH extends RecyclerView.ViewHolder> 
        extends RecyclerView.Adapter<VH> {
    
    protected Context context;
    protected ImagePreloader imagePreloader;
    /**
     * Number of positions preloaded beyond each edge of the visible range.
     */
    protected int preloadItemCount = 8; // 预加载8个项目
    
    // Glide实例和请求
    protected RequestManager glideRequestManager;
    /**
     * Holds the image size in force when it was built. Change sizes through setImageSize:
     * assigning imageWidth or imageHeight alone leaves these options at the old size while
     * preloading picks up the new one.
     */
    private RequestOptions requestOptions;
    
    // 图片尺寸配置
    protected int imageWidth = 180;  // 统一宽度
    protected int imageHeight = 252; // 统一高度
    
    public BaseOptimizedAdapter(Context context) {
        this.context = context;
        // Glide.with(context) ties the requests made here to that context's lifecycle.
        this.glideRequestManager = Glide.with(context);
        this.imagePreloader = ImagePreloader.getInstance(context);
        
        // 初始化优化的Glide选项
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 缓存所有尺寸
                .override(imageWidth, imageHeight) // 强制统一尺寸
                .centerCrop() // 中心裁剪保持一致性
                .dontAnimate() // 禁用过渡动画提高性能
                .skipMemoryCache(false) // 启用内存缓存
                .placeholder(R.drawable.ic_video_placeholder)
                .error(R.drawable.ic_video_placeholder)
                .priority(Priority.IMMEDIATE); // 最高优先级
    }
    
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        
        // 添加滚动监听器进行预加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                preloadVisibleImages(recyclerView);
            }
            
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动停止时预加载
                    preloadVisibleImages(recyclerView);
                }
            }
        });
        
        // 初始预加载
        recyclerView.post(() -> preloadVisibleImages(recyclerView));
    }
    
    /**
     * 预加载可见区域周围的图片
     */
    protected void preloadVisibleImages(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Any other layout manager skips preloading; GridLayoutManager extends
        // LinearLayoutManager, so it passes this check.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
        
        // NO_POSITION means nothing is shown yet, for example with no items or before the first
        // layout pass.
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            return;
        }
        
        // 计算预加载范围
        int preloadStart = Math.max(0, firstVisiblePosition - preloadItemCount);
        int preloadEnd = Math.min(getItemCount() - 1, lastVisiblePosition + preloadItemCount);
        
        // 收集需要预加载的URL
        List<String> preloadUrls = new ArrayList<>();
        for (int i = preloadStart; i <= preloadEnd; i++) {
            String url = getImageUrlAt(i);
            // Positions without a URL are skipped, so the preloader never receives null or empty
            // entries.
            if (url != null && !url.isEmpty()) {
                preloadUrls.add(url);
            }
        }
        
        // 批量预加载
        if (!preloadUrls.isEmpty()) {
            String[] urlArray = preloadUrls.toArray(new String[0]);
            // Passes the same width and height that the load options use.
            imagePreloader.preloadImages(urlArray, imageWidth, imageHeight);
        }
    }
    
    /**
     * 子类需要实现此方法来提供指定位置的图片URL
     */
    protected abstract String getImageUrlAt(int position);
    
    /**
     * 优化的图片加载方法
     */
    protected void loadImageOptimized(ImageView imageView, String url) {
        // A null or empty URL shows the placeholder directly, without starting a Glide request.
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_video_placeholder);
            return;
        }
        
        glideRequestManager
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }
    
    /**
     * 清除视图图片（提高内存效率）
     */
    protected void clearImage(ImageView imageView) {
        // Glide cancels any pending load for this view and frees the resources held for its image.
        glideRequestManager.clear(imageView);
    }
    
    /**
     * 设置图片尺寸
     */
    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
        
        // 重新配置Glide选项
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(imageWidth, imageHeight)
                .centerCrop()
                .dontAnimate()
                .skipMemoryCache(false)
                .placeholder(R.drawable.ic_video_placeholder)
                .error(R.drawable.ic_video_placeholder)
                .priority(Priority.IMMEDIATE);
    }
}
