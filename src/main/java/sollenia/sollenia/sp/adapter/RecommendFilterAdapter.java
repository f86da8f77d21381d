/*
 * Builds pill-shaped filter chips in code for one filter dimension, named by filterType, and keeps
 * one selected index. A tap redraws the old and new chips, then passes the option text, the filter
 * type and the position to the listener. getSelectedFilterValue reads the current option back for
 * callers.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecommendFilterAdapter extends RecyclerView.Adapter<RecommendFilterAdapter.FilterViewHolder> {
    /**
     * Passed back through OnFilterClickListener, so one listener can tell which dimension's chip
     * was tapped.
     */
    public static final int FILTER_TYPE_CLASS = 0;
    public static final int FILTER_TYPE_AREA = 1;
    public static final int FILTER_TYPE_YEAR = 2;

    private Context context;
    private List<String> filterOptions;
    private OnFilterClickListener listener;
    /**
     * Starts at 0, so the first option shows as selected before any tap.
     */
    private int selectedPosition = 0;
    private int filterType;

    public RecommendFilterAdapter(Context context, List<String> filterOptions, int filterType, OnFilterClickListener listener) {
        this.context = context;
        this.filterOptions = filterOptions;
        this.filterType = filterType;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each chip is a bare TextView with a gray outlined, rounded background; every bind
        // replaces that background.
        TextView textView = new TextView(context);
        textView.setTextSize(12);
        textView.setPadding(20, 10, 20, 10);
        
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(2, Color.GRAY);
        drawable.setCornerRadius(30);
        textView.setBackground(drawable);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = 12;
        params.rightMargin = 10;
        textView.setLayoutParams(params);
        
        return new FilterViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        String option = filterOptions.get(position);
        TextView textView = (TextView) holder.itemView;
        textView.setText(option);
        
        // The selected chip gets a filled purple rounded background with white text. Others get an
        // empty drawable with black text, so the gray outline from creation does not survive
        // binding.
        if (holder.getAdapterPosition() == selectedPosition) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor("#800080"));
            drawable.setCornerRadius(30);
            textView.setBackground(drawable);
            textView.setTextColor(Color.WHITE);
        } else {
            GradientDrawable drawable = new GradientDrawable();
            textView.setBackground(drawable);
            textView.setTextColor(Color.BLACK);
        }
        
        holder.itemView.setOnClickListener(v -> {
            int prevPosition = selectedPosition;
            // The new index is read at tap time, while the listener below receives the position
            // captured when the chip was bound.
            selectedPosition = holder.getAdapterPosition();
            notifyItemChanged(prevPosition);
            notifyItemChanged(selectedPosition);
            
            if (listener != null) {
                listener.onFilterClick(option, filterType, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterOptions.size();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnFilterClickListener {
        void onFilterClick(String filterValue, int filterType, int position);
    }

    public void setSelectedPosition(int position) {
        int prevPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(prevPosition);
        notifyItemChanged(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns null when the index is out of range, e.g. selection 0 with an empty option list.
     */
    public String getSelectedFilterValue() {
        if (filterOptions != null && selectedPosition >= 0 && selectedPosition < filterOptions.size()) {
            return filterOptions.get(selectedPosition);
        }
        return null;
    }
}
