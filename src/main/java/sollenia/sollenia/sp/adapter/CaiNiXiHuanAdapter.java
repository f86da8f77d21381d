/*
 * Shows a grid of video entries with an ad cell after every five videos, and holds one cached
 * native express ad whose view is moved into whichever ad cell is being bound. Adapter positions
 * map to list indices by arithmetic: with ads on, slots 5, 11, 17 and so on are ad cells, and a
 * video slot's index is its position minus the ad cells before it. Loading an ad runs config, SDK
 * and Activity checks, then starts an asynchronous request whose callbacks clear isAdLoading and
 * fill or hide the container on the UI thread. Only ad index 0 starts a request; other ad cells
 * stay hidden until an ad is cached. Calling clearAdCache destroys the cached ad and drops the
 * config, so the next bind of slot 0 starts over.
 */
package sollenia.sollenia.sp.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.utils.GlideUtils;

/**
 * 猜你喜欢适配器
 * 猜你喜欢页面的RecyclerView适配器
 */
public class CaiNiXiHuanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "hhhssaa321336699";
    /**
     * View types returned by getItemViewType; onCreateViewHolder inflates the ad layout for
     * TYPE_AD and the grid item layout for anything else, and onBindViewHolder casts the holder by
     * the same type.
     */
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AD = 1;
    
    // 广告插入间隔：每5个视频后插入1个广告（第6个位置）
    private static final int AD_INTERVAL = 5;
    
    /**
     * Used to inflate layouts, read display metrics and create the ad loader; it must also be an
     * Activity for any ad request, since the callbacks cast it back to post work to the UI thread.
     */
    private Context context;
    /**
     * Held by reference, not copied; updateData swaps it. Item count, ad slots and video lookups
     * all read it directly, and a null list counts as empty.
     */
    private List<VideoModel> videoList;
    private OnVideoItemClickListener listener;
    private TTAdNative adNative; // 广告加载器
    
    // Glide请求管理器，用于管理滑动时的请求
    private RequestManager glideRequestManager;
    
    // 广告开关
    private boolean showAd = true;
    
    /**
     * Receives the clicked video's vod id, not its position in the list.
     */
    public interface OnVideoItemClickListener {
        void onItemClick(int vodId);
    }

    public CaiNiXiHuanAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }
    
    /**
     * 设置点击事件监听器
     * @param listener 视频项点击监听器
     */
    public void setOnVideoItemClickListener(OnVideoItemClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * 设置是否显示广告
     * @param showAd true显示广告，false不显示
     */
    public void setShowAd(boolean showAd) {
        // No notify is issued here; getItemCount and getItemViewType read the flag on each call,
        // so the new setting shows after the next refresh.
        this.showAd = showAd;
    }
    
    /**
     * 计算广告数量
     */
    private int getAdCount() {
        // Example: 12 videos give 12 / 5 = 2 ads and 14 items, while 4 videos give no ad. An ad is
        // counted only once five videos precede it, so the list ends on an ad only when the video
        // count is a multiple of five.
        if (!showAd || videoList == null || videoList.isEmpty()) {
            return 0;
        }
        // 每5个视频后插入1个广告
        return videoList.size() / AD_INTERVAL;
    }
    
    /**
     * 判断是否为广告位置
     */
    private boolean isAdPosition(int position) {
        if (!showAd) {
            return false;
        }
        // 在位置5, 11, 17, 23...插入广告
        if (position < 0) {
            return false;
        }
        // 实际位置 = position + 1，如果 (position + 1) % 6 == 0，则是广告位置
        return (position + 1) > 0 && (position + 1) % (AD_INTERVAL + 1) == 0;
    }
    
    /**
     * 根据adapter position获取视频位置
     */
    private int getVideoPosition(int adapterPosition) {
        if (adapterPosition < 0) {
            return -1;
        }
        // 计算在adapterPosition之前有多少个广告
        int adCountBefore = adapterPosition / (AD_INTERVAL + 1);
        // Assumes an ad cell in every sixth slot. Example: position 13 has 13 / 6 = 2 ad cells
        // before it, so it shows video 11; position 4 has none and shows video 4.
        return adapterPosition - adCountBefore;
    }
    
    /**
     * 根据广告位置获取广告索引
     */
    private int getAdIndex(int adPosition) {
        // Ad slot 5 gives index 0 and slot 11 gives 1; loadNativeAd only starts a new request for
        // index 0.
        return adPosition / (AD_INTERVAL + 1);
    }
    
    @Override
    public int getItemViewType(int position) {
        return isAdPosition(position) ? TYPE_AD : TYPE_VIDEO;
    }
    
    @Override
    public int getItemCount() {
        // Videos plus getAdCount(); for example 9 videos with ads on give 10 items, the sixth
        // being the ad.
        int videoCount = videoList != null ? videoList.size() : 0;
        int adCount = getAdCount();
        return videoCount + adCount;
    }
    
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // RecyclerView附加时获取Glide请求管理器
        try {
            // Glide.with(View) ties the requests to the view's host lifecycle; if it throws, the
            // field stays null and bind passes that null manager on to GlideUtils.
            glideRequestManager = Glide.with(recyclerView);
        } catch (Exception e) {
            // 获取失败时置空
            glideRequestManager = null;
        }
        
        // 设置RecyclerView优化参数
        recyclerView.setItemViewCacheSize(20); // 增加视图缓存大小
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        
        // 添加滚动监听器，滚动时保持图片请求
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滚动状态变化时恢复请求
                if (glideRequestManager != null) {
                    // Requests are resumed on every state change and every scroll delta so covers
                    // keep loading while the list moves; nothing in this adapter pauses them.
                    glideRequestManager.resumeRequests();
                }
            }
            
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 滑动时恢复请求
                if (glideRequestManager != null) {
                    glideRequestManager.resumeRequests();
                }
            }
        });
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_cainixihuan_ad, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_cainixihuan_grid, parent, false);
            return new VideoViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's view type was chosen from the position by getItemViewType, so an ad holder
        // is only ever bound to an ad slot.
        if (holder.getItemViewType() == TYPE_AD) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            int adIndex = getAdIndex(position);
            // 广告加载（带缓存机制，避免重复加载）
            loadNativeAd(adHolder, adIndex);
        } else {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // When the computed index falls outside the list, nothing is bound and the holder
            // keeps whatever it showed before.
            int videoPosition = getVideoPosition(position);
            if (videoPosition >= 0 && videoPosition < videoList.size()) {
                VideoModel video = videoList.get(videoPosition);
                videoHolder.bind(video);
            }
        }
    }
    
    /**
     * 广告缓存
     */
    private TTNativeExpressAd cachedAd;
    /**
     * True from the moment a request starts until a load, render or error callback, the catch, or
     * clearAdCache clears it; while it is set, binds of slot 0 hide the container instead of
     * requesting again.
     */
    private boolean isAdLoading = false;
    /**
     * Zero means the size has not been computed yet; the first request sets width and height
     * together.
     */
    private float cachedAdWidthDp = 0f;
    /**
     * Overwritten with 180 on the first request, before the slot is built, so this starting value
     * is never sent.
     */
    private float cachedAdHeightDp = 170f;
    private AdConfigResponse.AdConfigData cachedAdConfig; // 缓存广告配置数据
    
    /**
     * 加载原生广告（带缓存机制）
     */
    private void loadNativeAd(AdViewHolder holder, int adIndex) {
        // 如果已有缓存的广告，直接复用
        if (cachedAd != null) {
            // A cached ad serves every ad cell whatever its index. Its single view is detached
            // from whatever container holds it and moved here, so at most one ad cell shows it at
            // a time. If the ad returns no view, the method falls through to the normal request
            // path.
            View cachedAdView = cachedAd.getExpressAdView();
            if (cachedAdView != null) {
                // 检查是否已经添加到当前holder
                if (cachedAdView.getParent() != holder.adContainer) {
                    // 清理旧的ad view
                    if (cachedAdView.getParent() != null) {
                        ((ViewGroup) cachedAdView.getParent()).removeView(cachedAdView);
                    }
                    // removeAllViews drops whatever a recycled container held before the ad view
                    // is added.
                    holder.adContainer.removeAllViews();
                    holder.adContainer.addView(cachedAdView);
                }
                holder.adContainer.setVisibility(View.VISIBLE);
                return;
            }
        }
        
        // 只对第一个广告位加载广告，其他位置不加载
        if (adIndex != 0) {
            // Non-zero slots never request; they show something only after slot 0's ad has been
            // cached.
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // 避免重复加载
        if (isAdLoading) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // 获取广告配置（只请求一次，缓存配置数据）
        if (cachedAdConfig == null) {
            // Fetched at most once until clearAdCache resets it; a null result is retried on the
            // next bind because the field stays null.
            cachedAdConfig = AdManager.getAdConfig();
        }
        
        if (cachedAdConfig == null || cachedAdConfig.getNativeId() == null || cachedAdConfig.getNativeId().isEmpty()) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // 检查SDK是否就绪
        if (!TTAdSdk.isSdkReady()) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // 检查Activity状态
        if (!(context instanceof Activity)) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        // The callbacks below cast context back to Activity for runOnUiThread, which is why an
        // Activity that is neither finishing nor destroyed is required here.
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // Each callback path below and the catch clear this flag again, so only one request is
        // ever in flight from this adapter.
        isAdLoading = true;
        
        // 计算广告尺寸（缓存尺寸，避免重复计算）
        if (cachedAdWidthDp == 0f) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float screenWidthDp = dm.widthPixels / dm.density;
            // A third of the screen width minus 12 dp: a 1080 px wide screen at density 3 is 360
            // dp, giving 360 / 3 - 12 = 108 dp. It is computed only once and reused by later
            // requests.
            cachedAdWidthDp = screenWidthDp / 3 - 12;
            cachedAdHeightDp = 180f; // 广告高度
        }
        
        try {
            // 创建广告加载器（如果还没有）
            if (adNative == null) {
                // Created once and reused by every later request; clearAdCache does not reset it.
                adNative = TTAdSdk.getAdManager().createAdNative(context);
            }
            
            // 创建广告位参数（使用缓存的宽度）
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(cachedAdConfig.getNativeId()) // 从配置获取广告位ID
                    .setExpressViewAcceptedSize(cachedAdWidthDp, cachedAdHeightDp) // 设置广告尺寸
                    .setAdCount(1) // 请求广告数量
                    .build();
            
            // 加载信息流模板广告
            adNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                
                @Override
                public void onError(int code, String message) {
                    Log.d(TAG, "猜你喜欢广告加载失败: " + message);
                    // Clearing the flag lets the next bind of slot 0 try again; the container
                    // hidden is the one from the holder captured when the request started.
                    isAdLoading = false;
                    // 广告加载失败，隐藏广告容器
                    ((Activity) context).runOnUiThread(() -> {
                        holder.adContainer.setVisibility(View.GONE);
                    });
                }
                
                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    if (ads == null || ads.isEmpty()) {
                        isAdLoading = false;
                        // 广告为空，隐藏广告容器
                        ((Activity) context).runOnUiThread(() -> {
                            holder.adContainer.setVisibility(View.GONE);
                        });
                        return;
                    }
                    
                    // Only the first ad is used, matching setAdCount(1). It is cached before
                    // rendering finishes, so from here on any ad cell bind that gets a view from
                    // it reuses it instead of requesting.
                    TTNativeExpressAd ad = ads.get(0);
                    // 缓存广告对象
                    cachedAd = ad;
                    
                    // 设置交互回调
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdClicked(View view, int type) {
                            Log.d(TAG, "猜你喜欢广告被点击");
                        }
                        
                        @Override
                        public void onAdShow(View view, int type) {
                            Log.d(TAG, "猜你喜欢广告展示");
                        }
                        
                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            Log.d(TAG, "猜你喜欢广告渲染失败: " + msg);
                            // Clearing the flag and the failed ad lets a later bind of slot 0
                            // request again.
                            isAdLoading = false;
                            cachedAd = null;
                            // 渲染失败，隐藏广告容器
                            ((Activity) context).runOnUiThread(() -> {
                                holder.adContainer.setVisibility(View.GONE);
                            });
                        }
                        
                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            Log.d(TAG, "猜你喜欢广告渲染成功");
                            // The load is finished here; cachedAd already holds this ad, so later
                            // binds reuse its view.
                            isAdLoading = false;
                            
                            // view为空时从广告对象获取
                            if (view == null) {
                                // A null view from the callback falls back to the ad's own express
                                // view.
                                view = ad.getExpressAdView();
                            }
                            
                            // 添加广告view到容器
                            if (view != null) {
                                final View finalView = view;
                                ((Activity) context).runOnUiThread(() -> {
                                    // The view goes into the holder captured at request time. It
                                    // is first detached from any parent because a view can belong
                                    // to only one container.
                                    try {
                                        // 清理之前的广告view
                                        holder.adContainer.removeAllViews();
                                        // 确保view没有父容器
                                        if (finalView.getParent() != null) {
                                            ((ViewGroup) finalView.getParent()).removeView(finalView);
                                        }
                                        // 添加广告view到容器
                                        holder.adContainer.addView(finalView);
                                        holder.adContainer.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        Log.e(TAG, "添加猜你喜欢广告view异常: " + e.getMessage());
                                    }
                                });
                            }
                        }
                    });
                    
                    // 渲染广告
                    ad.render();
                }
            });
            
        } catch (Exception e) {
            // Catches exceptions thrown while creating the loader, building the slot or starting
            // the request; errors reported later arrive through onError.
            Log.e(TAG, "加载猜你喜欢广告异常: " + e.getMessage());
            isAdLoading = false;
            holder.adContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * 更新数据
     */
    public void updateData(List<VideoModel> newVideoList) {
        // Replaces the reference, not the contents; the ad count and ad slot positions are
        // recomputed from the new size on the full refresh.
        this.videoList = newVideoList;
        notifyDataSetChanged();
    }
    
    /**
     * 清除广告缓存
     * 当页面销毁或需要重新加载广告时调用
     */
    public void clearAdCache() {
        // Calls destroy on the cached ad, clears the flag even if a request is still in flight,
        // and drops the config so the next bind of slot 0 reads it again. The loader and the
        // computed size are kept.
        if (cachedAd != null) {
            cachedAd.destroy();
            cachedAd = null;
        }
        isAdLoading = false;
        cachedAdConfig = null;
    }
    
    /**
     * An inner class rather than a static one, so clicks and binds can read the adapter's list,
     * listener, position mapping and Glide manager.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleTextView;
        private TextView scoreTextView;
        private TextView remarksTextView;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_video_image);
            titleTextView = itemView.findViewById(R.id.tv_video_title);
            scoreTextView = itemView.findViewById(R.id.tv_video_score);
            remarksTextView = itemView.findViewById(R.id.tv_video_remarks);
            
            // The index is recomputed at click time from the holder's current adapter position, so
            // it follows list changes made after binding.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    int videoPosition = getVideoPosition(position);
                    if (videoPosition >= 0 && videoPosition < videoList.size()) {
                        VideoModel video = videoList.get(videoPosition);
                        if (listener != null) {
                            listener.onItemClick(video.getVodId());
                        }
                    }
                }
            });
        }
        
        /**
         * Each optional field is either set or hidden on every bind, because a recycled holder
         * would otherwise keep a previous video's score, remarks or cover.
         */
        public void bind(VideoModel video) {
            titleTextView.setText(video.getVodName());
            
            // 设置评分（如果为空则隐藏）
            if (video.getVodScore() != null && !video.getVodScore().isEmpty()) {
                scoreTextView.setText(video.getVodScore() + "分");
                scoreTextView.setVisibility(View.VISIBLE);
            } else {
                scoreTextView.setVisibility(View.GONE);
            }
            
            // 设置备注（如果为空则隐藏）
            if (video.getVodRemarks() != null && !video.getVodRemarks().isEmpty()) {
                remarksTextView.setText(video.getVodRemarks());
                remarksTextView.setVisibility(View.VISIBLE);
            } else {
                remarksTextView.setVisibility(View.GONE);
            }
            
            // 加载图片
            if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                // Uses the manager captured on attach, which is null if Glide.with threw there.
                GlideUtils.loadVideoCover(glideRequestManager, imageView, video.getVodPic());
            } else {
                // 图片URL为空时显示默认占位图
                imageView.setImageResource(R.drawable.ic_video_placeholder);
            }
        }
    }
    
    /**
     * Static because it only holds the container that loadNativeAd fills or hides.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;
        
        AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ad_container);
        }
    }
}
