/*
 * Shows episodes as grid cells with at most one highlighted, and reports a tapped cell to the
 * listener. Entries are "name$url"-style strings: cells show the name. A tap moves the highlight,
 * redraws the old and new cells, and passes the part after the first "$", or the whole entry when
 * there is none. Unlike EpisodeAdapter, nothing is highlighted until a tap or setSelectedPosition,
 * and unselected cells get a background of their own.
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

public class EpisodeGridAdapter extends RecyclerView.Adapter<EpisodeGridAdapter.EpisodeGridViewHolder> {
    
    private List<String> episodes;
    private Context context;
    /**
     * -1 equals RecyclerView.NO_POSITION, so no cell is highlighted at first and the first tap has
     * no old cell to redraw.
     */
    private int selectedPosition = -1;
    private OnEpisodeClickListener listener;
    
    public interface OnEpisodeClickListener {
        void onEpisodeClick(int position, String episodeUrl);
    }
    
    public EpisodeGridAdapter(Context context, List<String> episodes) {
        this.context = context;
        this.episodes = episodes;
    }
    
    public void setOnEpisodeClickListener(OnEpisodeClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * Any index may be given, and -1 clears the highlight; every cell is redrawn.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
    
    /**
     * The highlighted index is kept, so it now marks the same position in the new list.
     */
    public void updateEpisodes(List<String> newEpisodes) {
        this.episodes = newEpisodes;
        notifyDataSetChanged();
    }
    
    @Override
    public EpisodeGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.item_episode_grid, parent, false);
        return new EpisodeGridViewHolder(itemView);
    }
    
    @Override
    public void onBindViewHolder(EpisodeGridViewHolder holder, int position) {
        String episode = episodes.get(position);
        holder.bind(episode, position == selectedPosition);
        
        holder.itemView.setOnClickListener(v -> {
            // Taken at click time because the position from bind may be stale after rows move.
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
                    // Sends the second part: "A$B" sends "B", "A$B$C" also sends "B", and "A" with
                    // no "$" sends "A" itself.
                    String[] parts = episode.split("\\$");
                    if (parts.length >= 2) {
                        listener.onEpisodeClick(adapterPosition, parts[1]);
                    } else {
                        // 如果没有$分隔符，直接使用整个字符串作为URL
                        listener.onEpisodeClick(adapterPosition, episode);
                    }
                }
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return episodes.size();
    }
    
    static class EpisodeGridViewHolder extends RecyclerView.ViewHolder {
        TextView tvEpisode;
        LinearLayout ll_episode;
        
        public EpisodeGridViewHolder(View itemView) {
            super(itemView);
            tvEpisode = itemView.findViewById(R.id.tv_episode);
            ll_episode = itemView.findViewById(R.id.ll_episode);
        }
        
        public void bind(String episode, boolean isSelected) {
            // 解析集数名称
            String[] parts = episode.split("\\$");
            // split yields at least one part unless the entry holds nothing but "$" signs; only
            // then is the raw entry shown.
            if (parts.length >= 1) {
                String episodeName = parts[0];
                tvEpisode.setText(episodeName);
            } else {
                tvEpisode.setText(episode);
            }
            
            // 设置选中状态
            ll_episode.setSelected(isSelected);
            
            // Each branch sets both background and text color, so a recycled cell never keeps an
            // earlier highlight.
            if (isSelected) {
                // 选中状态：白色文字
                ll_episode.setBackgroundResource(R.drawable.episode_selector);
                tvEpisode.setTextColor(itemView.getContext().getResources().getColor(android.R.color.white));
            } else {
                // 未选中状态：黑色文字
                ll_episode.setBackgroundResource(R.drawable.xuanji);
                tvEpisode.setTextColor(itemView.getContext().getResources().getColor(android.R.color.black));
            }
        }
    }
}
