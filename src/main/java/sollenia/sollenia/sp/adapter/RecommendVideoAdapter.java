/*
 * Shows a grid of video cards that can have one filter header row before the videos and one
 * loading footer row after them. The adapter position is mapped to a list index in the same way by
 * getItemCount, getItemViewType and onBindViewHolder: the header is position 0 only while
 * typeExtend is non-null, and the footer is the last position only while isLoadingMore is true.
 * Binding the header turns comma-separated strings from typeExtend into three horizontal chip
 * lists. A tap in one list stores its index and reports that one dimension through
 * OnFilterChangeListener. The chosen indices are kept in fields, so they survive rebinding and can
 * be pushed into the child adapters later. Neither setTypeExtend nor setLoadingMore notifies the
 * RecyclerView, so the caller must refresh after either one, because both change the item count
 * and shift positions.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.TypeExtend;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.utils.GlideUtils;

public class RecommendVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns these codes, and onCreateViewHolder and the grid span lookup branch
     * on them.
     */
    private static final int TYPE_FILTER = 0; // 筛选栏
    private static final int TYPE_VIDEO = 1;  // 视频项
    private static final int TYPE_LOADING = 2; // 加载提示

    private Context context;
    private List<VideoModel> videoList;
    /**
     * A non-null value adds the header row at position 0 and shifts every video down by one; null
     * means no header, and the adapter position equals the list index.
     */
    private TypeExtend typeExtend;
    private OnItemClickListener listener;
    private OnFilterChangeListener filterChangeListener;

    /**
     * While true, one extra footer row is counted as the last adapter position.
     */
    private boolean isLoadingMore = false;

    // Glide请求管理器
    private RequestManager glideRequestManager;

    // 三个筛选列表的适配器与选中位置
    private RecommendFilterAdapter classAdapter;
    private RecommendFilterAdapter areaAdapter;
    private RecommendFilterAdapter yearAdapter;

    /**
     * These are indices into the chip lists built in setupFilterLayout, where index 0 is always
     * the prepended "全部" entry. They live here so each rebind of the header can restore them.
     */
    private int selectedClassPosition = 0;
    private int selectedAreaPosition = 0;
    private int selectedYearPosition = 0;
    private int selectedSortButton = -1;

    public RecommendVideoAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    public void setTypeExtend(TypeExtend typeExtend) {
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

    public void setLoadingMore(boolean loadingMore) {
        this.isLoadingMore = loadingMore;
    }

    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    /**
     * The child adapters exist only after the header has been bound once. Before that, only the
     * fields are stored, and setupFilterLayout applies them on the first bind.
     */
    public void setSelectedPositions(int classPos, int areaPos, int yearPos) {
        this.selectedClassPosition = classPos;
        this.selectedAreaPosition = areaPos;
        this.selectedYearPosition = yearPos;

        // 同步子适配器选中状态
        if (classAdapter != null) classAdapter.setSelectedPosition(classPos);
        if (areaAdapter != null) areaAdapter.setSelectedPosition(areaPos);
        if (yearAdapter != null) yearAdapter.setSelectedPosition(yearPos);
    }

    // 获取当前选中位置
    public int getSelectedClassPosition() {
        return selectedClassPosition;
    }

    public int getSelectedAreaPosition() {
        return selectedAreaPosition;
    }

    public int getSelectedYearPosition() {
        return selectedYearPosition;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is checked first so the last row is always the loader. For example, with a
        // header, 10 videos and loading on, the count is 12: position 0 is the header, 1 to 10 are
        // videos, and 11 is the loader. With no header and an empty list, position 0 is the
        // loader.
        if (isLoadingMore && position == getItemCount() - 1) {
            return TYPE_LOADING;
        }
        if (position == 0 && typeExtend != null) {
            return TYPE_FILTER;
        }
        return TYPE_VIDEO;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_LOADING) {
            // 加载项不需要绑定数据
            return;
        }

        if (holder.getItemViewType() == TYPE_FILTER) {
            FilterViewHolder filterHolder = (FilterViewHolder) holder;
            setupFilterLayout(filterHolder.itemView);
        } else {
            // TYPE_VIDEO
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // This removes the header offset: with a header, adapter position 1 maps to videoList
            // index 0.
            int videoPosition = position;
            if (typeExtend != null) {
                videoPosition = position - 1;
            }

            // The bounds check skips a position that no longer matches the list. The click
            // listener is then cleared so a recycled holder does not open the video it showed
            // before.
            if (videoPosition >= 0 && videoPosition < videoList.size()) {
                VideoModel video = videoList.get(videoPosition);

                videoHolder.titleText.setText(video.getVodName());
                // A null score is shown as "0.0"; an empty score string is shown as it is.
                videoHolder.scoreText.setText("评分: " + (video.getVodScore() != null ? video.getVodScore() : "0.0"));
                videoHolder.remarksText.setText(video.getVodRemarks() != null ? video.getVodRemarks() : "");

                // A cover is requested only for a non-empty URL, using the request manager created
                // in onAttachedToRecyclerView.
                if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                    GlideUtils.loadVideoCover(glideRequestManager, videoHolder.posterImage, video.getVodPic());
                } else {
                    // The placeholder is set explicitly so a recycled holder does not keep the
                    // previous video's cover.
                    videoHolder.posterImage.setImageResource(R.drawable.ic_video_placeholder);
                }

                // The lambda captures the VideoModel bound at this moment, not the position, so a
                // later shift of positions does not change what a tap reports.
                videoHolder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onItemClick(video);
                    }
                });
            } else {
                // 处理索引越界情况，清除点击监听器
                videoHolder.itemView.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 20 videos with a header and loading on gives 22.
        int count = videoList.size();
        if (typeExtend != null) {
            count += 1; // 添加筛选栏项
        }
        if (isLoadingMore) {
            count += 1; // 添加加载提示项
        }
        return count;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // 初始化Glide请求管理器
        try {
            // Glide.with(view) ties the requests to the view's lifecycle. If it throws, the field
            // stays null, and the scroll listener below skips its calls.
            glideRequestManager = Glide.with(recyclerView);
        } catch (Exception e) {
            glideRequestManager = null;
        }

        // 设置RecyclerView性能参数
        recyclerView.setItemViewCacheSize(20); // 增加缓存大小
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // 滚动时恢复图片请求
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (glideRequestManager != null) {
                    glideRequestManager.resumeRequests();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (glideRequestManager != null) {
                    glideRequestManager.resumeRequests();
                }
            }
        });

        // 如果使用GridLayoutManager，设置跨度大小查找器
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setItemPrefetchEnabled(true);
            gridLayoutManager.setInitialPrefetchItemCount(6);
            // The header and the loader fill a whole row, and each video takes one cell. For
            // example, with a span count of 3 the header fills the row, then videos sit three per
            // row.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    switch (viewType) {
                        case TYPE_FILTER:
                        case TYPE_LOADING:
                            return gridLayoutManager.getSpanCount();
                        case TYPE_VIDEO:
                        default:
                            return 1;
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any code other than the filter or loading code inflates a video card.
        if (viewType == TYPE_FILTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_shaixuan, parent, false);
            return new FilterViewHolder(view);
        } else if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading_footer, parent, false);
            return new LoadingViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_video_grid, parent, false);
            return new VideoViewHolder(view);
        }
    }

    /**
     * Each bind rebuilds all three lists and creates new child adapters, replacing the cached
     * adapter fields that setSelectedPositions and resetFilterSelections write to.
     */
    private void setupFilterLayout(View filterView) {
        if (typeExtend == null) return;

        RecyclerView rvClass = filterView.findViewById(R.id.recycler_view_class);
        RecyclerView rvArea = filterView.findViewById(R.id.recycler_view_area);
        RecyclerView rvYear = filterView.findViewById(R.id.recycler_view_year);

        // 构建筛选数据
        List<String> classList = new ArrayList<>();
        classList.add("全部");
        // The value is split on commas and each piece is trimmed. For example, "动作, 喜剧" gives
        // ["全部", "动作", "喜剧"]. Trailing empty pieces are dropped by split, but "a,,b" keeps an
        // empty entry in the middle.
        if (typeExtend.getClassType() != null && !typeExtend.getClassType().isEmpty()) {
            String[] classTypes = typeExtend.getClassType().split(",");
            for (String classType : classTypes) {
                classList.add(classType.trim());
            }
        }

        List<String> areaList = new ArrayList<>();
        areaList.add("全部");
        if (typeExtend.getArea() != null && !typeExtend.getArea().isEmpty()) {
            String[] areaListData = typeExtend.getArea().split(",");
            for (String area : areaListData) {
                areaList.add(area.trim());
            }
        }

        List<String> yearList = new ArrayList<>();
        yearList.add("全部");
        if (typeExtend.getYear() != null && !typeExtend.getYear().isEmpty()) {
            String[] years = typeExtend.getYear().split(",");
            for (String year : years) {
                yearList.add(year.trim());
            }
        }

        // 设置适配器（缓存为字段以便同步选中状态）
        classAdapter = new RecommendFilterAdapter(context, classList, RecommendFilterAdapter.FILTER_TYPE_CLASS, (value, type, position) -> {
            selectedClassPosition = position;
            String filterValue = "全部".equals(value) ? "" : value;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(filterValue, null, null, null);
            }
        });

        // The area callback follows the same pattern, with only the second argument non-null.
        areaAdapter = new RecommendFilterAdapter(context, areaList, RecommendFilterAdapter.FILTER_TYPE_AREA, (value, type, position) -> {
            selectedAreaPosition = position;
            String filterValue = "全部".equals(value) ? "" : value;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(null, filterValue, null, null);
            }
        });

        // The year callback follows the same pattern, with only the third argument non-null.
        yearAdapter = new RecommendFilterAdapter(context, yearList, RecommendFilterAdapter.FILTER_TYPE_YEAR, (value, type, position) -> {
            selectedYearPosition = position;
            String filterValue = "全部".equals(value) ? "" : value;
            if (filterChangeListener != null) {
                filterChangeListener.onFilterChange(null, null, filterValue, null);
            }
        });

        // 设置布局管理器
        rvClass.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvArea.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvYear.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // 设置适配器
        rvClass.setAdapter(classAdapter);
        rvArea.setAdapter(areaAdapter);
        rvYear.setAdapter(yearAdapter);

        // 恢复选中状态
        if (classAdapter != null) classAdapter.setSelectedPosition(selectedClassPosition);
        if (areaAdapter != null) areaAdapter.setSelectedPosition(selectedAreaPosition);
        if (yearAdapter != null) yearAdapter.setSelectedPosition(selectedYearPosition);
    }

    // 重置筛选按钮状态
    public void resetFilterSelections() {
        selectedClassPosition = 0;
        selectedAreaPosition = 0;
        selectedYearPosition = 0;

        if (classAdapter != null) classAdapter.setSelectedPosition(0);
        if (areaAdapter != null) areaAdapter.setSelectedPosition(0);
        if (yearAdapter != null) yearAdapter.setSelectedPosition(0);
    }

    public void restoreFilterSelections() {
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        FilterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The card's views are looked up once when the holder is created and reused on every bind.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView scoreText;
        TextView remarksText;
        TextView titleText;

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.iv_video_poster);
            scoreText = itemView.findViewById(R.id.tv_video_score);
            remarksText = itemView.findViewById(R.id.tv_video_remarks);
            titleText = itemView.findViewById(R.id.tv_video_title);
        }
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the VideoModel captured when the card was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(VideoModel video);
    }

    /**
     * Every call made by this adapter passes null for sortType and sets exactly one of the first
     * three arguments.
     */
    public interface OnFilterChangeListener {
        void onFilterChange(String classType, String area, String year, String sortType);
    }
}
