/*
 * Backs a checklist of episodes for choosing which ones to download. Each entry string is shown by
 * its text before the first "$". Rows are tracked by list index in two sets: the chosen indices
 * and the already-downloaded ones. Downloaded rows are greyed out and cannot be chosen. Row and
 * checkbox clicks go through toggleSelection, while selectAll and setDownloadedPositions change
 * the choice in bulk, and each of these reports the new chosen count to the listener; callers read
 * the result back through getSelectedPositions or getSelectedEpisodes.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sollenia.sollenia.sp.R;

/**
 * 下载选集适配器
 * 支持多选、全选、已下载标记
 */
public class DownloadSelectAdapter extends RecyclerView.Adapter<DownloadSelectAdapter.ViewHolder> {
    
    private Context context;
    /**
     * Raw entry strings, each a name optionally followed by "$" and more text; both sets below
     * hold indices into this list.
     */
    private List<String> episodes;
    private Set<Integer> selectedPositions; // 选中的位置
    private Set<Integer> downloadedPositions; // 已下载的位置
    
    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }
    
    /**
     * Told the chosen count after each toggle and selectAll, and after setDownloadedPositions only
     * when it actually drops a choice; updateEpisodes empties the choice without calling it.
     */
    private OnSelectionChangedListener selectionChangedListener;
    
    public DownloadSelectAdapter(Context context, List<String> episodes) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount and the loops below never see null.
        this.episodes = episodes != null ? episodes : new ArrayList<>();
        this.selectedPositions = new HashSet<>();
        this.downloadedPositions = new HashSet<>();
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download_select, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String episode = episodes.get(position);
        String[] parts = episode.split("\\$");
        // The name is the text before the first "$", so "A$B" shows "A". split drops trailing
        // empty pieces, so only an entry made purely of "$" signs gives zero parts and falls back
        // to a numbered label, e.g. position 2 shows 第3集.
        String episodeName = parts.length > 0 ? parts[0] : "第" + (position + 1) + "集";
        
        holder.tvEpisodeName.setText(episodeName);
        
        // 检查是否已下载
        boolean isDownloaded = downloadedPositions.contains(position);
        boolean isSelected = selectedPositions.contains(position);
        
        // Downloaded takes precedence over selected: such a row is drawn unchecked and disabled
        // even if its index is in the chosen set.
        if (isDownloaded) {
            // 已下载的显示特殊标记
            holder.checkBox.setEnabled(false);
            holder.checkBox.setChecked(false);
            holder.tvEpisodeName.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText("已下载");
        } else {
            holder.checkBox.setEnabled(true);
            holder.checkBox.setChecked(isSelected);
            holder.tvEpisodeName.setTextColor(context.getResources().getColor(android.R.color.black));
            holder.tvStatus.setVisibility(View.GONE);
        }
        
        // 点击整行切换选中状态
        holder.itemView.setOnClickListener(v -> {
            if (!isDownloaded) {
                toggleSelection(position);
            }
        });
        
        // 点击复选框
        holder.checkBox.setOnClickListener(v -> {
            if (!isDownloaded) {
                toggleSelection(position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return episodes.size();
    }
    
    /**
     * 切换选中状态
     */
    private void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position);
        } else {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
        
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(getSelectedCount());
        }
    }
    
    /**
     * 全选/取消全选
     */
    public void selectAll(boolean selectAll) {
        selectedPositions.clear();
        if (selectAll) {
            for (int i = 0; i < episodes.size(); i++) {
                if (!downloadedPositions.contains(i)) {
                    selectedPositions.add(i);
                }
            }
        }
        notifyDataSetChanged();
        
        if (selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(getSelectedCount());
        }
    }
    
    /**
     * 获取选中数量
     */
    public int getSelectedCount() {
        return selectedPositions.size();
    }
    
    /**
     * 获取选中的集数位置列表
     */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }
    
    /**
     * 获取选中的集数名称列表
     */
    public List<String> getSelectedEpisodes() {
        List<String> selected = new ArrayList<>();
        for (int pos : selectedPositions) {
            if (pos >= 0 && pos < episodes.size()) {
                selected.add(episodes.get(pos));
            }
        }
        return selected;
    }
    
    /**
     * 设置已下载的位置
     */
    public void setDownloadedPositions(Set<Integer> positions) {
        // The given set is stored as is rather than copied, so later changes the caller makes to
        // it show up on the next rebind.
        this.downloadedPositions = positions != null ? positions : new HashSet<>();
        // A downloaded episode can no longer be chosen, so it leaves the selection.
        if (selectedPositions.removeAll(this.downloadedPositions) && selectionChangedListener != null) {
            selectionChangedListener.onSelectionChanged(getSelectedCount());
        }
        notifyDataSetChanged();
    }
    
    /**
     * 更新集数列表
     */
    public void updateEpisodes(List<String> newEpisodes) {
        // Replaces the list and empties the choice so old indices cannot pick entries from the new
        // list; the downloaded set is kept and the listener is not told.
        this.episodes = newEpisodes != null ? newEpisodes : new ArrayList<>();
        this.selectedPositions.clear();
        notifyDataSetChanged();
    }
    
    /**
     * 设置选择变化监听器
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionChangedListener = listener;
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView tvEpisodeName;
        TextView tvStatus;
        
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox_episode);
            tvEpisodeName = itemView.findViewById(R.id.tv_episode_name);
            tvStatus = itemView.findViewById(R.id.tv_episode_status);
        }
    }
}
