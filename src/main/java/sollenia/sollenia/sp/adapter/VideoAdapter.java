/*
 * Feeds a RecyclerView of video cells, with an optional filter row at position 0, native express
 * ad slots placed by arithmetic on firstAdPosition and subsequentAdInterval, and an optional
 * loading footer at the end. The same arithmetic drives getItemCount, getItemViewType,
 * getVideoPosition, getAdIndex and the grid span lookup, so a change to the counting rules has to
 * be made in all of them together. The cache holds at most one ad, under key 0, and its single
 * express view is moved into whichever ad holder is bound, or is found first among the visible
 * children. Loads are gated by shared flags for scrolling, a cooldown after data refreshes and an
 * in-flight marker. Delayed work goes through one main-thread Handler, so it can be cancelled in
 * one call. The filter row turns the comma-separated lists of the current TypeExtend into three
 * horizontal FilterAdapters and reports each choice through OnFilterChangeListener.
 */
package sollenia.sollenia.sp.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.ad.AdManager;
import sollenia.sollenia.sp.model.AdConfigResponse;
import sollenia.sollenia.sp.model.TypeExtend;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.utils.GlideUtils;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType. onCreateViewHolder and the span lookup branch
     * on them, so a new type needs a layout and a span rule in both places.
     */
    private static final int TYPE_FILTER = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_AD = 2;
    private static final int TYPE_LOADING = 3;
    
    private Context context;
    /**
     * The constructor stores the caller's list reference as is. A caller that changes the list
     * must notify the adapter so that getItemCount and the position arithmetic see the new size.
     */
    private List<VideoModel> videoList;
    private OnItemClickListener listener;
    private OnFilterChangeListener filterChangeListener;
    /**
     * When non-null, adapter position 0 is the filter row, and every other position is shifted
     * down by one before the ad and video arithmetic is applied.
     */
    private TypeExtend typeExtend;
    // TypeExtend the filter adapters were last built for
    private TypeExtend lastBoundTypeExtend;
    
    /**
     * Bound to the attached RecyclerView in onAttachedToRecyclerView. It stays null before attach,
     * or when Glide.with throws there.
     */
    private RequestManager glideRequestManager;
    
    // Kept across binds so the filter selections survive rebinding
    private FilterAdapter classAdapter;
    private FilterAdapter areaAdapter;
    private FilterAdapter yearAdapter;
    
    /**
     * Indexes into the three filter lists. Index 0 is the leading catch-all entry that
     * setupFilterLayout adds to each list.
     */
    private int selectedClassPosition = 0;
    private int selectedAreaPosition = 0;
    private int selectedYearPosition = 0;
    @SuppressWarnings("unused")
    private int selectedSortButton = -1;
    
    /**
     * When false, getAdCount returns 0, isAdPosition is never true and getVideoPosition maps
     * positions one to one after the filter row.
     */
    private boolean showAd = true;
    /**
     * When true, getItemCount counts one extra footer item as the last position.
     */
    private boolean isLoadingMore = false;
    /**
     * True while the RecyclerView scroll state is anything but idle. Every ad attach and load path
     * checks it at the moment it runs, not at the moment it was scheduled.
     */
    private boolean isScrolling = false;
    // Set for a while after a data refresh; no ads are loaded meanwhile
    private boolean isInCooldown = false;
    
    /**
     * Index of the first ad slot, counted after the filter row. With the defaults, later slots
     * follow after each further 15 videos.
     */
    private int firstAdPosition = 8;
    private int subsequentAdInterval = 15;
    
    /**
     * Created lazily from the application context on the first request. clearAdCache resets it to
     * null.
     */
    private TTAdNative adNative;
    // All ad slots share the single ad cached under index 0
    private Map<Integer, TTNativeExpressAd> adCache = new HashMap<>();
    /**
     * Only key 0 is ever added, so this works as an in-flight flag. It stays set from the request
     * until rendering ends or the request fails, and it stops the preload and holder paths from
     * requesting twice.
     */
    private Set<Integer> loadingAdIndexes = new HashSet<>();
    /**
     * Every delayed ad and cooldown task is posted here on the main thread, which lets
     * cancelPendingAdLoads drop them all at once.
     */
    private Handler adLoadHandler = new Handler(Looper.getMainLooper());
    
    /**
     * Read once from AdManager and then reused. clearAdCache sets it back to null so the next load
     * reads it again.
     */
    private AdConfigResponse.AdConfigData cachedAdConfig;
    
    /**
     * Zero means the width has not been computed yet; each load path computes it from the screen
     * width on first use. The height passed to the SDK is fixed at 150 dp.
     */
    private float cachedAdWidthDp = 0;
    private float cachedAdHeightDp = 150;
    
    private Map<AdViewHolder, Runnable> pendingHolderLoads = new HashMap<>();
    
    // Ad index each holder is currently bound to, to detect reuse before async callbacks land
    private Map<AdViewHolder, Integer> holderAdIndexMap = new HashMap<>();
    
    private static final int MAX_CONCURRENT_AD_LOADS = 1;
    
    /**
     * Wait after each load outcome before scheduleNextAdLoad serves the visible ad slots again.
     */
    private static final long AD_LOAD_STAGGER_MS = 600;
    
    /**
     * One listener serves every video row. The VideoModel is read from the view tag set in
     * onBindViewHolder, and any other tag, including the null left after recycling, is ignored.
     */
    private final View.OnClickListener videoClickListener = v -> {
        if (listener != null) {
            Object tag = v.getTag();
            if (tag instanceof VideoModel) {
                listener.onItemClick((VideoModel) tag);
            }
        }
    };
    
    public interface OnItemClickListener {
        void onItemClick(VideoModel video);
    }
    
    public interface OnFilterChangeListener {
        void onFilterChange(String classType, String area, String year, String sort);
    }
    
    /**
     * The ad paths need an Activity: preloadAdIfIdle and loadNativeAd decline to request when this
     * context is not one.
     */
    public VideoAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }
    
    
    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }
    
    /**
     * Overrides the flag that the scroll listener also maintains. Tasks that are already posted
     * read the value only when they run.
     */
    public void setScrolling(boolean scrolling) {
        this.isScrolling = scrolling;
    }
    
    
    /**
     * Cancels pending ad loads after a data refresh and starts a cooldown before ads load again.
     */
    public void notifyDataRefreshed(RecyclerView recyclerView) {
        // Cancel first, then post: cancelPendingAdLoads removes every message on the handler, so
        // calling it afterwards would also drop the task that ends this cooldown.
        cancelPendingAdLoads();
        
        // While the flag is set, ad binds hide their containers and every load path returns early.
        // After 1500 ms it clears, and the visible ad holders are served if the list is idle by
        // then.
        isInCooldown = true;
        adLoadHandler.postDelayed(() -> {
            isInCooldown = false;
            if (recyclerView != null && !isScrolling) {
                loadAdsForVisiblePositions(recyclerView);
            }
        }, 1500);
    }
    
    /**
     * Loads ads for the visible positions and preloads nearby images.
     */
    public void loadVisibleAds(RecyclerView recyclerView) {
        // Order: attach or request the ad for the visible slots, then warm covers a few rows past
        // the screen, then fetch an ad in the background if none is cached or in flight.
        loadAdsForVisiblePositions(recyclerView);
        preloadNearbyImages(recyclerView);
        preloadAdIfIdle();
    }
    
    /**
     * Preloads a single ad into the cache while the list is idle.
     */
    public void preloadAdIfIdle() {
        // Key 0 is the only key any path caches or loads, so a cached or in-flight ad leaves
        // nothing to preload.
        if (adCache.containsKey(0) || loadingAdIndexes.contains(0)) {
            return;
        }
        
        if (!showAd || isInCooldown || isScrolling) {
            return;
        }
        
        // With fewer videos than firstAdPosition, getAdCount returns 0 and no ad slot exists, so a
        // preloaded ad would have nowhere to show.
        if (videoList == null || videoList.size() < firstAdPosition) {
            return;
        }
        
        if (cachedAdConfig == null) {
            cachedAdConfig = AdManager.getAdConfig();
        }
        // Preloading stops quietly when there is no native id or the SDK reports it is not ready.
        // The config is left cached either way.
        if (cachedAdConfig == null || cachedAdConfig.getNativeId() == null || cachedAdConfig.getNativeId().isEmpty() ||
            !TTAdSdk.isSdkReady()) {
            return;
        }
        
        // Width example: a 1080 px screen at density 3.0 is 360 dp, so cachedAdWidthDp is 360 / 3
        // - 14 = 106 dp.
        if (context instanceof Activity) {
            if (cachedAdWidthDp == 0) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
                cachedAdWidthDp = (screenWidth / 3) - 14;
            }
            
            final long PRELOAD_DELAY = 200;
            // Every condition is checked again after 200 ms, because scrolling, a refresh or a
            // holder-driven load may have started in the meantime.
            adLoadHandler.postDelayed(() -> {
                if (!isScrolling && !isInCooldown && !adCache.containsKey(0) && !loadingAdIndexes.contains(0)) {
                    doPreloadAd();
                }
            }, PRELOAD_DELAY);
        }
    }
    
    /**
     * Requests one express ad into key 0 without a holder to show it in. A later bind, or
     * loadAdsForVisiblePositions, moves its view into an ad container.
     */
    private void doPreloadAd() {
        if (context == null || context.getApplicationContext() == null) return;
        
        if (adNative == null) {
            adNative = TTAdSdk.getAdManager().createAdNative(context.getApplicationContext());
        }
        
        AdSlot preloadAdSlot = new AdSlot.Builder()
                .setCodeId(cachedAdConfig.getNativeId())
                .setExpressViewAcceptedSize(cachedAdWidthDp, cachedAdHeightDp)
                .setAdCount(1)
                .build();
        
        // Marked in flight before the SDK call, so the bind and visible-position paths do not
        // start a second request while this one runs.
        loadingAdIndexes.add(0);
        
        adNative.loadNativeExpressAd(preloadAdSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failure only clears the flag. Nothing is cached, and no retry is scheduled
                // from this path.
                loadingAdIndexes.remove(0);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads != null && !ads.isEmpty()) {
                    TTNativeExpressAd ad = ads.get(0);
                    // Cached as soon as it arrives, before rendering. The in-flight flag stays set
                    // until one of the render callbacks clears it.
                    adCache.put(0, ad);
                    
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdShow(View view, int type) {
                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            loadingAdIndexes.remove(0);
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            loadingAdIndexes.remove(0);
                        }
                    });

                    // Rendering is asynchronous. Its success or failure callback is what finally
                    // releases key 0.
                    ad.render();
                } else {
                    loadingAdIndexes.remove(0);
                }
            }
        });
    }
    
    /**
     * Preloads the covers of the items up to three positions beyond the visible range.
     */
    private void preloadNearbyImages(RecyclerView recyclerView) {
        // Nothing to preload without videos, and getVideoPosition results would have no entry to
        // index.
        if (videoList == null || videoList.isEmpty()) {
            return;
        }
        
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) return;
        
        int firstVisible = 0;
        // Any other layout manager leaves both bounds at 0, so only the first few positions are
        // considered.
        int lastVisible = 0;
        
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            firstVisible = llm.findFirstVisibleItemPosition();
            lastVisible = llm.findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) layoutManager;
            firstVisible = glm.findFirstVisibleItemPosition();
            lastVisible = glm.findLastVisibleItemPosition();
        } else {
            firstVisible = 0;
            lastVisible = 0;
        }
        
        // Example: with visible positions 10 to 21 the range becomes 7 to 24, clamped to 0 and to
        // the last adapter position.
        int preloadStart = Math.max(0, firstVisible - 3);
        int preloadEnd = Math.min(getItemCount() - 1, lastVisible + 3);
        
        List<String> picUrls = new ArrayList<>();
        
        for (int position = preloadStart; position <= preloadEnd; position++) {
            // Filter, ad and footer positions have no cover and are skipped.
            if (getItemViewType(position) != TYPE_VIDEO) {
                continue;
            }
            
            int videoPosition = getVideoPosition(position);
            if (videoPosition >= 0 && videoPosition < videoList.size()) {
                VideoModel video = videoList.get(videoPosition);
                if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                    // Only positions outside the visible range; visible ones are loaded on bind
                    if (position < firstVisible || position > lastVisible) {
                        picUrls.add(video.getVodPic());
                    }
                }
            }
        }
        
        if (!picUrls.isEmpty()) {
            // Collected URLs go to GlideUtils in one batch at normal priority.
            GlideUtils.preloadAllAtOnce(context, picUrls, Priority.NORMAL);
        }
    }
    
    
    /**
     * Changes getItemCount and every position mapping without notifying, so the caller has to
     * refresh the list afterwards.
     */
    public void setAdPosition(int firstPosition, int interval) {
        this.firstAdPosition = firstPosition;
        this.subsequentAdInterval = interval;
    }
    
    
    /**
     * Adds or removes the footer from getItemCount without notifying; the caller notifies the
     * matching insert or removal.
     */
    public void setLoadingMore(boolean loading) {
        this.isLoadingMore = loading;
    }
    
    public boolean isLoadingMore() {
        return isLoadingMore;
    }
    
    public void setTypeExtend(TypeExtend typeExtend) {
        // A new TypeExtend forces the filter adapters to be rebuilt on the next bind
        if (this.typeExtend != typeExtend) {
            // Compared by reference, so a new but equal TypeExtend also forces a rebuild on the
            // next filter bind.
            lastBoundTypeExtend = null;
        }
        this.typeExtend = typeExtend;
    }
    
    public TypeExtend getTypeExtend() {
        return typeExtend;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    public void setOnFilterChangeListener(OnFilterChangeListener listener) {
        this.filterChangeListener = listener;
    }
    
    
    /**
     * Stores the indexes so the next filter bind applies them, and pushes them into any adapters
     * that are already built.
     */
    public void setSelectedPositions(int classPos, int areaPos, int yearPos) {
        this.selectedClassPosition = classPos;
        this.selectedAreaPosition = areaPos;
        this.selectedYearPosition = yearPos;
        if (classAdapter != null) {
            classAdapter.setSelectedPosition(classPos);
        }
        if (areaAdapter != null) {
            areaAdapter.setSelectedPosition(areaPos);
        }
        if (yearAdapter != null) {
            yearAdapter.setSelectedPosition(yearPos);
        }
    }
    
    public void restoreFilterSelections() {
    }
    
    public int getSelectedClassPosition() {
        return selectedClassPosition;
    }
    
    public int getSelectedAreaPosition() {
        return selectedAreaPosition;
    }
    
    public int getSelectedYearPosition() {
        return selectedYearPosition;
    }
    
    /**
     * Example with the defaults 8 and 15: 40 videos give 1 + (40 - 8) / 15 = 3 ad slots, exactly 8
     * videos give 1, and 7 give none.
     */
    private int getAdCount() {
        if (!showAd || videoList == null || videoList.isEmpty()) {
            return 0;
        }
        
        int videoCount = videoList.size();
        if (videoCount < firstAdPosition) {
            return 0;
        }
        
        int adCount = 1;
        if (videoCount > firstAdPosition) {
            int remainingVideos = videoCount - firstAdPosition;
            adCount += remainingVideos / subsequentAdInterval;
        }
        
        return adCount;
    }
    
    private boolean isAdPosition(int position) {
        if (!showAd) return false;
        
        // Skip the filter row
        int videoPosition = position;
        // Position 0 becomes -1, which is below any non-negative firstAdPosition, so the filter
        // row is never taken for an ad.
        if (typeExtend != null) {
            videoPosition = position - 1;
        }
        
        if (videoPosition < firstAdPosition) {
            return false;
        }
        
        if (videoPosition == firstAdPosition) {
            return true;
        }
        
        // One cycle is the interval of videos plus the ad itself
        int adCycleLength = subsequentAdInterval + 1;
        // Example without a filter row and with the defaults: positions 8, 24 and 40 are ads (8
        // plus multiples of 16). With a filter row each shifts up by one, to 9, 25 and 41.
        int offset = videoPosition - firstAdPosition;
        return offset % adCycleLength == 0;
    }
    
    /**
     * Returns -1 for the filter row. Example with a filter row and the defaults: adapter position
     * 30 becomes 29, the ads before it are 1 + (29 - 8) / 16 = 2, so the row shows video 27.
     */
    private int getVideoPosition(int adapterPosition) {
        if (typeExtend != null) {
            adapterPosition--;
        }
        
        if (adapterPosition < 0) {
            return -1;
        }
        
        if (!showAd) {
            return adapterPosition;
        }
        
        // Subtract the ads placed before this position
        int adCount = 0;
        if (adapterPosition >= firstAdPosition) {
            int adCycleLength = subsequentAdInterval + 1;
            adCount = 1 + (adapterPosition - firstAdPosition) / adCycleLength;
        }
        
        return adapterPosition - adCount;
    }
    
    /**
     * Ordinal of the ad slot at a position, or -1 before the first slot. With the defaults and no
     * filter row, position 8 gives 0 and position 24 gives 1. Only ordinal 0 can start a request.
     */
    private int getAdIndex(int adapterPosition) {
        if (typeExtend != null) {
            adapterPosition--;
        }
        
        if (adapterPosition < firstAdPosition) {
            return -1;
        }
        
        int adCycleLength = subsequentAdInterval + 1;
        return (adapterPosition - firstAdPosition) / adCycleLength;
    }
    
    /**
     * The footer check comes first, so it wins at the last position while loading more. After that
     * come the filter row, then ad slots, and every other position is a video.
     */
    @Override
    public int getItemViewType(int position) {
        if (isLoadingMore && position == getItemCount() - 1) {
            return TYPE_LOADING;
        }
        
        if (position == 0 && typeExtend != null) {
            return TYPE_FILTER;
        }
        
        if (isAdPosition(position)) {
            return TYPE_AD;
        }
        
        return TYPE_VIDEO;
    }
    
    /**
     * Example: 40 videos with a filter row and the footer, using the defaults, give 40 + 3 + 1 + 1
     * = 45 items.
     */
    @Override
    public int getItemCount() {
        int videoCount = videoList != null ? videoList.size() : 0;
        int adCount = getAdCount();
        int filterCount = typeExtend != null ? 1 : 0;
        int loadingCount = isLoadingMore ? 1 : 0;
        return videoCount + adCount + filterCount + loadingCount;
    }
    
    /**
     * Any type other than filter, ad or footer falls through to a video grid cell.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        
        if (viewType == TYPE_FILTER) {
            View view = inflater.inflate(R.layout.item_shaixuan, parent, false);
            return new FilterViewHolder(view);
        } else if (viewType == TYPE_AD) {
            View view = inflater.inflate(R.layout.item_native_ad, parent, false);
            return new AdViewHolder(view);
        } else if (viewType == TYPE_LOADING) {
            View view = inflater.inflate(R.layout.item_loading_footer, parent, false);
            return new LoadingViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_video_grid, parent, false);
            return new VideoViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer has no data to bind.
        if (holder.getItemViewType() == TYPE_LOADING) {
            return;
        }
        
        if (holder.getItemViewType() == TYPE_FILTER) {
            FilterViewHolder filterHolder = (FilterViewHolder) holder;
            setupFilterLayout(filterHolder.itemView);
        } else if (holder.getItemViewType() == TYPE_AD) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            
            // No ads are attached or loaded while scrolling or cooling down
            if (isScrolling || isInCooldown) {
                // A holder bound now stays hidden until a later bind or load shows the ad.
                adHolder.adContainer.setVisibility(View.GONE);
            } else {
                // Every slot reads the same cached ad. Whichever holder binds last takes the one
                // view, so earlier ad holders are left empty.
                int adIndex = getAdIndex(position);
                TTNativeExpressAd cachedAd = adCache.get(0);
                if (cachedAd != null) {
                    View cachedAdView = cachedAd.getExpressAdView();
                    if (cachedAdView != null) {
                        // A View can have only one parent, and ViewGroup.addView throws if the
                        // child already has one. So the view is detached from its old container
                        // first, unless it already sits in this one.
                        if (cachedAdView.getParent() != adHolder.adContainer) {
                            if (cachedAdView.getParent() != null) {
                                ((ViewGroup) cachedAdView.getParent()).removeView(cachedAdView);
                            }
                            adHolder.adContainer.removeAllViews();
                            adHolder.adContainer.addView(cachedAdView);
                        }
                        adHolder.adContainer.setVisibility(View.VISIBLE);
                    } else {
                        // A cached ad without a view falls back to loadNativeAd, which hides the
                        // slot for any index other than 0.
                        loadNativeAd(adHolder, adIndex);
                    }
                } else if (adIndex == 0 && !loadingAdIndexes.contains(0)) {
                    // Only the first slot starts a fetch here. Later slots stay hidden until an ad
                    // is cached, and the first slot stays hidden while a request is already in
                    // flight.
                    loadNativeAd(adHolder, adIndex);
                } else {
                    adHolder.adContainer.setVisibility(View.GONE);
                }
            }
        } else {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            int videoPosition = getVideoPosition(position);
            
            if (videoPosition >= 0 && videoPosition < videoList.size()) {
                VideoModel video = videoList.get(videoPosition);
                
                videoHolder.titleText.setText(video.getVodName());
                // The score follows a fixed label, with "0.0" shown when the model has none. The
                // remarks fall back to an empty string.
                videoHolder.scoreText.setText("\u8bc4\u5206: " + (video.getVodScore() != null ? video.getVodScore() : "0.0"));
                videoHolder.remarksText.setText(video.getVodRemarks() != null ? video.getVodRemarks() : "");
                
                if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                    // Goes through the Glide manager bound to the RecyclerView in
                    // onAttachedToRecyclerView.
                    GlideUtils.loadVideoCover(glideRequestManager, videoHolder.posterImage, video.getVodPic());
                } else {
                    videoHolder.posterImage.setImageResource(R.drawable.ic_video_placeholder);
                }
                
                // The item is stored in the tag so one shared click listener serves all rows
                videoHolder.itemView.setTag(video);
                // Set on every bind because the holder is reused. The out-of-range branch below
                // clears both the tag and the listener, so a stale row cannot open another video.
                videoHolder.itemView.setOnClickListener(videoClickListener);
            } else {
                videoHolder.posterImage.setImageResource(R.drawable.ic_video_placeholder);
                videoHolder.itemView.setTag(null);
                videoHolder.itemView.setOnClickListener(null);
            }
        }
    }
    
    /**
     * For ad holders, removing the index entry makes SDK callbacks still in flight skip this
     * holder, and clearing the container frees the shared ad view to be attached elsewhere.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            cancelPendingLoadForHolder(adHolder);
            holderAdIndexMap.remove(adHolder);
            adHolder.adContainer.removeAllViews();
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.itemView.setTag(null);
        }
        super.onViewRecycled(holder);
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that scheduleNextAdLoad can reach the list from SDK callbacks, which receive no
        // RecyclerView.
        this.attachedRecyclerView = recyclerView;
        
        // Any exception from Glide.with leaves the manager null instead of failing the attach.
        try {
            this.glideRequestManager = Glide.with(recyclerView);
        } catch (Exception e) {
            this.glideRequestManager = null;
        }
        
        // Keeps up to 20 detached rows, which RecyclerView can put back on screen without a new
        // bind.
        recyclerView.setItemViewCacheSize(20);
        
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                boolean wasScrolling = isScrolling;
                isScrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
                
                // GlideUtils is told the same scrolling state as the ad gates.
                GlideUtils.setScrolling(context, isScrolling);
                
                // Load ads shortly after scrolling stops
                if (wasScrolling && !isScrolling) {
                    // Only the change from moving to idle schedules anything. The task is
                    // abandoned if scrolling restarts or a cooldown begins within the 300 ms.
                    adLoadHandler.postDelayed(() -> {
                        if (!isScrolling && !isInCooldown) {
                            loadAdsForVisiblePositions(rv);
                        }
                    }, 300);
                }
            }
            
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
            }
        });
        
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            
            // Prefetch lets the layout manager bind a few upcoming rows ahead of time while
            // scrolling.
            gridLayoutManager.setItemPrefetchEnabled(true);
            gridLayoutManager.setInitialPrefetchItemCount(3);
            
            GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    // Filter row and loading footer span the full width
                    if (viewType == TYPE_FILTER || viewType == TYPE_LOADING) {
                        // Ad slots and video cells take one span each.
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            };
            // Span indexes computed from getItemViewType are cached by the lookup.
            spanSizeLookup.setSpanIndexCacheEnabled(true);
            gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        }
    }
    
    
    private RecyclerView attachedRecyclerView;
    
    /**
     * Attaches the cached ad to the first visible ad holder, or starts loading it if none is cached.
     */
    private void loadAdsForVisiblePositions(RecyclerView recyclerView) {
        // Does nothing while the list moves, during the cooldown, or when ads are turned off.
        if (isScrolling || isInCooldown || !showAd) {
            return;
        }
        
        TTNativeExpressAd cachedAd = adCache.get(0);
        if (cachedAd != null) {
            View cachedAdView = cachedAd.getExpressAdView();
            if (cachedAdView != null) {
                int childCount = recyclerView.getChildCount();
                // Children are scanned in layout order. The first ad holder found takes the cached
                // view, and any other visible ad holders keep whatever they show.
                for (int i = 0; i < childCount; i++) {
                    View childView = recyclerView.getChildAt(i);
                    RecyclerView.ViewHolder childHolder = recyclerView.getChildViewHolder(childView);
                    if (childHolder instanceof AdViewHolder) {
                        AdViewHolder adHolder = (AdViewHolder) childHolder;
                        if (cachedAdView.getParent() != adHolder.adContainer) {
                            if (cachedAdView.getParent() != null) {
                                ((ViewGroup) cachedAdView.getParent()).removeView(cachedAdView);
                            }
                            adHolder.adContainer.removeAllViews();
                            adHolder.adContainer.addView(cachedAdView);
                        }
                        adHolder.adContainer.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }
        
        // A request is already in flight. Its render success callback calls this method again to
        // attach the result.
        if (loadingAdIndexes.contains(0)) {
            return;
        }
        
        // Waits 300 ms, checks every gate again, then starts a load through the first visible ad
        // holder only, always with index 0.
        adLoadHandler.postDelayed(() -> {
            if (!isScrolling && !isInCooldown) {
                if (loadingAdIndexes.contains(0)) {
                    return;
                }
                
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childView = recyclerView.getChildAt(i);
                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                    if (viewHolder instanceof AdViewHolder) {
                        AdViewHolder adHolder = (AdViewHolder) viewHolder;
                        loadNativeAd(adHolder, 0);
                        break;
                    }
                }
            }
        }, 300);
    }
    
    /**
     * Retry timing example: 600 ms here, then another 300 ms inside loadAdsForVisiblePositions
     * before loadNativeAd, so about 900 ms after an outcome while an ad holder stays visible.
     * Nothing happens when no RecyclerView is attached.
     */
    private void scheduleNextAdLoad() {
        RecyclerView recyclerView = attachedRecyclerView;
        if (recyclerView == null) {
            return;
        }
        adLoadHandler.postDelayed(() -> {
            if (!isScrolling && !isInCooldown) {
                loadAdsForVisiblePositions(recyclerView);
            }
        }, AD_LOAD_STAGGER_MS);
    }
    
    private void cancelPendingLoadForHolder(AdViewHolder holder) {
        // Removes the holder's delayed task from the map and from the handler, if one is recorded.
        Runnable pendingLoad = pendingHolderLoads.remove(holder);
        if (pendingLoad != null) {
            adLoadHandler.removeCallbacks(pendingLoad);
        }
    }
    
    /**
     * Records the holder's slot before anything else, so that async callbacks can tell whether the
     * holder was rebound since. Then it shows the cached view if there is one; otherwise it runs
     * the gates in order and hands off to doLoadNativeAd.
     */
    private void loadNativeAd(AdViewHolder holder, int adIndex) {
        cancelPendingLoadForHolder(holder);
        
        holderAdIndexMap.put(holder, adIndex);
        
        TTNativeExpressAd cachedAd = adCache.get(0);
        if (cachedAd != null) {
            View cachedAdView = cachedAd.getExpressAdView();
            if (cachedAdView != null) {
                if (cachedAdView.getParent() != holder.adContainer) {
                    if (cachedAdView.getParent() != null) {
                        ((ViewGroup) cachedAdView.getParent()).removeView(cachedAdView);
                    }
                    holder.adContainer.removeAllViews();
                    holder.adContainer.addView(cachedAdView);
                }
                holder.adContainer.setVisibility(View.VISIBLE);
                return;
            }
        }
        
        // Only the first ad is ever loaded
        if (adIndex != 0) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // Hidden rather than left showing stale content. A later bind or
        // loadAdsForVisiblePositions brings the ad back once the gate lifts.
        if (isInCooldown || isScrolling) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // Visibility is left as it is; the in-flight request's render callback attaches the ad to
        // a visible holder.
        if (loadingAdIndexes.contains(0)) {
            return;
        }
        
        if (cachedAdConfig == null) {
            cachedAdConfig = AdManager.getAdConfig();
        }
        // Without a native id there is nothing to request, so the slot is hidden.
        if (cachedAdConfig == null || 
            cachedAdConfig.getNativeId() == null || cachedAdConfig.getNativeId().isEmpty()) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        if (!TTAdSdk.isSdkReady()) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        
        // The callbacks need an Activity for isFinishing checks and runOnUiThread.
        if (!(context instanceof Activity)) {
            holder.adContainer.setVisibility(View.GONE);
            return;
        }
        Activity activity = (Activity) context;
        // A finishing or destroyed Activity gets no request and no visibility change.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        
        // Computed the same way as in preloadAdIfIdle: the screen width in dp divided by 3, minus
        // 14.
        if (cachedAdWidthDp == 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
            cachedAdWidthDp = (screenWidth / 3) - 14;
        }
        
        doLoadNativeAd(holder, adIndex, cachedAdConfig);
    }
    
    /**
     * Requests one ad, caches it under adIndex, renders it and moves the rendered view into the
     * holder on the UI thread. Each outcome clears the in-flight key and calls scheduleNextAdLoad,
     * so the visible slots are served again after AD_LOAD_STAGGER_MS.
     */
    private void doLoadNativeAd(AdViewHolder holder, int adIndex, 
                               AdConfigResponse.AdConfigData config) {
        pendingHolderLoads.remove(holder);
        Integer expectedAdIndex = holderAdIndexMap.get(holder);
        // The holder has been rebound to another slot, or recycled and removed from the map, since
        // the load was requested.
        if (expectedAdIndex == null || expectedAdIndex != adIndex) {
            return;
        }
        
        // A second request for the same key is refused whether the first is still in flight or
        // already cached.
        if (loadingAdIndexes.contains(adIndex) || adCache.containsKey(adIndex)) {
            return;
        }
        
        if (!(context instanceof Activity)) {
            return;
        }
        
        final Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        
        // Marked before the SDK call, so paths that run in the meantime see the request as in
        // flight.
        loadingAdIndexes.add(adIndex);
        
        if (cachedAdWidthDp == 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
            cachedAdWidthDp = (screenWidth / 3) - 14;
        }
        
        try {
            if (adNative == null) {
                if (context != null && context.getApplicationContext() != null) {
                    adNative = TTAdSdk.getAdManager()
                            .createAdNative(context.getApplicationContext());
                }
            }
            
            // The request cannot start without an SDK handle, so the flag is undone and the slot
            // hidden.
            if (adNative == null) {
                loadingAdIndexes.remove(adIndex);
                holder.adContainer.setVisibility(View.GONE);
                return;
            }
            
            adNative.loadNativeExpressAd(
                new AdSlot.Builder()
                    .setCodeId(config.getNativeId())
                    .setExpressViewAcceptedSize(cachedAdWidthDp, cachedAdHeightDp)
                    .setAdCount(1)
                    .build(),
                new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // The flag is cleared before the retry is scheduled, so the retry is not blocked
                // by this failed request.
                loadingAdIndexes.remove(adIndex);
                
                scheduleNextAdLoad();
                
                // The hide is posted to the UI thread and applies only if the holder is still
                // bound to this slot.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        // Skip if the holder has been rebound in the meantime
                        Integer currentAdIndex = holderAdIndexMap.get(holder);
                        if (currentAdIndex != null && currentAdIndex == adIndex) {
                            holder.adContainer.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads != null && !ads.isEmpty()) {
                    TTNativeExpressAd ad = ads.get(0);
                    // Cached before rendering, so any bind can attach the view even before this
                    // holder shows it.
                    adCache.put(adIndex, ad);
                    
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                        @Override
                        public void onAdShow(View view, int type) {
                        }

                        @Override
                        public void onAdClicked(View view, int type) {
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            loadingAdIndexes.remove(adIndex);
                            
                            scheduleNextAdLoad();
                            
                            if (activity.isFinishing()) {
                                return;
                            }
                            
                            // Prefers the view passed to the callback and falls back to the ad's
                            // own express view.
                            View adView = view != null ? view : ad.getExpressAdView();
                            if (adView == null) {
                                return;
                            }
                            
                            // The holder is checked again on the UI thread, because it may have
                            // been recycled or rebound between rendering and this task.
                            activity.runOnUiThread(() -> {
                                try {
                                    Integer currentAdIndex = holderAdIndexMap.get(holder);
                                    if (currentAdIndex != null && currentAdIndex == adIndex) {
                                        holder.adContainer.removeAllViews();
                                        if (adView.getParent() != null) {
                                            ((ViewGroup) adView.getParent()).removeView(adView);
                                        }
                                        holder.adContainer.addView(adView);
                                        holder.adContainer.setVisibility(View.VISIBLE);
                                        
                                        if (attachedRecyclerView != null) {
                                            // Offers the ad to the first visible ad holder as
                                            // well, which may move the view out of this holder.
                                            loadAdsForVisiblePositions(attachedRecyclerView);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            });
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            loadingAdIndexes.remove(adIndex);
                            
                            scheduleNextAdLoad();
                            
                            if (!activity.isFinishing()) {
                                activity.runOnUiThread(() -> {
                                    Integer currentAdIndex = holderAdIndexMap.get(holder);
                                    if (currentAdIndex != null && currentAdIndex == adIndex) {
                                        holder.adContainer.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                    // Render success or failure decides whether the holder shows the view or hides
                    // the slot.
                    ad.render();
                } else {
                    // An empty or null result is handled like an error: the flag is cleared, a
                    // retry is scheduled and the slot is hidden if still bound.
                    loadingAdIndexes.remove(adIndex);
                    scheduleNextAdLoad();
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(() -> {
                            Integer currentAdIndex = holderAdIndexMap.get(holder);
                            if (currentAdIndex != null && currentAdIndex == adIndex) {
                                holder.adContainer.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });
        } catch (Exception e) {
            // An exception while setting up or sending the request is treated as a failure. Here
            // the visibility change runs on the calling thread directly.
            loadingAdIndexes.remove(adIndex);
            scheduleNextAdLoad();
            Integer currentAdIndex = holderAdIndexMap.get(holder);
            if (currentAdIndex != null && currentAdIndex == adIndex) {
                holder.adContainer.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isValidImageUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        
        String lowerUrl = url.toLowerCase();
        return lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") || 
               lowerUrl.endsWith(".png") || lowerUrl.endsWith(".gif") ||
               lowerUrl.endsWith(".webp") || lowerUrl.endsWith(".bmp");
    }
    
    /**
     * Two paths. With the same TypeExtend as last time, the stored adapters are reused and the
     * selections restored. Otherwise three lists are built from the TypeExtend strings and new
     * adapters replace the old ones.
     */
    private void setupFilterLayout(View filterView) {
        if (typeExtend == null) return;
        
        RecyclerView recyclerViewClass = filterView.findViewById(R.id.recycler_view_class);
        RecyclerView recyclerViewArea = filterView.findViewById(R.id.recycler_view_area);
        RecyclerView recyclerViewYear = filterView.findViewById(R.id.recycler_view_year);
        
        // Same TypeExtend as last time: reuse the existing adapters and only restore the selections
        if (typeExtend == lastBoundTypeExtend && classAdapter != null) {
            // A recycled filter row may hold other adapters or none. The stored ones are set back,
            // with layout managers created only where they are missing.
            if (recyclerViewClass.getAdapter() != classAdapter) {
                if (recyclerViewClass.getLayoutManager() == null) {
                    recyclerViewClass.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                }
                if (recyclerViewArea.getLayoutManager() == null) {
                    recyclerViewArea.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                }
                if (recyclerViewYear.getLayoutManager() == null) {
                    recyclerViewYear.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                }
                recyclerViewClass.setAdapter(classAdapter);
                recyclerViewArea.setAdapter(areaAdapter);
                recyclerViewYear.setAdapter(yearAdapter);
            }
            // The stored indexes are pushed on every bind, so a selection made before rebinding
            // shows again.
            classAdapter.setSelectedPosition(selectedClassPosition);
            areaAdapter.setSelectedPosition(selectedAreaPosition);
            yearAdapter.setSelectedPosition(selectedYearPosition);
            return;
        }
        
        // Recorded before building, so the next bind of the same TypeExtend takes the reuse path.
        lastBoundTypeExtend = typeExtend;
        
        // Each list starts with the fixed catch-all entry at index 0, followed by the trimmed
        // comma-separated values. "a, b" gives two entries; doubled commas give empty entries, and
        // String.split drops trailing empty pieces.
        List<String> classTypes = new ArrayList<>();
        classTypes.add("\u5168\u90e8");
        if (typeExtend.getClassType() != null && !typeExtend.getClassType().isEmpty()) {
            String[] types = typeExtend.getClassType().split(",");
            for (String type : types) {
                classTypes.add(type.trim());
            }
        }
        
        List<String> areas = new ArrayList<>();
        areas.add("\u5168\u90e8");
        if (typeExtend.getArea() != null && !typeExtend.getArea().isEmpty()) {
            String[] areaArray = typeExtend.getArea().split(",");
            for (String area : areaArray) {
                areas.add(area.trim());
            }
        }
        
        List<String> years = new ArrayList<>();
        years.add("\u5168\u90e8");
        if (typeExtend.getYear() != null && !typeExtend.getYear().isEmpty()) {
            String[] yearArray = typeExtend.getYear().split(",");
            for (String year : yearArray) {
                years.add(year.trim());
            }
        }
        
        // The leading "all" entry maps to an empty filter value
        classAdapter = new FilterAdapter(context, classTypes, FilterAdapter.FILTER_TYPE_CLASS, (value, filterType, position) -> {
            // Each callback stores the tapped index and reports only its own dimension; the other
            // arguments, sort included, are passed as null.
            selectedClassPosition = position;
            String filterValue = "\u5168\u90e8".equals(value) ? "" : value;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(filterValue, null, null, null);
            }
        });
        
        areaAdapter = new FilterAdapter(context, areas, FilterAdapter.FILTER_TYPE_AREA, (value, filterType, position) -> {
            selectedAreaPosition = position;
            String filterValue = "\u5168\u90e8".equals(value) ? "" : value;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(null, filterValue, null, null);
            }
        });
        
        yearAdapter = new FilterAdapter(context, years, FilterAdapter.FILTER_TYPE_YEAR, (value, filterType, position) -> {
            selectedYearPosition = position;
            String filterValue = "\u5168\u90e8".equals(value) ? "" : value;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(null, null, filterValue, null);
            }
        });
        
        // Fresh horizontal layout managers replace any that a recycled row held.
        recyclerViewClass.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewArea.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewYear.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        
        recyclerViewClass.setAdapter(classAdapter);
        recyclerViewArea.setAdapter(areaAdapter);
        recyclerViewYear.setAdapter(yearAdapter);
        
        // The indexes carried over from before the rebuild are applied, so a new TypeExtend keeps
        // the old indexes unless setSelectedPositions or resetFilterSelections changed them.
        if (classAdapter != null) {
            classAdapter.setSelectedPosition(selectedClassPosition);
        }
        if (areaAdapter != null) {
            areaAdapter.setSelectedPosition(selectedAreaPosition);
        }
        if (yearAdapter != null) {
            yearAdapter.setSelectedPosition(selectedYearPosition);
        }
    }
    
    
    /**
     * Resets all filter selections to the first entry.
     */
    public void resetFilterSelections() {
        // Only the stored indexes and the adapters are reset; the filter listener is not called.
        selectedClassPosition = 0;
        selectedAreaPosition = 0;
        selectedYearPosition = 0;
        
        if (classAdapter != null) {
            classAdapter.setSelectedPosition(0);
        }
        if (areaAdapter != null) {
            areaAdapter.setSelectedPosition(0);
        }
        if (yearAdapter != null) {
            yearAdapter.setSelectedPosition(0);
        }
    }
    
    /**
     * Cancels all delayed ad load tasks.
     */
    public void cancelPendingAdLoads() {
        // Per-holder tasks are removed and forgotten first, then every other message still posted
        // on the shared handler is dropped.
        for (Runnable pendingLoad : pendingHolderLoads.values()) {
            adLoadHandler.removeCallbacks(pendingLoad);
        }
        pendingHolderLoads.clear();
        adLoadHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Destroys the cached ads and resets the ad loading state.
     */
    public void clearAdCache() {
        // Clearing the holder map makes callbacks of requests still in flight skip their holders.
        // The ads are destroyed through the SDK, and the SDK handle and config are reset so the
        // next load creates them again.
        cancelPendingAdLoads();
        holderAdIndexMap.clear();
        
        for (TTNativeExpressAd ad : adCache.values()) {
            if (ad != null) {
                ad.destroy();
            }
        }
        adCache.clear();
        loadingAdIndexes.clear();
        adNative = null;
        cachedAdConfig = null;
    }
    
    static class FilterViewHolder extends RecyclerView.ViewHolder {
        FilterViewHolder(View itemView) {
            super(itemView);
        }
    }
    
    /**
     * Looks up its views once at creation, so binding only sets text, image and tag.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView scoreText;
        TextView remarksText;
        TextView titleText;
        
        VideoViewHolder(View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.iv_video_poster);
            scoreText = itemView.findViewById(R.id.tv_video_score);
            remarksText = itemView.findViewById(R.id.tv_video_remarks);
            titleText = itemView.findViewById(R.id.tv_video_title);
        }
    }
    
    /**
     * The container receives the shared ad view, which is moved between holders rather than
     * created for each one.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;
        
        AdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.ad_container);
        }
    }
    
    /**
     * Has no state; onBindViewHolder returns at once for the footer.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
