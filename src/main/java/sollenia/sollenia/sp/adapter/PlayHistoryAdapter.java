/*
 * Lists the full play history in a RecyclerView. Each row shows a cover and a blurred copy, the
 * name, the source with episode, the last played time and the position reached. The owner fills
 * the list with updateData, deletes rows with removeItem and looks rows up with getItem. A tap
 * hands the PlayHistory under the row to OnItemClickListener.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.PlayHistory;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class PlayHistoryAdapter extends RecyclerView.Adapter<PlayHistoryAdapter.ViewHolder> {

    private Context context;
    /**
     * Holds the caller's list itself, not a copy, so removeItem changes the caller's list too. The
     * list must be non-null and must allow removal.
     */
    private List<PlayHistory> playHistoryList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(PlayHistory playHistory);
    }

    public PlayHistoryAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.playHistoryList = new ArrayList<>();
        this.listener = listener;
    }

    public void updateData(List<PlayHistory> dbPlayHistoryList) {
        this.playHistoryList = dbPlayHistoryList;
        notifyDataSetChanged();
    }

    /**
     * Positions outside the list are ignored. notifyItemRemoved animates only that row out, while
     * later rows move up by one.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < playHistoryList.size()) {
            playHistoryList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns null instead of throwing for an out-of-range position.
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
        View view = LayoutInflater.from(context).inflate(R.layout.item_play_history, parent, false);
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
        private ImageView ivCover, ivBackground;
        private TextView tvVideoName, tvSourceAndEpisode, tvLastPlayedTime, tvPlayPosition;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            ivBackground = itemView.findViewById(R.id.ib_delete);
            tvSourceAndEpisode = itemView.findViewById(R.id.tv_source_and_episode);
            tvLastPlayedTime = itemView.findViewById(R.id.tv_last_played_time);
            tvPlayPosition = itemView.findViewById(R.id.tv_play_position);


            // The position is taken at tap time, so rows shifted by removeItem still report the
            // right entry. Taps during a removal (NO_POSITION) are dropped. The listener is called
            // without a null check, so the constructor needs a non-null one.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(playHistoryList.get(position));
                }
            });
        }

        /**
         * Runs on every bind, including for recycled rows, so each view is set in both branches
         * and no earlier entry's data stays visible.
         */
        public void bind(PlayHistory playHistory) {
            // 设置模糊效果：模糊半径50，采样率10
            BlurTransformation blurTransformation = new BlurTransformation(50, 10);

            // 使用Glide加载封面图片

            if (playHistory.getCoverImage() != null && !playHistory.getCoverImage().isEmpty()) {

                // 先判断ivCover是否为null，避免空指针异常
                if (ivCover != null) {
                    Glide.with(context)
                            .load(playHistory.getCoverImage())
                            .placeholder(R.drawable.fengmian)
                            .into(ivCover);
                }
                if (ivBackground != null) {
                    Glide.with(context)
                            .load(playHistory.getCoverImage())
                            .placeholder(R.drawable.fengmian)
                            .transform(blurTransformation)
                            .into(ivBackground);
                }
            } else {
                // 图片为空时显示默认封面; earlier loads into both views are dropped first.
                Glide.with(context).clear(ivCover);
                // After clearing, the blurred view gets no placeholder and stays empty.
                if (ivBackground != null) {
                    Glide.with(context).clear(ivBackground);
                }
                ivCover.setImageResource(R.drawable.fengmian);
            }

            // 设置视频名称
            tvVideoName.setText(playHistory.getVideoName());
            // 设置源和当前集数（如"线路1 第3集"）
            String sourceEpisodeStr = "";
            if (playHistory.getCurrentSource() != null && !playHistory.getCurrentSource().isEmpty()) {
                sourceEpisodeStr += playHistory.getCurrentSource() + " ";
            }
            // The stored episode is zero-based and shown one-based. For example, source "线路1" with
            // episode 2 becomes "线路1 第3集"; with no source it is just "第3集".
            sourceEpisodeStr += "第" + (playHistory.getCurrentEpisode() + 1) + "集";
            tvSourceAndEpisode.setText(sourceEpisodeStr);

            // 设置最后播放时间
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
            // The timestamp is milliseconds since the epoch. The pattern leaves out the year, and
            // the device's default time zone is used.
            String timeStr = sdf.format(new Date(playHistory.getTimestamp()));
            tvLastPlayedTime.setText("最后播放: " + timeStr);

            // 设置当前播放位置
            long seconds = playHistory.getPlayPosition() / 1000;
            // The position is in milliseconds; for example, 125000 ms is 125 s and shows as 02:05.
            // Minutes are not folded into hours, so 3725000 ms shows as 62:05.
            int minutes = (int) (seconds / 60);
            int remainingSeconds = (int) (seconds % 60);
            String positionStr = String.format("观看至: %02d:%02d", minutes, remainingSeconds);
            tvPlayPosition.setText(positionStr);
        }
    }
}
