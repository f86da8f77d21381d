/*
 * Shows a ranked video list in a RecyclerView, numbering rows from No.1. Each row has a poster, a
 * blurred copy of the poster as its background, the title, score, hit count and remarks. While the
 * loading flag is on, one extra footer row with its own view type and layout is appended after the
 * last video. The list given to the constructor is read directly, so changes the owner makes to it
 * show once the adapter is notified.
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

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.VideoModel;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class PaihangAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The two view types: an ordinary ranked row, and the single loading footer.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_LOADING = 1;

    private Context context;
    private List<VideoModel> videoList;
    private OnItemClickListener listener;
    /**
     * Both getItemCount and getItemViewType read this flag, so the footer appears and disappears
     * together with the extra count.
     */
    private boolean isLoadingMore = false; // 标记是否正在加载

    public interface OnItemClickListener {
        void onItemClick(VideoModel video);
    }

    public PaihangAdapter(Context context, List<VideoModel> videoList) {
        this.context = context;
        this.videoList = videoList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only the flag changes here; the RecyclerView shows the footer added or removed after the
     * caller notifies it of the change.
     */
    public void setLoadingMore(boolean isLoading) {
        this.isLoadingMore = isLoading;
    }

    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading_footer, parent, false);
            return new LoadingViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_paihang, parent, false);
            return new PaihangViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // While loading, the footer is always the last position; for example, with 20 videos and
        // the flag on, the count is 21, positions 0 to 19 are videos and position 20 is the
        // footer.
        if (isLoadingMore && position == getItemCount() - 1) {
            return TYPE_LOADING;
        }
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_LOADING) {
            // 加载状态，无需绑定数据
            return;
        }

        // 普通列表项的绑定逻辑
        PaihangViewHolder paihangHolder = (PaihangViewHolder) holder;
        VideoModel video = videoList.get(position);
        // The rank is the position plus one, so the first row reads No.1; this relies on the list
        // already being in ranked order.
        paihangHolder.bind(video, position + 1);

        // The handler captures this row's video at bind time and is replaced on every bind, so a
        // recycled view reports the video it now shows.
        paihangHolder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(video);
            }
        });
    }

    /**
     * A null list counts as zero videos, so at most the footer can show.
     */
    @Override
    public int getItemCount() {
        // 加载时额外显示一个 loading 项
        return (videoList != null ? videoList.size() : 0) + (isLoadingMore ? 1 : 0);
    }


    // 加载状态ViewHolder
    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // 普通列表项ViewHolder
    static class PaihangViewHolder extends RecyclerView.ViewHolder {
        ImageView backgroundImage;
        ImageView posterImage;
        TextView rankNumber;
        TextView titleText;
        TextView scoreText;
        TextView remarksText;
        TextView redu;

        public PaihangViewHolder(@NonNull View itemView) {
            super(itemView);
            posterImage = itemView.findViewById(R.id.iv_video_poster);
            rankNumber = itemView.findViewById(R.id.tv_rank_number);
            titleText = itemView.findViewById(R.id.tv_video_title);
            scoreText = itemView.findViewById(R.id.tv_video_score);
            remarksText = itemView.findViewById(R.id.tv_video_remarks);
            backgroundImage = itemView.findViewById(R.id.paihangbggg);
            redu = itemView.findViewById(R.id.redu);
        }

        public void bind(VideoModel video, int rank) {
            rankNumber.setText("No." + rank);
            // The background blur uses radius 40 with sampling 5.
            BlurTransformation blurTransformation = new BlurTransformation(40, 5);

            titleText.setText(video.getVodName());
            // Null fields fall back to fixed text: a score of 0.0, a fixed hit-count string and
            // empty remarks. Each view is therefore always overwritten, and a recycled row never
            // keeps old text.
            scoreText.setText("评分: " + (video.getVodScore() != null ? video.getVodScore() : "0.0"));
            redu.setText((video.getVodHits() != null ? video.getVodHits() : "1314520"));
            remarksText.setText(video.getVodRemarks() != null ? video.getVodRemarks() : "");

            if (video.getVodPic() != null && !video.getVodPic().isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(video.getVodPic())
                        .placeholder(R.drawable.ic_launcher_foreground)
                        .error(R.drawable.ic_launcher_foreground)
                        .into(posterImage);


                // The background has no placeholder or error image, so it stays empty until the
                // blurred poster arrives.
                Glide.with(itemView.getContext())
                        .load(video.getVodPic())
                        .transform(blurTransformation)
                        .into(backgroundImage);
            } else {
                // With no poster URL, both views drop any earlier load and the poster is reset to
                // the default icon.
                Glide.with(itemView.getContext()).clear(posterImage);
                Glide.with(itemView.getContext()).clear(backgroundImage);
                posterImage.setImageResource(R.drawable.ic_launcher_foreground);
            }
        }
    }


}
