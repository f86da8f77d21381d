/*
 * Shows play-source names as tappable text rows with one row highlighted by index. A tap first
 * reports the row's position to the listener and then moves the highlight through
 * setSelectedPosition, which redraws only the old and new rows.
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

public class PlaySourceAdapter extends RecyclerView.Adapter<PlaySourceAdapter.ViewHolder> {
    private Context context;
    private List<String> playSources;
    private OnPlaySourceClickListener listener;
    /**
     * Index of the highlighted row; 0 means the first source is highlighted before any tap, even
     * when the list is empty.
     */
    private int selectedPosition = 0;

    public PlaySourceAdapter(Context context, List<String> playSources) {
        this.context = context;
        this.playSources = playSources;
    }

    public void setOnPlaySourceClickListener(OnPlaySourceClickListener listener) {
        this.listener = listener;
    }

    /**
     * Rebinds just the previous and new rows, e.g. moving from 0 to 2 refreshes rows 0 and 2 so
     * only row 2 shows the selected look. When both indexes are equal the same row is notified
     * twice.
     */
    public void setSelectedPosition(int position) {
        int prevPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(prevPosition);
        notifyItemChanged(selectedPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_play_source, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String source = playSources.get(position);
        holder.textView.setText(source);
        
        // The selected state drives the selector background set next, and the text color pairs
        // with it. Both branches set a color because a recycled row keeps whatever color it had
        // before.
        holder.textView.setSelected(position == selectedPosition);
        holder.textView.setBackground(context.getDrawable(R.drawable.play_source_selector));
        
        if (position == selectedPosition) {
            holder.textView.setTextColor(context.getResources().getColor(android.R.color.white, null));
        } else {
            holder.textView.setTextColor(context.getResources().getColor(android.R.color.black, null));
        }
        
        // The listener is called before the highlight moves, so during the callback the old row is
        // still drawn as selected.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPlaySourceClick(position);
            }
            setSelectedPosition(position);
        });
    }

    @Override
    public int getItemCount() {
        return playSources.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_play_source);
        }
    }

    public interface OnPlaySourceClickListener {
        void onPlaySourceClick(int position);
    }
}
