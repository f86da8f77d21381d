/*
 * Shows a list of selectable filter options, such as categories, areas or years, and tracks which
 * one is selected. A tap moves the highlight from the old option to the new one. It then reports
 * the option text, this adapter's filter type and the position, so one listener can serve several
 * adapters and tell them apart by type.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private Context context;
    private List<String> filterOptions;
    /**
     * Starts at 0, so the first option is highlighted before any tap or setSelectedPosition call.
     */
    private int selectedPosition = 0;

    // 筛选类型标识（区分是分类、地区还是年份）
    private int filterType;
    public static final int FILTER_TYPE_CLASS = 0;
    public static final int FILTER_TYPE_AREA = 1;
    public static final int FILTER_TYPE_YEAR = 2;

    public interface OnFilterClickListener {
        // 传递当前筛选类型和选中值
        void onFilterClick(String value, int filterType, int position);
    }
    private OnFilterClickListener listener;

    public FilterAdapter(Context context, List<String> filterOptions, int filterType, OnFilterClickListener listener) {
        this.context = context;
        this.filterOptions = filterOptions;
        this.filterType = filterType;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        String option = filterOptions.get(position);
        holder.textView.setText(option);
        // The selected state lets the item's selector show the highlight. Every bind sets it, so a
        // recycled view never keeps a stale highlight.
        holder.textView.setSelected(holder.getAdapterPosition() == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int oldPosition = selectedPosition;
            // Both the old and the new position are rebound so that exactly one option shows as
            // selected; for example, tapping index 3 while 0 is selected rebinds rows 0 and 3.
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                // 传递当前筛选类型
                listener.onFilterClick(option, filterType, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterOptions.size();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }

    // 供外部设置选中位置
    public void setSelectedPosition(int position) {
        // The position is stored as given; a value outside the list makes getSelectedFilterValue
        // return null.
        int oldPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    // 供外部获取选中位置
    public int getSelectedPosition() {
        return selectedPosition;
    }


    // 获取当前选中的值
    public String getSelectedFilterValue() {
        // Returns null when the list is null or the stored position falls outside it.
        if (filterOptions != null && selectedPosition >= 0 && selectedPosition < filterOptions.size()) {
            return filterOptions.get(selectedPosition);
        }
        return null;
    }
}
