/*
 * Shows a list of videos as banner items that repeat without end. The adapter reports a huge item
 * count and maps each position back onto the list by modulo. Each bound item loads the slide
 * picture, or the regular picture when there is no slide picture, and shows the title. Tapping an
 * item opens the player activity with the video's id.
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

import java.util.List;

import sollenia.sollenia.sp.Activity.VideoPlayerActivity;
import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.VideoModel;
import sollenia.sollenia.sp.utils.GlideUtils;

/**
 * 轮播图适配器
 */
public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.BannerViewHolder> {

    private Context context;
    private List<VideoModel> bannerList;

    public BannerAdapter(Context context, List<VideoModel> bannerList) {
        this.context = context;
        this.bannerList = bannerList;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_banner_single, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // A null or empty list binds nothing; getItemCount returns 0 in that case, so this branch
        // only guards the modulo against dividing by zero.
        if (bannerList != null && !bannerList.isEmpty()) {
            // 实现无限轮播：使用取模来循环列表
            int realPosition = position % bannerList.size();
            holder.bind(bannerList.get(realPosition));
        }
    }

    @Override
    public int getItemCount() {
        // 返回一个大数来实现无限轮播效果
        return bannerList != null && !bannerList.isEmpty() ? Integer.MAX_VALUE : 0;
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView titleView;

        public BannerViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.banner_image);
            titleView = itemView.findViewById(R.id.banner_title);
        }

        public void bind(VideoModel video) {
            // 使用轮播大图，备用普通缩略图
            String imageUrl = video.getVodPicSlide() != null && !video.getVodPicSlide().isEmpty() 
                    ? video.getVodPicSlide() : video.getVodPic();
            GlideUtils.loadBanner(imageView.getContext(), imageView, imageUrl);
            
            // 设置标题
            titleView.setText(video.getVodName());
            
            // 设置点击事件 - 跳转到播放页
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(itemView.getContext(), VideoPlayerActivity.class);
                // The player receives the id under the extra key "video_id".
                intent.putExtra("video_id", video.getVodId());
                itemView.getContext().startActivity(intent);
            });
        }
    }
}
