/*
 * Shows search results as video cards, using the same grid layout and view ids as the
 * recommendation list. There is no header or footer, so the adapter position is the list index.
 * updateData replaces the list and rebinds every row, and a tap reports the VideoModel bound to
 * that card.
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

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.utils.GlideUtils;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {
    private Context context;
    private List<VideoModel> videoList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(VideoModel video);
    }

    public SearchResultAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The new list reference is stored, not copied, and every row is redrawn.
     */
    public void updateData(List<VideoModel> newList) {
        this.videoList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A null list or a position past its end leaves the holder as it is.
        if (videoList != null && position < videoList.size()) {
            VideoModel video = videoList.get(position);

            holder.titleText.setText(video.getVodName());
            // A null or empty score is shown as "0.0". For example, "" becomes "评分: 0.0".
            holder.scoreText.setText("评分: " + (video.getVodScore() != null && !video.getVodScore().isEmpty() ? video.getVodScore() : "0.0"));
            holder.remarksText.setText(video.getVodRemarks() != null ? video.getVodRemarks() : "");

            // 加载视频封面
            GlideUtils.loadVideoCover(context, holder.posterImage, video.getVodPic());

            // The VideoModel is captured at bind time, so the tap reports that video.
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(video);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return videoList != null ? videoList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView posterImage;
        TextView scoreText;
        TextView remarksText;
        TextView titleText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.iv_video_poster);
            scoreText = itemView.findViewById(R.id.tv_video_score);
            remarksText = itemView.findViewById(R.id.tv_video_remarks);
            titleText = itemView.findViewById(R.id.tv_video_title);
        }
    }
}
