/*
 * Lists a video's episodes as selectable rows, with exactly one index highlighted. Each entry is a
 * "name$url"-style string: the holder shows the part before "$". A tap moves the highlight,
 * redraws the old and new rows, and passes the part after the first "$" to the listener. The
 * highlight starts on the first entry and can be moved from outside with setSelectedPosition.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {
    
    private List<String> episodes;
    private Context context;
    /**
     * Index of the highlighted row; starting at 0 highlights the first episode before any tap.
     */
    private int selectedPosition = 0;
    private OnEpisodeClickListener listener;
    
    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position, String episodeUrl);
    }
    
    public EpisodeAdapter(Context context, List<String> episodes) {
        this.context = context;
        this.episodes = episodes;
    }
    
    public void setOnEpisodeClickListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_episode,parent,false);
        return new EpisodeViewHolder(itemView);
    }
    
    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        String episode = episodes.get(position);
        holder.bind(episode, position == selectedPosition);
        
        holder.itemView.setOnClickListener(v -> {
            // Read at click time so the index is current even if rows moved since this bind.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                int oldPosition = selectedPosition;
                selectedPosition = adapterPosition;
                
                // 更新UI
                if (oldPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(oldPosition);
                }
                notifyItemChanged(selectedPosition);
                
                // 提取URL
                if (listener != null) {
                    // Uses the entry captured at bind time: "A$B" sends "B", while an entry with
                    // nothing after the name is highlighted but reports no click.
                    String[] parts = episode.split("\\$");
                    if (parts.length >= 2) {
                        listener.onEpisodeClick(adapterPosition, parts[1]);
                    }
                }
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return episodes.size();
    }
    
    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        TextView tvEpisode;
        LinearLayout ll_episode;
        public EpisodeViewHolder(View itemView) {
            super(itemView);
            tvEpisode = itemView.findViewById(R.id.tv_episode);
            ll_episode = itemView.findViewById(R.id.ll_episode);
        }
        
        /**
         * Shows the text before the first "$"; the else branch runs only when split returns no
         * parts, i.e. an entry made only of "$" signs, which is then shown unchanged.
         */
        public void bind(String episode, boolean isSelected) {
            // 解析集数名称
            String[] parts = episode.split("\\$");
            if (parts.length >= 1) {
                String episodeName = parts[0];
                tvEpisode.setText(episodeName);
            } else {
                tvEpisode.setText(episode);
            }
            
            // 设置选中状态
            ll_episode.setSelected(isSelected);
            ll_episode.setBackgroundResource(R.drawable.episode_selector);
            if (isSelected) {
                tvEpisode.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));
            } else {
                tvEpisode.setTextColor(itemView.getContext().getResources().getColor(android.R.color.black));
            }
        }
    }
    
    /**
     * Redraws every row, not just the old and new highlighted ones.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
    
    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<String> getEpisodes() {
        return episodes;
    }
    
    /**
     * selectedPosition is kept, so the same index stays highlighted in the new list.
     */
    public void updateEpisodes(List<String> newEpisodes) {
        this.episodes = newEpisodes;
        notifyDataSetChanged();
    }
}
