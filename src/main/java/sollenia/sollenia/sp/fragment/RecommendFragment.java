/*
 * Shows a video browser with two modes over one shared list: discover, a three-column grid with
 * per-category filters, and ranking, a single-column list. Both category bars are filled from the
 * same navigation response, which is fetched once asynchronously and once on a background thread;
 * either answer may select a category and load page 1 while no video request has been sent yet.
 * Every video fetch goes through loadVideoData, which records the requested type, mode and page so
 * that an answer arriving after the user has left that category, mode or page is dropped. Page 1
 * of each category is cached per mode with its page count, and scrolling near the end requests the
 * next page until totalPage is reached.
 */
package sollenia.sollenia.sp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sollenia.sollenia.sp.Activity.SouActivity;
import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.adapter.CategoryAdapter;
import sollenia.sollenia.sp.adapter.PaihangAdapter;
import sollenia.sollenia.sp.adapter.RecommendVideoAdapter;
import sollenia.sollenia.sp.api.ApiClient;
import sollenia.sollenia.sp.model.NavResponse;
import sollenia.sollenia.sp.model.TypeExtend;
import sollenia.sollenia.sp.model.TypeModel;
import sollenia.sollenia.sp.model.VideoListResponse;
import sollenia.sollenia.sp.model.VideoModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 推荐Fragment，支持发现和排行两种模式
 */
public class RecommendFragment extends Fragment {

    /**
     * Only one category bar is visible at a time, switched with the mode, while recyclerViewVideos
     * is shared and swaps its layout manager and adapter on each mode change.
     */
    private RecyclerView recyclerViewCategoriesDiscover;
    private RecyclerView recyclerViewCategoriesRanking;
    private RecyclerView recyclerViewVideos;
    private TextView tvDiscover;
    private TextView tvRanking;
    private ImageView all_recommend_search;

    private CategoryAdapter discoverCategoryAdapter;
    private CategoryAdapter rankingCategoryAdapter;
    private RecommendVideoAdapter videoAdapter;
    private PaihangAdapter paihangAdapter;

    /**
     * Both managers are created once and reused across mode switches; the scroll listener casts to
     * whichever one matches isDiscoverMode.
     */
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;

    /**
     * These lists are handed to the adapters in initViews, so they are only changed in place with
     * clear and addAll, followed by a notify call, and never reassigned.
     */
    private List<TypeModel> discoverTypeList;
    private List<TypeModel> rankingTypeList;
    private List<VideoModel> videoList;
    private List<VideoModel> paihangList;

    // 发现模式和排行模式按分类ID缓存的视频列表
    private Map<Integer, List<VideoModel>> videoCache;
    private Map<Integer, List<VideoModel>> paihangCache;
    // 缓存第一页时对应的总页数，命中缓存时恢复
    private Map<Integer, Integer> videoCachePageCount = new HashMap<>();
    private Map<Integer, Integer> paihangCachePageCount = new HashMap<>();

    // 当前模式：true=发现模式，false=排行模式
    private boolean isDiscoverMode = true;

    // 当前选择的分类ID
    private int currentSelectedTypeId = 0;

    // 筛选条件（按分类ID存储）
    private Map<Integer, String> selectedClassByType = new HashMap<>();
    private Map<Integer, String> selectedAreaByType = new HashMap<>();
    private Map<Integer, String> selectedYearByType = new HashMap<>();
    private Map<Integer, String> selectedOrderByType = new HashMap<>();
    
    // 记住每个类型的筛选位置
    private Map<Integer, Integer> selectedClassPositionByType = new HashMap<>();
    /**
     * The order filter has no position map; only its value in selectedOrderByType is kept.
     */
    private Map<Integer, Integer> selectedAreaPositionByType = new HashMap<>();
    private Map<Integer, Integer> selectedYearPositionByType = new HashMap<>();

    // 分页相关
    private int currentPage = 1;
    /**
     * Replaced by each successful answer's page count or by the count stored with a cached page;
     * scroll loading stops once currentPage reaches it.
     */
    private int totalPage = 1;
    /**
     * Set just before a video request is sent and cleared when its answer is handled; while set,
     * the scroll listener and loadMoreVideos send no further page request.
     */
    private boolean isLoading = false;
    // Only the latest video request's answer is shown. An older one, such as a category left
    // before it answered, is dropped.
    private Call<VideoListResponse> latestVideoCall;

    // 数据加载状态
    private boolean isDataLoaded = false;
    /**
     * isDataLoaded makes later calls skip the asynchronous navigation fetch until reloadData
     * clears it; isLoadingInBackground is set while the background thread runs, so a second call
     * starts no other thread.
     */
    private boolean isLoadingInBackground = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);

        // initViews must run first, because it creates the lists and adapters that the navigation
        // answers fill.
        initViews(view);
        loadDataWithBackgroundRefresh();

        return view;
    }

    /**
     * Finds the views, builds both category bars and both video adapters, and wires every
     * listener; the starting layout is chosen from isDiscoverMode.
     */
    private void initViews(View view) {
        recyclerViewCategoriesDiscover = view.findViewById(R.id.recycler_view_categories_discover);
        recyclerViewCategoriesRanking = view.findViewById(R.id.recycler_view_categories_ranking);
        recyclerViewVideos = view.findViewById(R.id.recycler_view_videos);
        tvDiscover = view.findViewById(R.id.tv_discover);
        tvRanking = view.findViewById(R.id.tv_ranking);
        all_recommend_search = view.findViewById(R.id.all_recommend_search);

        // 初始化缓存
        videoCache = new HashMap<>();
        paihangCache = new HashMap<>();

        // 设置分类RecyclerView（使用水平布局）
        recyclerViewCategoriesDiscover.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerViewCategoriesRanking.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // 禁用RecyclerView的动画
        recyclerViewCategoriesDiscover.setItemAnimator(null);
        recyclerViewCategoriesRanking.setItemAnimator(null);

        discoverTypeList = new ArrayList<>();
        rankingTypeList = new ArrayList<>();
        // Each bar has its own adapter instance and so its own selected position, even though both
        // are filled from the same type list.
        discoverCategoryAdapter = new CategoryAdapter(getContext(), discoverTypeList);
        rankingCategoryAdapter = new CategoryAdapter(getContext(), rankingTypeList);
        recyclerViewCategoriesDiscover.setAdapter(discoverCategoryAdapter);
        recyclerViewCategoriesRanking.setAdapter(rankingCategoryAdapter);

        // 设置视频RecyclerView
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        linearLayoutManager = new LinearLayoutManager(getContext());

        videoList = new ArrayList<>();
        paihangList = new ArrayList<>();

        videoAdapter = new RecommendVideoAdapter(getContext(), videoList);
        paihangAdapter = new PaihangAdapter(getContext(), paihangList);

        // 设置筛选变化监听器
        videoAdapter.setOnFilterChangeListener((classSelected, areaSelected, yearSelected, orderSelected) -> {
            // 更新筛选条件（按分类ID存储）
            if (classSelected != null) {
                // A null argument leaves the stored value for that filter unchanged, so only the
                // filters passed in are replaced for the current category.
                selectedClassByType.put(currentSelectedTypeId, classSelected);
            }
            if (areaSelected != null) {
                selectedAreaByType.put(currentSelectedTypeId, areaSelected);
            }
            if (yearSelected != null) {
                selectedYearByType.put(currentSelectedTypeId, yearSelected);
            }
            if (orderSelected != null) {
                selectedOrderByType.put(currentSelectedTypeId, orderSelected);
            }
            
            // 同时记住筛选位置
            selectedClassPositionByType.put(currentSelectedTypeId, videoAdapter.getSelectedClassPosition());
            selectedAreaPositionByType.put(currentSelectedTypeId, videoAdapter.getSelectedAreaPosition());
            selectedYearPositionByType.put(currentSelectedTypeId, videoAdapter.getSelectedYearPosition());

            // 重置页码并重新加载
            currentPage = 1;
            // With resetPage true the answer replaces the list, and page 1 in videoCache for this
            // category is overwritten with the filtered result.
            loadVideoData(currentSelectedTypeId, true);
        });

        // 设置视频点击监听器
        videoAdapter.setOnItemClickListener(video -> {
            // Both video adapters open the player with the same two extras, video_id and
            // video_name.
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("video_id", video.getVodId());
            intent.putExtra("video_name", video.getVodName());
            startActivity(intent);
        });

        all_recommend_search.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SouActivity.class);
            startActivity(intent);
        });

        // 设置排行视频点击监听器
        paihangAdapter.setOnItemClickListener(video -> {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("video_id", video.getVodId());
            intent.putExtra("video_name", video.getVodName());
            startActivity(intent);
        });

        // 默认显示发现模式
        if (isDiscoverMode) {
            // The layout follows the current value of isDiscoverMode, which is true unless a tab
            // click has changed it.
            recyclerViewVideos.setLayoutManager(gridLayoutManager);
            recyclerViewVideos.setAdapter(videoAdapter);
            recyclerViewCategoriesDiscover.setVisibility(View.VISIBLE);
            recyclerViewCategoriesRanking.setVisibility(View.GONE);
        } else {
            recyclerViewVideos.setLayoutManager(linearLayoutManager);
            recyclerViewVideos.setAdapter(paihangAdapter);
            recyclerViewCategoriesDiscover.setVisibility(View.GONE);
            recyclerViewCategoriesRanking.setVisibility(View.VISIBLE);
        }

        // 设置视图缓存数量并禁用动画
        recyclerViewVideos.setItemViewCacheSize(12);
        recyclerViewVideos.setItemAnimator(null);

        // 设置滚动监听器（用于分页加载）
        recyclerViewVideos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // No page is requested while any video request is still out.
                if (isLoading) return;

                if (isDiscoverMode) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        // Despite its name this is the total item count; the next page is
                        // requested once the last visible position is within six of the end, e.g.
                        // 30 items and last visible position 24 gives 24 >= 24.
                        int visibleItemCount = layoutManager.getItemCount();
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        if (lastVisibleItemPosition >= visibleItemCount - 6) {
                            // totalPage starts at 1, so nothing beyond page 1 is fetched until an
                            // answer or a cache hit sets the real page count.
                            if (currentPage < totalPage) {
                                loadMoreVideos();
                            }
                        }
                    }
                } else {
                    // Same rule for the ranking list; every mode switch that sets isDiscoverMode
                    // to false also installs linearLayoutManager, so the cast matches.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int visibleItemCount = layoutManager.getItemCount();
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        if (lastVisibleItemPosition >= visibleItemCount - 6) {
                            if (currentPage < totalPage) {
                                loadMoreVideos();
                            }
                        }
                    }
                }
            }
        });

        // 设置发现/排行标签点击监听器
        tvDiscover.setOnClickListener(v -> {
            // A click on the tab that is already active does nothing.
            if (isDiscoverMode) return;

            isDiscoverMode = true;
            tvDiscover.setTextColor(getResources().getColor(R.color.teal_200));
            tvRanking.setTextColor(getResources().getColor(R.color.light_gray));

            recyclerViewVideos.setLayoutManager(gridLayoutManager);
            recyclerViewVideos.setAdapter(videoAdapter);
            recyclerViewCategoriesDiscover.setVisibility(View.VISIBLE);
            recyclerViewCategoriesRanking.setVisibility(View.GONE);

            // Returning to discover always refetches, from the network, the type that the discover
            // bar highlights.
            if (!discoverTypeList.isEmpty()) {
                // getSelectedPosition indexes into discoverTypeList, so the discover bar's
                // selection must lie within the list's current size.
                currentSelectedTypeId = discoverTypeList.get(discoverCategoryAdapter.getSelectedPosition()).getTypeId();
                loadVideoData(currentSelectedTypeId, true);
            }
        });

        tvRanking.setOnClickListener(v -> {
            if (!isDiscoverMode) return;

            isDiscoverMode = false;
            tvRanking.setTextColor(getResources().getColor(R.color.teal_200));
            tvDiscover.setTextColor(getResources().getColor(R.color.light_gray));

            recyclerViewVideos.setLayoutManager(linearLayoutManager);
            recyclerViewVideos.setAdapter(paihangAdapter);
            recyclerViewCategoriesDiscover.setVisibility(View.GONE);
            recyclerViewCategoriesRanking.setVisibility(View.VISIBLE);

            // 排行模式选择排行分类栏选中的分类（默认第一个）
            if (rankingTypeList != null && !rankingTypeList.isEmpty()) {
                int selected = rankingTypeList.get(rankingCategoryAdapter.getSelectedPosition()).getTypeId();
                currentSelectedTypeId = selected;
                // currentPage is reset here, so the load below, called with resetPage false, still
                // asks for page 1, and a cached list restarts paging from page 2.
                currentPage = 1;

                if (paihangCache.containsKey(selected)) {
                    // 使用缓存数据
                    paihangList.clear();
                    paihangList.addAll(paihangCache.get(selected));
                    // The page count is stored together with each cached list in loadVideoData, so
                    // this lookup finds a value whenever the cache does.
                    totalPage = paihangCachePageCount.get(selected);
                    paihangAdapter.notifyDataSetChanged();
                } else {
                    // 重新加载数据
                    loadVideoData(selected, false);
                }
            }
        });


        // 设置发现模式分类点击监听器
        discoverCategoryAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            // Before switching, the filter positions of the category being left are saved, skipped
            // while the id is still 0 before any selection, so returning to it can restore them.
            @Override
            public void onItemClick(TypeModel type) {
                // 保存之前分类的筛选状态
                if (currentSelectedTypeId != 0) {
                    // 保存筛选位置到Map中
                    selectedClassPositionByType.put(currentSelectedTypeId, videoAdapter.getSelectedClassPosition());
                    selectedAreaPositionByType.put(currentSelectedTypeId, videoAdapter.getSelectedAreaPosition());
                    selectedYearPositionByType.put(currentSelectedTypeId, videoAdapter.getSelectedYearPosition());
                }
                
                // The id changes before the cache check, so an answer still pending for the
                // previous category fails its type check and is dropped.
                currentSelectedTypeId = type.getTypeId();
                currentPage = 1;

                if (videoCache.containsKey(currentSelectedTypeId)) {
                    // 使用缓存数据
                    videoList.clear();
                    videoList.addAll(videoCache.get(currentSelectedTypeId));
                    // The cached page 1 and its page count let scrolling continue with page 2;
                    // filter options are then reset for this type and the saved positions applied
                    // after them.
                    totalPage = videoCachePageCount.get(currentSelectedTypeId);
                    videoAdapter.notifyDataSetChanged();

                    // 更新筛选选项
                    showFilterOptions(type);
                    
                    // 恢复该分类之前的筛选位置
                    restoreFilterSelectionsForType(currentSelectedTypeId);
                } else {
                    // 重新加载数据
                    loadVideoData(type.getTypeId(), false);
                }
            }
        });

        // 设置排行模式分类点击监听器
        rankingCategoryAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TypeModel type) {
                // Ranking categories keep no filter state; only the list and page count are
                // restored from paihangCache or fetched.
                currentSelectedTypeId = type.getTypeId();
                currentPage = 1;

                if (paihangCache.containsKey(currentSelectedTypeId)) {
                    // 使用缓存数据
                    paihangList.clear();
                    paihangList.addAll(paihangCache.get(currentSelectedTypeId));
                    totalPage = paihangCachePageCount.get(currentSelectedTypeId);
                    paihangAdapter.notifyDataSetChanged();
                } else {
                    // 重新加载数据
                    loadVideoData(type.getTypeId(), false);
                }
            }
        });

        // 初始设置标签颜色
        tvDiscover.setTextColor(getResources().getColor(R.color.teal_200));
        // The initial colours mark discover as active, matching the default mode.
        tvRanking.setTextColor(getResources().getColor(R.color.light_gray));
    }

    /**
     * The navigation data is fetched twice: once asynchronously here, and once on a background
     * thread. Both refresh the category bars, but only an answer that comes before any video
     * request loads page 1 of the selected type, so the second answer leaves the list as it is.
     */
    private void loadDataWithBackgroundRefresh() {
        // 直接加载分类数据
        if (!isDataLoaded) {
            // loadData only enqueues the request, so isDataLoaded is set at once, before any
            // answer, and a failed answer does not clear it.
            loadData();
            isDataLoaded = true;
        }
        
        // 未在后台加载时，启动后台线程刷新分类数据
        if (!isLoadingInBackground) {
            isLoadingInBackground = true;
            // The thread uses a blocking execute; all UI changes are posted back to the main
            // thread inside loadNavigationDataInBackground.
            new Thread(() -> {
                loadNavigationDataInBackground();
                // Cleared after the method returns, whether the fetch succeeded or not.
                isLoadingInBackground = false;
            }).start();
        }
    }
    
    /**
     * Runs on the worker thread; any exception, including network errors from execute, is caught
     * and printed, leaving both bars as they were.
     */
    private void loadNavigationDataInBackground() {
        Call<NavResponse> call = ApiClient.getApiService().getNavigationData();
        try {
            Response<NavResponse> response = call.execute();
            // A body code of 1 is the success marker checked by each response handler in this
            // class.
            if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                // 需要在主线程更新UI
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Both lists receive the same types, so the two bars show identical
                        // categories.
                        discoverTypeList.clear();
                        rankingTypeList.clear();
                        discoverTypeList.addAll(response.body().getTypeList());
                        rankingTypeList.addAll(response.body().getTypeList());
                        discoverCategoryAdapter.notifyDataSetChanged();
                        rankingCategoryAdapter.notifyDataSetChanged();
                        
                        // 如果还没选中分类，默认选中第一个
                        if (currentSelectedTypeId <= 0 && !discoverTypeList.isEmpty()) {
                            currentSelectedTypeId = discoverTypeList.get(0).getTypeId();
                        }
                        
                        // 根据当前模式自动加载视频
                        if (currentSelectedTypeId > 0 && latestVideoCall == null) {
                            loadVideoData(currentSelectedTypeId, true);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isLoadingInBackground = false;
        }
    }

    /**
     * Asynchronous navigation fetch; Retrofit runs this callback on the main thread, so it updates
     * the adapters directly.
     */
    private void loadData() {
        Call<NavResponse> call = ApiClient.getApiService().getNavigationData();
        call.enqueue(new Callback<NavResponse>() {
            @Override
            public void onResponse(Call<NavResponse> call, Response<NavResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    discoverTypeList.clear();
                    rankingTypeList.clear();
                    discoverTypeList.addAll(response.body().getTypeList());
                    rankingTypeList.addAll(response.body().getTypeList());
                    discoverCategoryAdapter.notifyDataSetChanged();
                    rankingCategoryAdapter.notifyDataSetChanged();

                    // 默认选中第一个分类并加载视频
                    if (!discoverTypeList.isEmpty() && latestVideoCall == null) {
                        currentSelectedTypeId = discoverTypeList.get(0).getTypeId();
                        loadVideoData(currentSelectedTypeId, true);
                    }
                } else if (getContext() != null) {
                    // A non-success answer only shows a toast; the bars keep their previous
                    // contents.
                    Toast.makeText(getContext(), "加载分类数据失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<NavResponse> call, Throwable t) {
                if (getContext() != null) {
                    Toast.makeText(getContext(), "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // 重置加载状态并重新加载数据
    public void reloadData() {
        // Clearing both flags lets the asynchronous fetch and a new background thread start again,
        // even while an earlier thread is still running.
        isDataLoaded = false;
        isLoadingInBackground = false;
        loadDataWithBackgroundRefresh();
    }

    private void loadVideoData(int typeId, boolean resetPage) {
        // An id of 0 or below means no category is selected, so nothing is sent.
        if (typeId <= 0) return;

        // With resetPage false the caller's currentPage is used as it stands; loadMoreVideos
        // increments it before calling.
        if (resetPage) {
            currentPage = 1;
        }

        Call<VideoListResponse> call;
        // Filters never set read as empty strings; ranking mode sends none of them.
        String classSelected = selectedClassByType.getOrDefault(typeId, "");
        String areaSelected = selectedAreaByType.getOrDefault(typeId, "");
        String yearSelected = selectedYearByType.getOrDefault(typeId, "");
        String orderSelected = selectedOrderByType.getOrDefault(typeId, "");

        if (isDiscoverMode) {
            // 检查是否有筛选条件
            boolean hasFilters = (classSelected != null && !classSelected.isEmpty() && !"全部".equals(classSelected)) ||
                    (areaSelected != null && !areaSelected.isEmpty() && !"全部".equals(areaSelected)) ||
                    (yearSelected != null && !yearSelected.isEmpty() && !"全部".equals(yearSelected)) ||
                    (orderSelected != null && !orderSelected.isEmpty());

            // The filtered query is used when class, area or year holds something other than empty
            // or 全部, or order is non-empty; e.g. class 全部 with an order set still takes this
            // branch, sending class as an empty string.
            if (hasFilters) {
                // 使用筛选条件查询
                String classParam = (classSelected != null && !"全部".equals(classSelected)) ? classSelected : "";
                // 全部 becomes an empty parameter, the same as an unset filter.
                String areaParam = (areaSelected != null && !"全部".equals(areaSelected)) ? areaSelected : "";
                String yearParam = (yearSelected != null && !"全部".equals(yearSelected)) ? yearSelected : "";
                call = ApiClient.getApiService().getVideoListWithFilters(typeId, currentPage, classParam, areaParam, yearParam, orderSelected);
            } else {
                // 使用基本发现查询
                call = ApiClient.getApiService().getFaxianData(typeId, currentPage);
            }
        } else {
            // 排行模式
            call = ApiClient.getApiService().getPaihangData(typeId, currentPage);
        }

        isLoading = true;
        // The answer goes by the page its request asked for, not by currentPage when it arrives.
        final int page = currentPage;
        // The mode is captured with the page so that an answer arriving after a tab switch can be
        // recognised.
        final boolean discoverMode = isDiscoverMode;
        // From here on only this request's answer is applied; an earlier request still in flight
        // is ignored when it answers.
        latestVideoCall = call;

        call.enqueue(new Callback<VideoListResponse>() {
            @Override
            public void onResponse(Call<VideoListResponse> call, Response<VideoListResponse> response) {
                // An answer from any earlier request returns here without touching the lists or
                // the footer.
                if (call != latestVideoCall) return;
                // The loading footer is removed using the mode at arrival and before the staleness
                // check, so it disappears even when the answer is then dropped.
                if (isDiscoverMode && videoAdapter.isLoadingMore()) {
                    // The footer is taken to be the last adapter position.
                    int position = videoAdapter.getItemCount() - 1;
                    videoAdapter.setLoadingMore(false);
                    videoAdapter.notifyItemRemoved(position);
                } else if (!isDiscoverMode && paihangAdapter.isLoadingMore()) {
                    int position = paihangAdapter.getItemCount() - 1;
                    paihangAdapter.setLoadingMore(false);
                    paihangAdapter.notifyItemRemoved(position);
                }
                // A cached list shown since the request (another category or mode) is left as it is.
                if (typeId != currentSelectedTypeId || discoverMode != isDiscoverMode || page != currentPage) {
                    // isLoading is cleared so that scrolling can request pages for whatever list
                    // is now shown.
                    isLoading = false;
                    return;
                }

                if (response.isSuccessful() && response.body() != null && response.body().getCode() == 1) {
                    // Page 1 replaces the list and stores a separate copy in the cache, so later
                    // pages appended to the shown list do not change the cached page 1.
                    if (page == 1) {
                        // 第一页，清空并设置新数据
                        if (isDiscoverMode) {
                            videoList.clear();
                            videoList.addAll(response.body().getVideoList());
                            // 更新缓存
                            List<VideoModel> cacheList = new ArrayList<>(response.body().getVideoList());
                            videoCache.put(typeId, cacheList);
                            videoCachePageCount.put(typeId, response.body().getPageCount());
                            videoAdapter.notifyDataSetChanged();

                            // 更新筛选选项
                            TypeModel selectedType = null;
                            // The TypeModel is looked up by id to get its filter options; if the
                            // bar no longer holds this id, the options and positions are left
                            // unchanged.
                            for (TypeModel type : discoverTypeList) {
                                if (type.getTypeId() == typeId) {
                                    selectedType = type;
                                    break;
                                }
                            }
                            if (selectedType != null) {
                                showFilterOptions(selectedType);
                                
                                // 恢复筛选选择位置
                                restoreFilterSelectionsForType(typeId);
                            }
                        } else {
                            paihangList.clear();
                            paihangList.addAll(response.body().getVideoList());
                            // 更新缓存
                            List<VideoModel> cacheList = new ArrayList<>(response.body().getVideoList());
                            paihangCache.put(typeId, cacheList);
                            paihangCachePageCount.put(typeId, response.body().getPageCount());
                            paihangAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // 后续页数，追加数据
                        if (isDiscoverMode) {
                            // The inserted range is the change in adapter count around addAll;
                            // e.g. 18 before and 36 after notifies 18 items at position 18.
                            int previousSize = videoAdapter.getItemCount();
                            videoList.addAll(response.body().getVideoList());
                            int currentSize = videoAdapter.getItemCount();
                            videoAdapter.notifyItemRangeInserted(previousSize, currentSize - previousSize);
                        } else {
                            int previousSize = paihangAdapter.getItemCount();
                            paihangList.addAll(response.body().getVideoList());
                            int currentSize = paihangAdapter.getItemCount();
                            paihangAdapter.notifyItemRangeInserted(previousSize, currentSize - previousSize);
                        }
                    }

                    // 更新分页信息
                    totalPage = response.body().getPageCount();
                } else {
                    // A non-success answer leaves the lists, caches and totalPage as they were.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "加载视频数据失败", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached after both success and non-success answers, so scrolling can resume
                // either way.
                isLoading = false;
            }

            @Override
            public void onFailure(Call<VideoListResponse> call, Throwable t) {
                // Failure runs the same footer removal as a success, then shows the error and
                // clears isLoading.
                if (isDiscoverMode && videoAdapter.isLoadingMore()) {
                    int position = videoAdapter.getItemCount() - 1;
                    videoAdapter.setLoadingMore(false);
                    videoAdapter.notifyItemRemoved(position);
                } else if (!isDiscoverMode && paihangAdapter.isLoadingMore()) {
                    int position = paihangAdapter.getItemCount() - 1;
                    paihangAdapter.setLoadingMore(false);
                    paihangAdapter.notifyItemRemoved(position);
                }

                if (getContext() != null) {
                    Toast.makeText(getContext(), "网络请求失败: " + t.getMessage(), Toast.LENGTH_LONG).show();
                }
                isLoading = false;
            }
        });
    }

    /**
     * Shows the footer once, moves to the next page and loads it; e.g. currentPage 2 of totalPage
     * 5 requests page 3, while at page 5 the guard returns.
     */
    private void loadMoreVideos() {
        if (currentPage >= totalPage || isLoading) return;

        if (isDiscoverMode) {
            if (!videoAdapter.isLoadingMore()) {
                videoAdapter.setLoadingMore(true);
                // Notified at the last position, read after the flag is set, where the footer is
                // expected.
                videoAdapter.notifyItemInserted(videoAdapter.getItemCount() - 1);
            }
        } else {
            if (!paihangAdapter.isLoadingMore()) {
                paihangAdapter.setLoadingMore(true);
                paihangAdapter.notifyItemInserted(paihangAdapter.getItemCount() - 1);
            }
        }

        currentPage++;
        // resetPage false keeps the page number just incremented.
        loadVideoData(currentSelectedTypeId, false);
    }

    /**
     * Hands the type's filter options to the discover adapter; the ranking adapter has no filter
     * options.
     */
    private void showFilterOptions(TypeModel type) {
        if (!isDiscoverMode) return; // 只在发现模式下显示筛选选项

        TypeExtend extend = type.getTypeExtend();
        if (extend != null) {
            // A type without extension data clears the adapter's options; either way the whole
            // adapter is redrawn.
            videoAdapter.setTypeExtend(extend);
            videoAdapter.notifyDataSetChanged();
        } else {
            videoAdapter.setTypeExtend(null);
            videoAdapter.notifyDataSetChanged();
        }
    }
    
    // 恢复筛选选择位置
    private void restoreFilterSelectionsForType(int typeId) {
        // 获取该分类之前的筛选位置
        int classPos = selectedClassPositionByType.getOrDefault(typeId, 0);
        // Each position falls back to 0 for a type with no saved state.
        int areaPos = selectedAreaPositionByType.getOrDefault(typeId, 0);
        int yearPos = selectedYearPositionByType.getOrDefault(typeId, 0);
        
        // 设置到视频适配器中
        videoAdapter.setSelectedPositions(classPos, areaPos, yearPos);
    }

    /**
     * performClick runs the tab's listener, so the switch takes the same path as a tap; before the
     * view exists the call does nothing.
     */
    public void activateRankingTab() {
        if (tvRanking != null) {
            tvRanking.performClick();
        }
    }

    /**
     * Same as activateRankingTab; switching back to discover always refetches the highlighted
     * category.
     */
    public void activateDiscoverTab() {
        if (tvDiscover != null) {
            tvDiscover.performClick();
        }
    }
}
