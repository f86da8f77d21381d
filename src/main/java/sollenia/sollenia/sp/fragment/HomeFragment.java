/*
 * Builds the home screen. A horizontal category strip switches the area below between a recommend
 * feed, a siren feed, and a paged three-column grid of one category's videos with filters. Startup
 * loads navigation first, recommend data after 500 ms and siren availability after 1000 ms, and
 * takes preloaded responses from DataPreloader when they are present. Category taps, filter
 * changes and bottom-of-list scrolls all lead into loadVideoList, whose callback fills the shared
 * videoList, a per-type page-1 cache and the per-type filter maps. The flags currentTypeId,
 * isShowingVideos and isLoading decide whether a late answer is shown and whether another page may
 * be requested.
 */
package sollenia.sollenia.sp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sollenia.sollenia.sp.Activity.DownloadManageActivity;
import sollenia.sollenia.sp.Activity.FavoriteActivity;
import sollenia.sollenia.sp.Activity.MainActivity;
import sollenia.sollenia.sp.Activity.PlayHistoryActivity;
import sollenia.sollenia.sp.Activity.SouActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CategoryAdapter;
import sollenia.sollenia.sp.adapter.ContentAdapter;
import sollenia.sollenia.sp.adapter.RecommendAdapter;
import sollenia.sollenia.sp.adapter.VideoAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.cache.DataPreloader;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.RecommendResponse;
import sollenia.sollenia.sp.model.TypeExtend;
import sollenia.sollenia.sp.model.TypeModel;
import sollenia.sollenia.sp.model.VideoListResponse;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.utils.GlideUtils;

import jp.wasabeef.glide.transformations.BlurTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment {

    private static RecyclerView.RecycledViewPool sharedVideoPool;
    private RecyclerView recyclerViewCategories;
    private LinearLayout search_layout;
    private ImageView lishi;
    private ImageView xiazai;
    private ImageView homelunbobg;
    private RecyclerView recyclerViewLatest;
    private RecyclerView recyclerViewRecommend;
    private CategoryAdapter categoryAdapter;
    private ContentAdapter contentAdapter;
    private VideoAdapter videoAdapter;
    private RecommendAdapter recommendAdapter;
    private LinearLayout filterLayout;
    private ProgressBar progressBarLoading;

    // 推荐数据标志位
    private boolean isRecommendLoaded = false;
    // 私人定制数据标志位
    private boolean isSirenLoaded = false;
    // 是否有私人定制数据标志位
    private boolean hasSirenData = false;
    // 各个视频类型是否已加载过标志位
    private Map<Integer, Boolean> isVideoTypeLoaded = new HashMap<>();

    // 数据列表
    private List<TypeModel> typeList;
    /**
     * Text rows for contentAdapter, rebuilt by updateLatestContent with one entry per item in
     * typeList.
     */
    private List<String> latestContentList;
    /**
     * Backs videoAdapter. After it is passed to the VideoAdapter constructor it is only changed in
     * place with clear and addAll, never reassigned, and each change is followed by a notify call.
     */
    private List<VideoModel> videoList;
    /**
     * Kept apart from sirenItems because both feeds share recommendAdapter; the siren failure
     * paths put this list back with setItems so the recommend feed returns.
     */
    private List<RecommendResponse.RecommendItem> recommendItems;
    /**
     * Filled only by loadSirenData when the response holds a non-empty list;
     * checkSirenDataAvailability reads the same endpoint but stores nothing here.
     */
    private List<RecommendResponse.RecommendItem> sirenItems; // 私人定制数据列表
    /**
     * Type id to a copy of that type's page-1 videos. Later pages are appended to videoList but
     * never cached, so a tab restored from here shows only page 1 and paging restarts from
     * currentPage 1.
     */
    private Map<Integer, List<VideoModel>> videoCache;

    // 当前显示状态
    private boolean isShowingVideos = false;
    /**
     * While this or isShowingSiren is true, the paging scroll listener on recyclerViewLatest does
     * nothing.
     */
    private boolean isShowingRecommend = false;
    private boolean isShowingSiren = false; // 是否显示私人定制

    // 分页相关
    private GridLayoutManager gridLayoutManager;
    /**
     * Last page merged successfully; loadMoreVideos asks for currentPage + 1, and only a
     * successful response moves it forward.
     */
    private int currentPage = 1;
    /**
     * Starts at -1, the same id as the synthetic recommend entry, so the category tap handler
     * skips saving filter positions until a real category has been opened.
     */
    private int currentTypeId = -1;
    /**
     * Shared by the video, recommend and siren loads. While it is true, the paging listener and
     * loadMoreVideos start no request; each callback path clears it at its end.
     */
    private boolean isLoading = false;

    // 筛选条件
    private Map<Integer, String> selectedClassByType = new HashMap<>();
    /**
     * Keyed by type id like the class map. A missing key reads as "" in loadVideoList, and "" or
     * "全部" both mean no filter on that dimension.
     */
    private Map<Integer, String> selectedAreaByType = new HashMap<>();
    private Map<Integer, String> selectedYearByType = new HashMap<>();
    private Map<Integer, String> selectedOrderByType = new HashMap<>();

    // 筛选选择位置
    private Map<Integer, Integer> selectedClassPositionByType = new HashMap<>();
    /**
     * Chip positions are saved next to the filter strings so restoreFilterSelectionsForType can
     * select the same options again; a type with no entry restores to position 0.
     */
    private Map<Integer, Integer> selectedAreaPositionByType = new HashMap<>();
    private Map<Integer, Integer> selectedYearPositionByType = new HashMap<>();

    // 数据加载状态标志
    private boolean isDataLoaded = false;

    // 预加载状态标志
    private boolean isLoadingInBackground = false;

    // 是否首次加载内容
    private boolean isFirstContentLoad = true;

    /**
     * initViews has to run before setupRecyclerViewClickListeners, which uses categoryAdapter,
     * videoAdapter and recyclerViewLatest created there. Loading starts last so every callback
     * finds its adapters and lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        initViews(view);
        setupRecyclerViewClickListeners();

        // 按需加载数据
        loadDataIfNeeded();

        return view;
    }

    // 延迟加载数据
    private void loadDataIfNeeded() {
        // isDataLoaded becomes true as soon as the three requests are scheduled, not when they
        // succeed. A failed navigation fetch is therefore not retried until reloadData clears the
        // flag.
        if (!isDataLoaded) {
            // 第一个请求：加载分类数据，使用全局loading
            if (progressBarLoading != null) {
                // On success processNavData leaves this bar visible; processRecommendData hides
                // it, so the global spinner covers both the navigation and the recommend load.
                progressBarLoading.setVisibility(View.VISIBLE);
            }
            loadNavigationData();

            // 第二个请求：加载推荐数据（延迟500ms）
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Skips the delayed request if the fragment has been detached during the 500 ms
                // wait.
                if (getContext() != null) {
                    loadRecommendData();
                }
            }, 500);

            // 第三个请求：检查私人定制数据可用性（延迟1000ms）
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Siren availability is checked last so that navigation usually exists first. If
                // it arrives earlier, addSirenTypeToNavigation puts -2 into an empty list, and
                // processNavData later re-inserts it after the recommend entry.
                if (getContext() != null) {
                    checkSirenDataAvailability();
                }
            }, 1000);

            isDataLoaded = true;
        }
    }

    // 数据刷新方法
    public void reloadData() {
        // Clearing the flag makes loadDataIfNeeded run all three staggered requests again; the
        // lists are rebuilt in place by processNavData and processRecommendData.
        isDataLoaded = false;
        loadDataIfNeeded();
    }

    // 刷新私人定制数据检查（供外部调用）
    public void refreshSirenDataCheck() {
        // Safe to call repeatedly: the navigation changes only when availability differs from
        // hasSirenData.
        checkSirenDataAvailability();
    }

    // 检查私人定制数据可用性
    private void checkSirenDataAvailability() {
        // Calls the same endpoint as loadSirenData but only decides whether the -2 entry is in the
        // strip; the items returned are not kept.
        ApiClient.getApiService().getSirenData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().getCode() == 1) {
                    // 检查是否有数据
                    List<RecommendResponse.RecommendItem> list = response.body().getList();
                    // A null list and an empty list both count as no siren data.
                    boolean newHasData = (list != null && !list.isEmpty());

                    // 如果状态发生变化，更新分类导航
                    if (newHasData != hasSirenData) {
                        hasSirenData = newHasData;
                        if (hasSirenData) {
                            addSirenTypeToNavigation();
                        } else {
                            removeSirenTypeFromNavigation();
                        }
                    }
                } else {
                    // 请求失败，移除私人定制
                    if (hasSirenData) {
                        // An HTTP error, an empty body or a code other than 1 is handled like an
                        // empty list: the entry is removed if it was showing.
                        hasSirenData = false;
                        removeSirenTypeFromNavigation();
                    }
                }
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                // 网络失败，移除私人定制
                if (hasSirenData) {
                    hasSirenData = false;
                    removeSirenTypeFromNavigation();
                }
            }
        });
    }

    // 动态添加私人定制到分类导航
    private void addSirenTypeToNavigation() {
        // 检查是否已经存在私人定制
        boolean hasSiren = false;
        // This scan prevents a second -2 entry, since both checkSirenDataAvailability and
        // processNavData call this method.
        for (TypeModel type : typeList) {
            if (type.getTypeId() == -2) {
                hasSiren = true;
                break;
            }
        }

        if (!hasSiren) {
            // 在推荐后插入私人定制
            TypeModel sirenType = new TypeModel();
            sirenType.setTypeId(-2);
            sirenType.setTypeName("私人定制");

            // Index 1 is just after the recommend entry that processNavData puts at index 0. On an
            // empty list, when navigation has not loaded yet, the entry goes to index 0 and
            // processNavData moves it later.
            if (typeList.size() >= 1) {
                typeList.add(1, sirenType);
            } else {
                typeList.add(sirenType);
            }

            categoryAdapter.notifyDataSetChanged();
        }
    }

    // 从分类导航中移除私人定制
    private void removeSirenTypeFromNavigation() {
        // Walking backwards keeps index removal stable. The loop stops at the first -2 it finds,
        // which is enough because addSirenTypeToNavigation never adds a duplicate.
        for (int i = typeList.size() - 1; i >= 0; i--) {
            if (typeList.get(i).getTypeId() == -2) {
                typeList.remove(i);
                categoryAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Each call creates new lists and adapters and hands the list fields to the adapters. All
     * later data changes go through these same list objects followed by notify calls.
     */
    private void initViews(View view) {
        // 初始化视图
        recyclerViewCategories = view.findViewById(R.id.recycler_view_categories);
        search_layout = view.findViewById(R.id.search_layout);
        lishi = view.findViewById(R.id.lishi);
        xiazai = view.findViewById(R.id.xiazai);
        homelunbobg = view.findViewById(R.id.homelunbobg);
        recyclerViewLatest = view.findViewById(R.id.recycler_view_latest);
        recyclerViewRecommend = view.findViewById(R.id.recycler_view_recommend);
        filterLayout = view.findViewById(R.id.filter_layout);
        progressBarLoading = view.findViewById(R.id.progress_bar_loading);

        // 初始化数据列表
        typeList = new ArrayList<>();
        latestContentList = new ArrayList<>();
        videoList = new ArrayList<>();
        recommendItems = new ArrayList<>();
        sirenItems = new ArrayList<>();
        videoCache = new HashMap<>();

        // 初始化适配器
        categoryAdapter = new CategoryAdapter(getContext(), typeList);
        contentAdapter = new ContentAdapter(getContext(), latestContentList);
        videoAdapter = new VideoAdapter(getContext(), videoList);
        videoAdapter.setShowAd(false);

        recommendAdapter = new RecommendAdapter(getContext(), recommendItems);

        // 设置推荐适配器的按钮监听器
        recommendAdapter.setOnFunctionButtonClickListener(new RecommendAdapter.OnFunctionButtonClickListener() {
            // Both switch callbacks act only when the host is MainActivity; in any other host the
            // button tap does nothing.
            @Override
            public void onAllCategoryClick() {
                // 切换到推荐页的发现
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToRecommendAndDiscover();
                }
            }

            @Override
            public void onRankingClick() {
                // 切换到推荐页的排行
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchToRecommendAndRanking();
                }
            }

            @Override
            public void onMyFollowClick() {
                // 跳转到收藏页面
                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                startActivity(intent);
            }
        });

        // 设置heroBanner切换监听器，支持高斯模糊背景
        final long[] lastUpdateTime = {0};  // 上次更新时间
        // One-element arrays let the banner lambda below update the last time and URL, because a
        // lambda can capture only effectively final locals. The state lives for one initViews
        // call.
        final String[] lastUrl = {""};        // 上次URL
        recommendAdapter.setOnBannerChangeListener(imageUrl -> {
            if (homelunbobg != null && getContext() != null && imageUrl != null) {
                // 检查URL是否相同
                if (imageUrl.equals(lastUrl[0])) {
                    return;  // URL相同，直接跳过
                }

                // 防抖：检查距离上次更新是否少于1秒
                long currentTime = System.currentTimeMillis();
                // A different URL arriving within 1000 ms of the last applied one is dropped and
                // never retried. For example, updates at t=0 and t=600 leave the first image
                // showing. lastUrl changes only when an image is applied.
                if (currentTime - lastUpdateTime[0] < 1000) {
                    return;  // 1秒内已更新过，跳过本次
                }
                lastUpdateTime[0] = currentTime;
                lastUrl[0] = imageUrl;

                // 使用低质量 + 高斯模糊 + 小尺寸
                BlurTransformation blurTransformation = new BlurTransformation(8, 1);  // 半径8
                // Decoding at 50x50 with blur radius 8 and sampling 1 keeps the blurred background
                // cheap. Low priority lets cover images load first.
                RequestBuilder<android.graphics.drawable.Drawable> builder = Glide.with(getContext())
                        .load(imageUrl)
                        .override(50, 50);  // 50x50
                builder = builder.diskCacheStrategy(DiskCacheStrategy.ALL);  // 允许缓存
                builder = builder.dontAnimate();  // 禁用动画
                builder = builder.transform(blurTransformation);  // 应用模糊
                builder = builder.priority(Priority.LOW);  // 低优先级
                builder.into(homelunbobg);
            }
        });

        // 设置RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerViewCategories.setLayoutManager(layoutManager);
        recyclerViewCategories.setAdapter(categoryAdapter);
        // With the item animator removed, notifyDataSetChanged after the siren entry is added or
        // removed does not animate the strip.
        recyclerViewCategories.setItemAnimator(null);

        LinearLayoutManager latestLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewLatest.setLayoutManager(latestLayoutManager);
        recyclerViewLatest.setAdapter(contentAdapter);
        // Keeps up to 20 off-screen rows bound, since this list shows both the video grid and the
        // text rows.
        recyclerViewLatest.setItemViewCacheSize(20);
        recyclerViewLatest.setItemAnimator(null);
        // Nested scrolling is off, so this list does not pass its scroll on to an enclosing
        // scrolling parent.
        recyclerViewLatest.setNestedScrollingEnabled(false);
        recyclerViewLatest.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 设置视图缓存池
        RecyclerView.RecycledViewPool latestContentPool = new RecyclerView.RecycledViewPool();
        latestContentPool.setMaxRecycledViews(1, 15);  // 视图类型1最多缓存15个
        recyclerViewLatest.setRecycledViewPool(latestContentPool);

        // 添加滚动监听器，控制滚动状态（仅控制图片加载）
        recyclerViewLatest.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // 判断是否正在滚动（包括拖动和惯性滚动）
                boolean scrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);

                // 设置videoAdapter的滚动状态
                if (videoAdapter != null) {
                    // Any non-idle state, dragging or settling, counts as scrolling; both list
                    // listeners report it to the same videoAdapter and to GlideUtils.
                    videoAdapter.setScrolling(scrolling);
                }

                // 通知Glide当前滚动状态
                GlideUtils.setScrolling(getContext(), scrolling);

                // 滚动停止后，加载可见区域的广告
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Ads for the visible cells are loaded 300 ms after scrolling settles. The
                    // posted task is not cancelled if scrolling starts again; it checks only that
                    // videoAdapter is non-null.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (videoAdapter != null) {
                            videoAdapter.loadVisibleAds(recyclerViewLatest);
                        }
                    }, 300);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Configured like the video list; recommend and siren items share this view, and
        // showRecommendView or showSirenView chooses the items.
        LinearLayoutManager recommendLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewRecommend.setLayoutManager(recommendLayoutManager);
        recyclerViewRecommend.setAdapter(recommendAdapter);
        recyclerViewRecommend.setItemViewCacheSize(15);
        recyclerViewRecommend.setItemAnimator(null);
        recyclerViewRecommend.setNestedScrollingEnabled(false);
        recyclerViewRecommend.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // 添加滚动监听器，暂停图片加载
        recyclerViewRecommend.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // 判断是否正在滚动（包括拖动和惯性滚动）
                boolean scrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);

                // 设置videoAdapter的滚动状态
                if (videoAdapter != null) {
                    videoAdapter.setScrolling(scrolling);
                }

                // 通知Glide当前滚动状态
                GlideUtils.setScrolling(getContext(), scrolling);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // 设置分页布局管理器
        gridLayoutManager = new GridLayoutManager(getContext(), 3);

        // 设置筛选监听器
        videoAdapter.setOnFilterChangeListener((classFilter, areaFilter, yearFilter, orderBy) -> {
            // 只更新提供的筛选条件，保留未提供的条件
            if (classFilter != null) {
                // A null argument leaves that dimension's stored filter as it was. For example, a
                // change that supplies only orderBy keeps the class, area and year already chosen
                // for currentTypeId.
                selectedClassByType.put(currentTypeId, classFilter);
            }
            if (areaFilter != null) {
                selectedAreaByType.put(currentTypeId, areaFilter);
            }
            if (yearFilter != null) {
                selectedYearByType.put(currentTypeId, yearFilter);
            }
            if (orderBy != null) {
                selectedOrderByType.put(currentTypeId, orderBy);
            }

            // Positions are read from the adapter after it has applied the change, so switching
            // tabs and coming back selects the same chips. Every filter change then reloads page
            // 1, replacing both videoList and the cache for that type.
            selectedClassPositionByType.put(currentTypeId, videoAdapter.getSelectedClassPosition());
            selectedAreaPositionByType.put(currentTypeId, videoAdapter.getSelectedAreaPosition());
            selectedYearPositionByType.put(currentTypeId, videoAdapter.getSelectedYearPosition());

            // 重新加载数据
            loadVideoList(currentTypeId, 1);
        });

        videoAdapter.setOnItemClickListener(videoModel -> {
            // 跳转到视频播放页面
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            // The player is started with the clicked item's id and name as the extras "video_id"
            // and "video_name".
            intent.putExtra("video_id", videoModel.getVodId());
            intent.putExtra("video_name", videoModel.getVodName());
            startActivity(intent);
        });

        // 添加搜索布局的点击事件监听器
        search_layout.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SouActivity.class);
            startActivity(intent);
        });

        // 添加下载按钮的点击事件监听器
        xiazai.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), DownloadManageActivity.class);
            startActivity(intent);
        });

        // 添加历史记录按钮的点击事件监听器
        lishi.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), PlayHistoryActivity.class);
            startActivity(intent);
        });
    }

    private void setupRecyclerViewClickListeners() {
        // 分类适配器点击事件
        categoryAdapter.setOnItemClickListener(typeModel -> {
            // Ids -1 and -2 are the synthetic recommend and siren entries added on this screen;
            // any other id is a server category and opens the video grid.
            if (typeModel.getTypeId() == -1) {
                // 点击推荐
                if (!isRecommendLoaded) {
                    // The first tap before recommend data exists fetches it; later taps reuse
                    // recommendItems without a request.
                    loadRecommendData();
                } else {
                    // 已经加载过，直接显示
                    showRecommendView();
                }
                filterLayout.setVisibility(View.GONE);
            } else if (typeModel.getTypeId() == -2) {
                // 点击私人定制
                loadSirenData();
                // Unlike recommend, siren data is fetched again on every tap.
                filterLayout.setVisibility(View.GONE);
            } else {
                // 点击其他分类
                hideRecommendView();
                // Both feeds use recyclerViewRecommend, so both are hidden before the grid is
                // shown.
                hideSirenView();
                // Saves the chip positions of the category being left before currentTypeId
                // changes, so restoreFilterSelectionsForType can bring them back later.
                if (currentTypeId != -1) {
                    selectedClassPositionByType.put(currentTypeId, videoAdapter.getSelectedClassPosition());
                    selectedAreaPositionByType.put(currentTypeId, videoAdapter.getSelectedAreaPosition());
                    selectedYearPositionByType.put(currentTypeId, videoAdapter.getSelectedYearPosition());
                }

                currentTypeId = typeModel.getTypeId();
                recyclerViewLatest.setVisibility(View.VISIBLE);
                showVideoView();
                // Filter options are set for the new type before any data arrives; the page-1
                // callback sets them again and restores the saved selections.
                showFilterOptions(typeModel);

                // 检查是否已加载过该类型
                if (videoCache.containsKey(currentTypeId) &&
                        isVideoTypeLoaded.getOrDefault(currentTypeId, false)) {
                    // 该类型已加载过，直接使用缓存数据
                    videoList.clear();
                    // Both the cache entry and the loaded flag are required. clearAllCache empties
                    // only the cache, so a cleared type falls to the else branch and reloads.
                    videoList.addAll(videoCache.get(currentTypeId));
                    videoAdapter.notifyDataSetChanged();
                    // 通知数据刷新
                    videoAdapter.notifyDataRefreshed(recyclerViewLatest);
                    currentPage = 1;
                    restoreFilterSelectionsForType(currentTypeId);
                } else {
                    // 首次加载该类型，显示加载动画
                    if (progressBarLoading != null) {
                        progressBarLoading.setVisibility(View.VISIBLE);
                    }
                    // Clearing first keeps the previous category's videos from showing under the
                    // spinner while page 1 loads.
                    videoList.clear();
                    videoAdapter.notifyDataSetChanged();
                    loadVideoList(currentTypeId, 1);
                }
            }
        });

        // A second listener on the same list, used only for paging. The cast works because
        // GridLayoutManager extends LinearLayoutManager.
        recyclerViewLatest.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (!isShowingRecommend && !isShowingSiren) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int totalItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                        // Fires when the last item is visible. For example, with 30 items,
                        // lastVisibleItem 29 triggers a load, but only on a downward scroll (dy >
                        // 0) and when no load is running.
                        if (lastVisibleItem >= totalItemCount - 1) {
                            if (!isLoading && dy > 0) {
                                loadMoreVideos();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Fallback after recommend or siren failures: puts contentAdapter on recyclerViewLatest and
     * fills it with one text row per category. Layout manager and visibility are left as they are.
     */
    private void showCategoryView() {
        isShowingVideos = false;
        isShowingRecommend = false;
        recyclerViewLatest.setAdapter(contentAdapter);

        updateLatestContent();
    }

    /**
     * The layout manager and adapter are set only when they differ, so a repeated call does not
     * rebind the grid.
     */
    private void showVideoView() {
        isShowingVideos = true;
        isShowingRecommend = false;
        recyclerViewLatest.setVisibility(View.VISIBLE);

        if (recyclerViewLatest.getLayoutManager() != gridLayoutManager) {
            recyclerViewLatest.setLayoutManager(gridLayoutManager);
        }

        if (recyclerViewLatest.getAdapter() != videoAdapter) {
            recyclerViewLatest.setAdapter(videoAdapter);
        }
    }

    /**
     * Puts recommendItems into the shared adapter, then asks for the function-button row at
     * position 1, right after the first item.
     */
    private void showRecommendView() {
        isShowingVideos = false;
        isShowingRecommend = true;
        isShowingSiren = false;

        recyclerViewRecommend.setVisibility(View.VISIBLE);
        recyclerViewLatest.setVisibility(View.GONE);
        if (filterLayout != null) {
            filterLayout.setVisibility(View.GONE);
        }

        recommendAdapter.setItems(recommendItems);

        // 添加功能按钮层到位置1（在第一条数据之后）
        recommendAdapter.addFunctionButtonsAtPosition(1);

        recommendAdapter.notifyDataSetChanged();
    }

    private void hideRecommendView() {
        isShowingRecommend = false;
        recyclerViewRecommend.setVisibility(View.GONE);
    }

    /**
     * Uses the same view and adapter as the recommend feed but swaps in sirenItems; no
     * function-button row is added here.
     */
    private void showSirenView() {
        isShowingVideos = false;
        isShowingRecommend = false;
        isShowingSiren = true;

        recyclerViewRecommend.setVisibility(View.VISIBLE);
        recyclerViewLatest.setVisibility(View.GONE);
        if (filterLayout != null) {
            filterLayout.setVisibility(View.GONE);
        }

        recommendAdapter.setItems(sirenItems);
        recommendAdapter.notifyDataSetChanged();
    }

    private void hideSirenView() {
        isShowingSiren = false;
        recyclerViewRecommend.setVisibility(View.GONE);
    }

    /**
     * Reads the stored filters of typeId, using "" where none is stored, and passes them to the
     * full overload.
     */
    private void loadVideoList(int typeId, int page) {
        String classFilter = selectedClassByType.getOrDefault(typeId, "");
        String areaFilter = selectedAreaByType.getOrDefault(typeId, "");
        String yearFilter = selectedYearByType.getOrDefault(typeId, "");
        String orderBy = selectedOrderByType.getOrDefault(typeId, "");

        loadVideoList(typeId, page, classFilter, areaFilter, yearFilter, orderBy);
    }

    /**
     * The filtered endpoint is used when class, area or year holds a real value. For example,
     * class "全部", area "" and year "2020" go out as "", "" and "2020". orderBy alone is sent
     * through the plain getVideoList call.
     */
    private void loadVideoList(int typeId, int page, String classFilter, String areaFilter, String yearFilter, String orderBy) {
        isLoading = true;

        Call<VideoListResponse> call;

        if ((classFilter != null && !classFilter.isEmpty() && !"全部".equals(classFilter)) ||
                (areaFilter != null && !areaFilter.isEmpty() && !"全部".equals(areaFilter)) ||
                (yearFilter != null && !yearFilter.isEmpty() && !"全部".equals(yearFilter))) {

            String classParam = (classFilter == null || "全部".equals(classFilter)) ? "" : classFilter;
            String areaParam = (areaFilter == null || "全部".equals(areaFilter)) ? "" : areaFilter;
            String yearParam = (yearFilter == null || "全部".equals(yearFilter)) ? "" : yearFilter;

            call = ApiClient.getApiService().getVideoListWithFilters(
                    typeId, page, classParam, areaParam, yearParam, orderBy);
        } else {
            call = ApiClient.getApiService().getVideoList(typeId, page, orderBy);
        }

        // The callback checks that the category and view are unchanged before using the response;
        // the comment below covers the stale case.
        call.enqueue(new Callback<VideoListResponse>() {
            @Override
            public void onResponse(Call<VideoListResponse> call, Response<VideoListResponse> response) {
                // The answer for a category left before it came is not shown.
                if (typeId != currentTypeId || !isShowingVideos) {
                    removeLoadingFooter();
                    if (progressBarLoading != null) {
                        progressBarLoading.setVisibility(View.GONE);
                    }
                    isLoading = false;
                    return;
                }
                if (response.isSuccessful() && response.body() != null &&
                        response.body().getCode() == 1) {

                    // Page 1 replaces the list and the cache for the type; any later page is
                    // appended.
                    if (page == 1) {
                        removeLoadingFooter();
                        videoList.clear();
                        videoList.addAll(response.body().getVideoList());
                        // A separate copy, so later appends to videoList for pages 2 and up leave
                        // the cached page 1 unchanged.
                        ArrayList<VideoModel> cachedList = new ArrayList<>(response.body().getVideoList());
                        videoCache.put(typeId, cachedList);
                        // 先通知数据变更
                        videoAdapter.notifyDataSetChanged();
                        currentPage = 1;

                        showVideoView();
                        if (progressBarLoading != null) {
                            progressBarLoading.setVisibility(View.GONE);
                        }

                        // 在数据加载完成后才显示筛选选项
                        TypeModel targetType = null;
                        // The TypeModel is looked up again by id to refresh its filter options. If
                        // the type is no longer in typeList, filters are neither shown nor
                        // restored.
                        for (TypeModel type : typeList) {
                            if (type.getTypeId() == typeId) {
                                targetType = type;
                                break;
                            }
                        }

                        if (targetType != null) {
                            // 显示筛选选项
                            showFilterOptions(targetType);
                            // 恢复筛选选择
                            restoreFilterSelectionsForType(typeId);
                        }

                        // 标记该类型已加载过
                        isVideoTypeLoaded.put(typeId, true);
                    } else {
                        removeLoadingFooter();

                        List<VideoModel> newVideos = response.body().getVideoList();
                        if (newVideos != null && !newVideos.isEmpty()) {
                            // Taken after the loading footer has been removed and before the new
                            // items are added. For example, a count of 30 and 18 new videos
                            // notifies an insert of 18 at position 30.
                            int startPosition = videoAdapter.getItemCount();
                            videoList.addAll(newVideos);
                            videoAdapter.notifyItemRangeInserted(startPosition, newVideos.size());
                        }

                        // currentPage advances even when the returned page is empty, so the next
                        // bottom scroll requests the page after it.
                        currentPage = page;
                    }
                } else {
                    // Failure leaves videoList and currentPage unchanged; only the footer and the
                    // spinner are cleared.
                    removeLoadingFooter();
                    if (progressBarLoading != null) {
                        progressBarLoading.setVisibility(View.GONE);
                    }
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "视频数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                }

                isLoading = false;
            }

            @Override
            public void onFailure(Call<VideoListResponse> call, Throwable t) {
                // The network-failure path has no stale-type check and shows its toast for
                // whichever type the request was for.
                removeLoadingFooter();
                if (progressBarLoading != null) {
                    progressBarLoading.setVisibility(View.GONE);
                }
                if (getContext() != null) {
                    Toast.makeText(getContext(), "视频网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
                isLoading = false;
            }
        });
    }

    /**
     * Tries DataPreloader's recommend response first and goes to the network only when that
     * response is null or its code is not 1. Both paths end in processRecommendData.
     */
    private void loadRecommendData() {
        isLoading = true;

        // 尝试使用预加载的数据
        RecommendResponse preloadedData = DataPreloader.getInstance().consumeRecommendData();
        if (preloadedData != null && preloadedData.getCode() == 1) {
            processRecommendData(preloadedData);
            isLoading = false;
            return;
        }

        // 预加载数据不存在或失败，发起网络请求
        ApiClient.getApiService().getRecommendData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().getCode() == 1) {

                    processRecommendData(response.body());

                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "推荐数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                    if (progressBarLoading != null) {
                        progressBarLoading.setVisibility(View.GONE);
                    }
                    // Without recommend data the screen falls back to the text-row category view
                    // in the latest list.
                    hideRecommendView();
                    showCategoryView();
                }
                isLoading = false;
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "推荐网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    if (progressBarLoading != null) {
                        progressBarLoading.setVisibility(View.GONE);
                    }
                }
                hideRecommendView();
                showCategoryView();
                isLoading = false;
            }
        });
    }

    /**
     * The common sink for preloaded and network recommend data. It hides the global spinner
     * started by loadDataIfNeeded and sets isSirenLoaded to false, since the shared adapter now
     * holds recommend items.
     */
    private void processRecommendData(RecommendResponse recommendResponse) {
        List<RecommendResponse.RecommendItem> items = recommendResponse.getList();
        recommendItems.clear();
        if (items != null) {
            recommendItems.addAll(items);

            // 智能预加载：提取视频封面URL
            preloadAllRecommendImages(items);
        }

        showRecommendView();
        if (progressBarLoading != null) {
            progressBarLoading.setVisibility(View.GONE);
        }

        isFirstContentLoad = false; // 标记不再是首次加载内容
        isRecommendLoaded = true;
        isSirenLoaded = false;
    }

    /**
     * 预加载推荐数据中的视频封面图片（最多18张）
     */
    private void preloadAllRecommendImages(List<RecommendResponse.RecommendItem> items) {
        // Requires a context, because Glide preloading needs one; returns early if the fragment is
        // detached.
        if (items == null || items.isEmpty() || getContext() == null) {
            return;
        }

        List<String> allImageUrls = new ArrayList<>();
        int totalCount = 0;
        // Cover URLs are collected in feed order across all groups, skipping null or empty ones.
        // For example, groups with 12 and 10 covers give 12 + 6 = 18 URLs, and the rest are not
        // preloaded.
        final int MAX_PRELOAD_COUNT = 18;  // 预加载上限

        // 按顺序收集所有图片URL
        for (RecommendResponse.RecommendItem item : items) {
            // 超过上限，停止收集
            if (totalCount >= MAX_PRELOAD_COUNT) break;

            if (item.getVideoList() != null) {
                for (VideoModel video : item.getVideoList()) {
                    // 再次检查，避免当前item处理到一半超过限制
                    if (totalCount >= MAX_PRELOAD_COUNT) break;

                    if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                        allImageUrls.add(video.getVodPic());
                        totalCount++;
                    }
                }
            }
        }

        // 一次性预加载所有图片到内存
        if (!allImageUrls.isEmpty()) {
            Log.d("HomeFragment", "智能预加载: " + allImageUrls.size() + "张");

            // All collected URLs are handed over in one call at HIGH priority, ahead of the
            // LOW-priority blurred banner background.
            GlideUtils.preloadAllAtOnce(getContext(), allImageUrls, Priority.HIGH);
        }
    }

    /**
     * On an empty list or any failure the siren view is hidden, the category fallback is shown and
     * recommendItems are put back into the shared adapter.
     */
    private void loadSirenData() {
        isLoading = true;

        ApiClient.getApiService().getSirenData().enqueue(new Callback<RecommendResponse>() {
            @Override
            public void onResponse(Call<RecommendResponse> call, Response<RecommendResponse> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().getCode() == 1) {

                    // 从顶层list中获取数据
                    List<RecommendResponse.RecommendItem> items = response.body().getList();
                    // An empty list is reported as no content rather than shown as an empty feed.
                    if (items != null && !items.isEmpty()) {
                        sirenItems.clear();
                        sirenItems.addAll(items);

                        showSirenView();
                        isSirenLoaded = true;
                    } else {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), "暂无私人定制内容", Toast.LENGTH_SHORT).show();
                        }
                        hideSirenView();
                        showCategoryView();
                        isSirenLoaded = false;
                        // 恢复推荐数据
                        recommendAdapter.setItems(recommendItems);
                        recommendAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "私人定制数据加载失败", Toast.LENGTH_SHORT).show();
                    }
                    hideSirenView();
                    showCategoryView();
                    isSirenLoaded = false;
                    // 恢复推荐数据
                    recommendAdapter.setItems(recommendItems);
                    recommendAdapter.notifyDataSetChanged();
                }
                isLoading = false;
            }

            @Override
            public void onFailure(Call<RecommendResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "私人定制网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
                hideSirenView();
                showCategoryView();
                isSirenLoaded = false;
                // 恢复推荐数据
                recommendAdapter.setItems(recommendItems);
                recommendAdapter.notifyDataSetChanged();
                isLoading = false;
            }
        });
    }

    /**
     * Shows the loading footer at once, then waits 1500 ms before requesting. Type and filters are
     * read when the delayed task runs, so a tab switch during the wait pages the new type.
     */
    private void loadMoreVideos() {
        if (!isShowingVideos || isLoading) return;

        isLoading = true;

        // The footer is added only once; the insert is reported at the last index after the
        // adapter reports loading-more.
        if (!videoAdapter.isLoadingMore()) {
            videoAdapter.setLoadingMore(true);
            videoAdapter.notifyItemInserted(videoAdapter.getItemCount() - 1);
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Nothing is requested if the fragment has been detached during the delay.
            if (getContext() == null) return;

            String classFilter = selectedClassByType.getOrDefault(currentTypeId, "");
            String areaFilter = selectedAreaByType.getOrDefault(currentTypeId, "");
            String yearFilter = selectedYearByType.getOrDefault(currentTypeId, "");
            String orderBy = selectedOrderByType.getOrDefault(currentTypeId, "");

            loadVideoList(currentTypeId, currentPage + 1, classFilter, areaFilter, yearFilter, orderBy);
        }, 1500);
    }

    /**
     * Uses the preloaded navigation response when its code is 1. On success the global spinner
     * stays visible for the recommend load to hide; failures hide it here.
     */
    private void loadNavigationData() {
        // 尝试使用预加载的数据
        NavResponse preloadedData = DataPreloader.getInstance().consumeNavData();
        if (preloadedData != null && preloadedData.getCode() == 1) {
            processNavData(preloadedData);
            return;
        }

        // 预加载数据不存在或失败，发起网络请求
        ApiClient.getApiService().getNavigationData().enqueue(new Callback<NavResponse>() {
            @Override
            public void onResponse(Call<NavResponse> call, Response<NavResponse> response) {
                if (response.isSuccessful() && response.body() != null &&
                        response.body().getCode() == 1) {

                    processNavData(response.body());

                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "分类数据加载失败", Toast.LENGTH_SHORT).show();
                        if (progressBarLoading != null) {
                            progressBarLoading.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<NavResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "分类网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    if (progressBarLoading != null) {
                        progressBarLoading.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the strip in place: the -1 recommend entry first, then the server categories, then
     * the -2 entry at index 1 if it was present before and siren data is still available.
     */
    private void processNavData(NavResponse navResponse) {
        // 在清空列表前，检查是否已存在私人定制标记
        boolean hadSiren = false;
        for (TypeModel type : typeList) {
            if (type.getTypeId() == -2) {
                hadSiren = true;
                break;
            }
        }

        typeList.clear();

        // 添加推荐项 (TypeId=-1)
        TypeModel recommendType = new TypeModel();
        recommendType.setTypeId(-1);
        recommendType.setTypeName("推荐");
        typeList.add(recommendType);

        // 添加API返回的分类
        typeList.addAll(navResponse.getTypeList());

        // 如果之前有私人定制且有数据，重新插入到推荐后面
        if (hadSiren && hasSirenData) {
            // typeList no longer contains -2 here, so the duplicate check in
            // addSirenTypeToNavigation passes and the entry goes to index 1.
            addSirenTypeToNavigation();
        }

        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Makes one text row per strip entry, including the synthetic -1 and -2 entries.
     */
    private void updateLatestContent() {
        latestContentList.clear();

        for (int i = 0; i < typeList.size(); i++) {
            TypeModel type = typeList.get(i);
            latestContentList.add("最新内容: " + type.getTypeName());
        }

        contentAdapter.notifyDataSetChanged();
    }

    /**
     * Hands the type's extend data to videoAdapter, which uses it for the filter options above the
     * grid.
     */
    private void showFilterOptions(TypeModel typeModel) {
        TypeExtend typeExtend = typeModel.getTypeExtend();
        videoAdapter.setTypeExtend(typeExtend);
    }

    /**
     * Any dimension without a saved position falls back to 0 before the three positions are
     * applied together.
     */
    private void restoreFilterSelectionsForType(int typeId) {
        int classPosition = selectedClassPositionByType.getOrDefault(typeId, 0);
        int areaPosition = selectedAreaPositionByType.getOrDefault(typeId, 0);
        int yearPosition = selectedYearPositionByType.getOrDefault(typeId, 0);

        videoAdapter.setSelectedPositions(classPosition, areaPosition, yearPosition);
    }

    /**
     * The footer index is read while the footer is still counted, then the flag is cleared and
     * that index is reported as removed.
     */
    private void removeLoadingFooter() {
        if (videoAdapter.isLoadingMore()) {
            int loadingFooterPosition = videoAdapter.getItemCount() - 1;
            videoAdapter.setLoadingMore(false);
            videoAdapter.notifyItemRemoved(loadingFooterPosition);
        }
    }

    /**
     * Drops both the cached page 1 and all filter state for one type; isVideoTypeLoaded is left as
     * it is, but the missing cache entry still forces a reload on the next tap.
     */
    private void clearTypeCache(int typeId) {
        if (videoCache.containsKey(typeId)) {
            videoCache.remove(typeId);
        }

        selectedClassByType.remove(typeId);
        selectedAreaByType.remove(typeId);
        selectedYearByType.remove(typeId);
        selectedOrderByType.remove(typeId);
        selectedClassPositionByType.remove(typeId);
        selectedAreaPositionByType.remove(typeId);
        selectedYearPositionByType.remove(typeId);
    }

    /**
     * Clears the cache and filter maps for every type. The tap handler needs both a cache entry
     * and the loaded flag, so every category reloads page 1 with no filters.
     */
    private void clearAllCache() {
        videoCache.clear();
        selectedClassByType.clear();
        selectedAreaByType.clear();
        selectedYearByType.clear();
        selectedOrderByType.clear();
        selectedClassPositionByType.clear();
        selectedAreaPositionByType.clear();
        selectedYearPositionByType.clear();
    }
}
