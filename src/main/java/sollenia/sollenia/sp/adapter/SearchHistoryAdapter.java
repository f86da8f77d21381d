/*
 * Lists search-history entries as text rows. A tap reports the entry's text, and a long press
 * reports the row's current adapter position. updateData swaps in a new list and redraws every
 * row, and a null list shows no rows.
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
import sollenia.sollenia.sp.model.SearchHistory;

public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder> {
    private Context context;
    private List<SearchHistory> searchHistoryList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(String searchText);
        void onItemLongClick(int position);
    }

    public SearchHistoryAdapter(Context context, List<SearchHistory> searchHistoryList) {
        this.context = context;
        this.searchHistoryList = searchHistoryList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The caller's list reference is stored, and a full notify rebinds every visible row.
     */
    public void updateData(List<SearchHistory> newList) {
        this.searchHistoryList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Bind does nothing when the list is null or the position is past its end.
        if (searchHistoryList != null && position < searchHistoryList.size()) {
            SearchHistory history = searchHistoryList.get(position);
            holder.textView.setText(history.getSearchText());

            // The lambda captures the text bound now, so a tap reports it even if the list changes
            // later.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(history.getSearchText());
                }
            });

            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    // The position is read when the long press happens, so it reflects later
                    // inserts or removals. It can be RecyclerView.NO_POSITION (-1) while the row
                    // is being removed.
                    int pos = holder.getAdapterPosition();
                    listener.onItemLongClick(pos);
                }
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return searchHistoryList != null ? searchHistoryList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_search_history_item);
        }
    }
}
