/*
 * Lists play history entries in a RecyclerView, each showing a cover, the name and how far it was
 * watched. The owner fills the list through updateData. Tapping an entry starts
 * VideoPlayerActivity directly, passing the video id, saved play position, current episode and
 * current source as extras.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.PlayHistory;

public class HorizontalHistoryAdapter extends RecyclerView.Adapter<HorizontalHistoryAdapter.ViewHolder> {
    private Context context;
    /**
     * Holds the list passed to updateData itself, not a copy. It must not be null, because
     * getItemCount reads its size.
     */
    private List<PlayHistory> playHistoryList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(PlayHistory playHistory);
    }

    public HorizontalHistoryAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.playHistoryList = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every entry.
     */
    public void updateData(List<PlayHistory> dbPlayHistoryList) {
        this.playHistoryList = dbPlayHistoryList;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    public PlayHistory getItem(int position) {
        if (position >= 0 && position < playHistoryList.size()) {
            return playHistoryList.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_horizontal_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PlayHistory playHistory = playHistoryList.get(position);
        holder.bind(playHistory);
    }

    @Override
    public int getItemCount() {
        return playHistoryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivCover;
        private TextView tvVideoName;
        private TextView tvLastPlayedTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            tvLastPlayedTime = itemView.findViewById(R.id.tv_last_played_time);

            // 整个条目点击事件：直接跳转到播放界面
            itemView.setOnClickListener(v -> {
                // The position is read at tap time. NO_POSITION means the entry is no longer in
                // the adapter's data, and such a tap is dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    PlayHistory playHistory = playHistoryList.get(position);
                    // The saved position is sent in milliseconds, exactly as stored in the entry,
                    // together with the id, episode and source.
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("video_id", playHistory.getVideoId());
                    intent.putExtra("play_position", playHistory.getPlayPosition());

                    // 添加当前集数和资源信息
                    intent.putExtra("current_episode", playHistory.getCurrentEpisode());

                    intent.putExtra("current_source", playHistory.getCurrentSource());

                    context.startActivity(intent);
                }
            });
        }

        /**
         * Runs on every bind, including for recycled views, so the cover is set in both branches
         * and the name and time are always overwritten.
         */
        public void bind(PlayHistory playHistory) {
            // 使用Glide加载封面图片
            if (playHistory.getCoverImage() != null && !playHistory.getCoverImage().isEmpty()) {
                Glide.with(context)
                        .load(playHistory.getCoverImage())
                        .placeholder(R.drawable.fengmian)
                        .into(ivCover);
            } else {
                // With no cover URL the recycled row's pending load is dropped and the placeholder
                // is set directly, replacing any image left from that row.
                Glide.with(context).clear(ivCover);
                ivCover.setImageResource(R.drawable.fengmian);
            }

            // 设置视频名称
            tvVideoName.setText(playHistory.getVideoName());

            // 设置观看时间（只显示，不需要日期）
            long seconds = playHistory.getPlayPosition() / 1000;
            // The position is stored in milliseconds; for example, 125000 ms gives 125 s, shown as
            // 02:05. Minutes are not folded into hours, so 3725000 ms shows as 62:05.
            int minutes = (int) (seconds / 60);
            int remainingSeconds = (int) (seconds % 60);
            String timeStr = String.format("观看至: %02d:%02d", minutes, remainingSeconds);
            tvLastPlayedTime.setText(timeStr);
        }
    }
}
