/*
 * Shows each string of contentList as one row: a ViewHolder inflated from item_content, whose
 * title is set to the string at that position.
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

/**
 * One text line per entry. The list is kept by reference: the caller refills it and calls
 * notifyDataSetChanged().
 */
public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {

    // HomeFragment sizes its recycled-view pool for view type 1
    private static final int TYPE_CONTENT = 1;

    private final Context context;
    private final List<String> contentList;

    public ContentAdapter(Context context, List<String> contentList) {
        this.context = context;
        this.contentList = contentList;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CONTENT;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // If the list changes without a notify call, position can exceed its size and get throws
        // IndexOutOfBoundsException.
        holder.tvContentTitle.setText(contentList.get(position));
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    /**
     * Finds the title view once per created row, so rebinding a recycled row only sets its text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvContentTitle;

        ViewHolder(View itemView) {
            super(itemView);
            tvContentTitle = itemView.findViewById(R.id.tv_content_title);
        }
    }
}
