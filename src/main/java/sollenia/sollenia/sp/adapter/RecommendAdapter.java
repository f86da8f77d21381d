/*
 * Drives a home feed list that mixes three row kinds: auto-swiping banners, titled sections with a
 * 3-column grid of videos, and a function-button row marked by the string "FUNCTION_BUTTON".
 * getItemViewType picks the kind from each entry, onCreateViewHolder inflates the matching layout
 * and each holder's bind fills it. All section grids share one RecycledViewPool. A scroll listener
 * added on attach tells each visible section grid whether the feed is scrolling, and asks it to
 * load visible ads shortly after scrolling stops. Banner holders run a 3-second page timer that
 * stops when the pager leaves its window or the holder is recycled, and they report the shown
 * image to OnBannerChangeListener.
 */
package sollenia.sollenia.sp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import sollenia.sollenia.sp.Activity.AllRecommendVideosActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.RecommendResponse;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.utils.GlideUtils;

public class RecommendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Holds RecommendItem entries plus at most one "FUNCTION_BUTTON" string; typing the list as
     * Object lets both kinds share positions.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * One pool handed to every section's inner grid, so video cells recycled by one section can be
     * reused by another.
     */
    private RecyclerView.RecycledViewPool sharedVideoPool;
    private static final int TYPE_BANNER = 0;
    private static final int TYPE_RECOMMEND_SECTION = 1;
    private static final int TYPE_FUNCTION_BUTTON = 2;
    private OnFunctionButtonClickListener onFunctionButtonClickListener;
    private OnBannerChangeListener onBannerChangeListener;

    public RecommendAdapter(Context context, List<RecommendResponse.RecommendItem> data) {
        this.context = context;
        if (data != null) {
            this.items.addAll(data);
        }

        sharedVideoPool = new RecyclerView.RecycledViewPool();
        // These caps are keyed by the inner grid's view types, which come from VideoAdapter, not
        // from this adapter's TYPE_ constants.
        sharedVideoPool.setMaxRecycledViews(0, 10);
        sharedVideoPool.setMaxRecycledViews(1, 30);
        sharedVideoPool.setMaxRecycledViews(2, 5);
        sharedVideoPool.setMaxRecycledViews(3, 2);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type that is neither banner nor section falls to the last branch and gets the
        // function-button layout.
        if (viewType == TYPE_BANNER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_banner, parent, false);
            return new BannerViewHolder(view);
        } else if (viewType == TYPE_RECOMMEND_SECTION) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_recommend_section, parent, false);
            return new RecommendSectionViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_gongneng, parent, false);
            return new FunctionButtonViewHolder(view);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                // Dragging and settling both count as scrolling; only the idle state counts as
                // stopped.
                boolean isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;

                // Glide requests are resumed in every scroll state, including while the feed is
                // moving.
                Glide.with(recyclerView).resumeRequests();

                // Only attached children are visited, so off-screen sections keep their last
                // scrolling flag until a later state change finds them on screen.
                int childCount = rv.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
                    if (holder instanceof RecommendSectionViewHolder) {
                        RecommendSectionViewHolder sectionHolder = (RecommendSectionViewHolder) holder;
                        sectionHolder.cachedAdapter.setScrolling(isScrolling);

                        if (!isScrolling) {
                            // Each visible section schedules its own visible-ad load 200 ms after
                            // the feed goes idle, using the holder captured at this moment.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                sectionHolder.cachedAdapter.loadVisibleAds(sectionHolder.recyclerViewRecommendVideos);
                            }, 200);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                Glide.with(recyclerView).resumeRequests();
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A position past the list binds nothing. Holder type and item type must agree, so a
        // mismatched pair is also left unbound.
        if (position < items.size()) {
            Object item = items.get(position);
            if (holder instanceof BannerViewHolder && item instanceof RecommendResponse.RecommendItem) {
                ((BannerViewHolder) holder).bind((RecommendResponse.RecommendItem) item);
            } else if (holder instanceof RecommendSectionViewHolder && item instanceof RecommendResponse.RecommendItem) {
                ((RecommendSectionViewHolder) holder).bind((RecommendResponse.RecommendItem) item);
            } else if (holder instanceof FunctionButtonViewHolder && item instanceof String && "FUNCTION_BUTTON".equals(item)) {
                ((FunctionButtonViewHolder) holder).bind();
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Before a view returns to the pool, a section drops its pending ad loads and a banner
        // stops its timer, so the recycled view does not keep acting for its old row.
        if (holder instanceof RecommendSectionViewHolder) {
            ((RecommendSectionViewHolder) holder).cachedAdapter.cancelPendingAdLoads();
        }

        if (holder instanceof BannerViewHolder) {
            ((BannerViewHolder) holder).stopAndClean();
        }

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Replaces the list with a fresh copy and drops any function-button marker. No notify call is
     * made here, so the caller must notify for the change to show.
     */
    public void setItems(List<RecommendResponse.RecommendItem> newItems) {
        this.items = new ArrayList<>();
        if (newItems != null) {
            this.items.addAll(newItems);
        }
    }

    /**
     * Keeps a single button row: existing markers are removed first, then one is inserted. With 4
     * items, position 2 puts the marker at index 2; position 9, or any value outside 0..size,
     * appends it at index 4. No notify call is made here.
     */
    public void addFunctionButtonsAtPosition(int position) {
        if (items != null) {
            items.removeIf(item -> item instanceof String && "FUNCTION_BUTTON".equals(item));

            if (position >= 0 && position <= items.size()) {
                items.add(position, "FUNCTION_BUTTON");
            } else {
                items.add("FUNCTION_BUTTON");
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end fall back to the section type.
        if (position < items.size()) {
            Object item = items.get(position);
            if (item instanceof String && "FUNCTION_BUTTON".equals(item)) {
                return TYPE_FUNCTION_BUTTON;
            } else if (item instanceof RecommendResponse.RecommendItem) {
                RecommendResponse.RecommendItem recommendItem = (RecommendResponse.RecommendItem) item;
                // An Lx equal to the banner label (the fixed Chinese string, or "banner" in any
                // case) makes a banner row; any other value, including null, makes a section.
                if ("轮播图".equals(recommendItem.getLx()) || "banner".equalsIgnoreCase(recommendItem.getLx())) {
                    return TYPE_BANNER;
                } else {
                    return TYPE_RECOMMEND_SECTION;
                }
            }
        }
        return TYPE_RECOMMEND_SECTION;
    }

    /**
     * Non-static inner class, so it can read the adapter's context and onBannerChangeListener.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        ViewPager2 viewPagerBanner;
        TextView bannerTitle;
        LinearLayout indicatorContainer;
        BannerAdapter bannerAdapter;
        ViewPager2.OnPageChangeCallback pageChangeCallback;
        /**
         * The list object last given to the pager; bind compares against it by reference to decide
         * whether to rebuild.
         */
        List<VideoModel> boundVideoList;

        private Handler handler = new Handler(Looper.getMainLooper());
        private Runnable autoSwipeRunnable;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            bannerTitle = itemView.findViewById(R.id.banner_title);
            viewPagerBanner = itemView.findViewById(R.id.view_pager_banner);
            indicatorContainer = itemView.findViewById(R.id.ll_indicator_container);
            // Keeps one page built on each side of the current one.
            viewPagerBanner.setOffscreenPageLimit(1);
            // The timer runs only while the pager is in a window, so a closed screen stops it.
            viewPagerBanner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Restarts only when an earlier bind created a timer, so a holder that never
                    // bound a non-empty list stays idle.
                    if (autoSwipeRunnable != null) {
                        startAutoSwipe();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopAutoSwipe();
                }
            });
        }

        public void bind(RecommendResponse.RecommendItem item) {
            bannerTitle.setText(item.getName());
            // A missing or empty list returns here and leaves the pager, dots and timer as an
            // earlier bind left them.
            if (item.getVideoList() == null || item.getVideoList().isEmpty()) return;

            List<VideoModel> currentVideos = item.getVideoList();

            // The adapter, dots and callback are rebuilt only when the list is a different object,
            // so rebinding the same list keeps the current page.
            if (bannerAdapter == null || boundVideoList != currentVideos) {
                boundVideoList = currentVideos;

                // The old callback is removed first, so only one callback, tied to the current
                // list, updates the dots.
                if (pageChangeCallback != null) {
                    viewPagerBanner.unregisterOnPageChangeCallback(pageChangeCallback);
                }

                bannerAdapter = new BannerAdapter(context, currentVideos);
                viewPagerBanner.setAdapter(bannerAdapter);
                viewPagerBanner.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

                createIndicators(currentVideos.size());

                pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        // The modulo keeps the index inside the list if the pager's page count
                        // exceeds the video count, e.g. page 7 with 5 videos maps to video 2.
                        int realPosition = position % currentVideos.size();
                        updateIndicators(realPosition);
                        notifyBannerImageChanged(currentVideos.get(realPosition));
                    }
                };
                viewPagerBanner.registerOnPageChangeCallback(pageChangeCallback);
            }

            // Reports video 0 on every bind, including a bind that kept the existing pager on
            // another page.
            notifyBannerImageChanged(currentVideos.get(0));
            // startAutoSwipe cancels any earlier timer first, so repeated binds leave a single
            // timer running.
            startAutoSwipe();
        }

        public void stopAndClean() {
            stopAutoSwipe();
        }

        private void notifyBannerImageChanged(VideoModel video) {
            if (onBannerChangeListener != null && video != null) {
                // Uses the slide picture, falling back to the regular picture when the slide URL
                // is null or empty.
                String imgUrl = (video.getVodPicSlide() != null && !video.getVodPicSlide().isEmpty())
                        ? video.getVodPicSlide() : video.getVodPic();
                onBannerChangeListener.onBannerChanged(imgUrl);
            }
        }

        private void createIndicators(int count) {
            indicatorContainer.removeAllViews();
            // Dot size and margins are raw pixels, not density-scaled units.
            int size = 20;
            int margin = 8;
            for (int i = 0; i < count; i++) {
                View indicator = new View(context);
                indicator.setBackgroundResource(R.drawable.indicator_inactive);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMargins(margin, 0, margin, 0);
                indicator.setLayoutParams(params);
                indicatorContainer.addView(indicator);
            }
            // Dot 0 starts active to match page 0 of the freshly set adapter.
            if (count > 0) {
                indicatorContainer.getChildAt(0).setBackgroundResource(R.drawable.indicator_active);
            }
        }

        private void updateIndicators(int currentPosition) {
            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                View indicator = indicatorContainer.getChildAt(i);
                if (i == currentPosition) {
                    indicator.setBackgroundResource(R.drawable.indicator_active);
                } else {
                    indicator.setBackgroundResource(R.drawable.indicator_inactive);
                }
            }
        }

        private void startAutoSwipe() {
            if (autoSwipeRunnable != null) {
                handler.removeCallbacks(autoSwipeRunnable);
            }
            // A new Runnable replaces the old one each time. The old one was removed from the
            // handler above, so only one chain of delayed posts exists.
            autoSwipeRunnable = new Runnable() {
                @Override
                public void run() {
                    if (viewPagerBanner != null && bannerAdapter != null) {
                        int currentItem = viewPagerBanner.getCurrentItem();
                        // Advances one page with animation every 3000 ms. The runnable reposts
                        // itself even when nothing moves, until stopAutoSwipe removes it.
                        if (bannerAdapter.getItemCount() > 0) {
                            viewPagerBanner.setCurrentItem(currentItem + 1, true);
                        }
                    }
                    handler.postDelayed(this, 3000);
                }
            };
            handler.postDelayed(autoSwipeRunnable, 3000);
        }

        /**
         * Removes only the pending post and keeps the runnable, so reattaching the pager can
         * restart the timer.
         */
        public void stopAutoSwipe() {
            if (handler != null && autoSwipeRunnable != null) {
                handler.removeCallbacks(autoSwipeRunnable);
            }
        }
    }

    class RecommendSectionViewHolder extends RecyclerView.ViewHolder {
        TextView recommendTitle;
        RecyclerView recyclerViewRecommendVideos;
        ImageView recommend_icon;
        TextView huanyihuan;
        TextView quanbu;

        /**
         * The full list from the item; the grid shows at most 6 of it through displayedVideoList.
         */
        List<VideoModel> originalVideoList;
        /**
         * The same list object was handed to cachedAdapter, so it is cleared and refilled in place
         * and then notified, never replaced.
         */
        List<VideoModel> displayedVideoList;
        boolean hasAd = false;
        GridLayoutManager cachedLayoutManager;
        VideoAdapter cachedAdapter;
        /**
         * Name of the last bound item; a rebind with the same non-null name skips rebuilding the
         * grid.
         */
        String lastBoundName = null;

        public RecommendSectionViewHolder(@NonNull View itemView) {
            super(itemView);
            recommendTitle = itemView.findViewById(R.id.recommend_title);
            recommend_icon = itemView.findViewById(R.id.recommend_icon);
            recyclerViewRecommendVideos = itemView.findViewById(R.id.recycler_view_recommend_videos);
            huanyihuan = itemView.findViewById(R.id.huanyihuan);
            quanbu = itemView.findViewById(R.id.quanbu);

            // The inner grid does not scroll by itself; it lays out inside the outer feed.
            recyclerViewRecommendVideos.setNestedScrollingEnabled(false);
            recyclerViewRecommendVideos.setItemViewCacheSize(12);
            recyclerViewRecommendVideos.setItemAnimator(null);
            // Shares the adapter-wide pool so video cells move between sections.
            recyclerViewRecommendVideos.setRecycledViewPool(sharedVideoPool);
            recyclerViewRecommendVideos.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

            cachedLayoutManager = new GridLayoutManager(context, 3);
            // On detach, children go back to the shared pool, where other sections can reuse them.
            cachedLayoutManager.setRecycleChildrenOnDetach(true);
            cachedLayoutManager.setItemPrefetchEnabled(true);
            cachedLayoutManager.setInitialPrefetchItemCount(3);

            recyclerViewRecommendVideos.setLayoutManager(cachedLayoutManager);

            displayedVideoList = new ArrayList<>();
            cachedAdapter = new VideoAdapter(context, displayedVideoList);

            cachedAdapter.setOnFilterChangeListener((name, cls, area, year) -> {});

            cachedAdapter.setShowAd(false);

            recyclerViewRecommendVideos.setAdapter(cachedAdapter);
        }

        public void bind(RecommendResponse.RecommendItem item) {
            // Title and icon are refreshed on every bind, before the same-name check.
            recommendTitle.setText(item.getName());
            GlideUtils.loadIcon(recommend_icon.getContext(), recommend_icon, item.getIcon());

            String newName = item.getName();

            // A matching non-null name returns early and keeps the current videos and click
            // handlers; a null name always rebuilds.
            if (newName != null && newName.equals(lastBoundName)) {
                return;
            }

            lastBoundName = newName;

            originalVideoList = item.getVideoList() != null ? item.getVideoList() : new ArrayList<>();
            hasAd = item.isShowAd();

            displayedVideoList.clear();
            // The first 6 videos are shown, e.g. a 10-video list shows indexes 0 to 5 and a
            // 4-video list shows all 4.
            int firstLoadCount = Math.min(6, originalVideoList.size());
            for (int i = 0; i < firstLoadCount; i++) {
                displayedVideoList.add(originalVideoList.get(i));
            }

            cachedAdapter.setShowAd(false);
            
            // A tap opens the player with the video's id and name, but only when context is an
            // Activity.
            cachedAdapter.setOnItemClickListener(video -> {
                if (context instanceof Activity) {
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("video_id", video.getVodId());
                    intent.putExtra("video_name", video.getVodName());
                    context.startActivity(intent);
                }
            });
            
            cachedAdapter.notifyDataSetChanged();

            huanyihuan.setOnClickListener(v -> {
                shuffleVideos();
                // Clearing lastBoundName makes the next bind of this holder rebuild from the first
                // 6 videos instead of returning early.
                lastBoundName = null;
                cachedAdapter.notifyDataSetChanged();
            });

            quanbu.setOnClickListener(v -> {
                if (context instanceof Activity) {
                    Intent intent = new Intent(context, AllRecommendVideosActivity.class);
                    intent.putExtra("extra_title", item.getName());
                    // Passes the full list; the cast throws at tap time if the list's runtime
                    // class is not Serializable.
                    intent.putExtra("extra_video_list", (Serializable) originalVideoList);
                    context.startActivity(intent);
                }
            });
        }

        /**
         * Lists of 6 or fewer are shown whole in their original order. Longer lists have their
         * indexes shuffled and the first 6 taken, so 6 distinct videos appear.
         */
        private void shuffleVideos() {
            displayedVideoList.clear();
            if (originalVideoList.size() <= 6) {
                displayedVideoList.addAll(originalVideoList);
            } else {
                Random random = new Random();
                List<Integer> indices = new ArrayList<>();
                for (int i = 0; i < originalVideoList.size(); i++) {
                    indices.add(i);
                }

                // Fisher-Yates: walks from the end and swaps each index with one at or before it.
                // For i = 9, nextInt(10) picks any of 0 to 9.
                for (int i = indices.size() - 1; i > 0; i--) {
                    int index = random.nextInt(i + 1);
                    int temp = indices.get(i);
                    indices.set(i, indices.get(index));
                    indices.set(index, temp);
                }

                int count = Math.min(6, indices.size());
                for (int i = 0; i < count; i++) {
                    int index = indices.get(i);
                    displayedVideoList.add(originalVideoList.get(index));
                }
            }
        }
    }

    /**
     * Callbacks for the three buttons in the function row.
     */
    public interface OnFunctionButtonClickListener {
        void onAllCategoryClick();
        void onRankingClick();
        void onMyFollowClick();
    }

    /**
     * Receives the image URL of the banner page now shown.
     */
    public interface OnBannerChangeListener {
        void onBannerChanged(String imgUrl);
    }

    public void setOnFunctionButtonClickListener(OnFunctionButtonClickListener listener) {
        this.onFunctionButtonClickListener = listener;
    }

    public void setOnBannerChangeListener(OnBannerChangeListener listener) {
        this.onBannerChangeListener = listener;
    }

    /**
     * Listeners are attached only if one was set before this row binds; setting one later takes
     * effect at the next bind.
     */
    class FunctionButtonViewHolder extends RecyclerView.ViewHolder {
        private TextView allCategoryBtn;
        private TextView rankingBtn;
        private TextView myFollowBtn;

        public FunctionButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            allCategoryBtn = itemView.findViewById(R.id.all_category_btn);
            rankingBtn = itemView.findViewById(R.id.ranking_btn);
            myFollowBtn = itemView.findViewById(R.id.my_follow_btn);
        }

        public void bind() {
            if (onFunctionButtonClickListener != null) {
                allCategoryBtn.setOnClickListener(v -> onFunctionButtonClickListener.onAllCategoryClick());
                rankingBtn.setOnClickListener(v -> onFunctionButtonClickListener.onRankingClick());
                myFollowBtn.setOnClickListener(v -> onFunctionButtonClickListener.onMyFollowClick());
            }
        }
    }
}
