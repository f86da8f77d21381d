/*
 * Lists saved favorites in a RecyclerView, one row per Favorite, showing a cover, the same cover
 * blurred as a background, the name, optional remarks and score, and the save time. The owner
 * fills the list through updateData, deletes rows with removeItem and looks rows up with getItem.
 * A tap is passed back through OnItemClickListener with the Favorite under the tapped row. Until
 * updateData is called the list is empty, so no rows are drawn.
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
import sollenia.sollenia.sp.model.Favorite;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

    private Context context;
    /**
     * Holds the list handed to updateData itself, not a copy, so removeItem also removes from the
     * caller's list. It must not be null, since getItemCount and the bounds checks read its size.
     */
    private List<Favorite> favoriteList;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Favorite favorite);
    }

    public FavoriteAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.favoriteList = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Swaps in the whole list and redraws every row, which suits a fresh read of all favorites;
     * single deletions go through removeItem so that only the affected row animates out.
     */
    public void updateData(List<Favorite> dbFavoriteList) {
        this.favoriteList = dbFavoriteList;
        notifyDataSetChanged();
    }

    /**
     * Out-of-range positions are ignored. For example, removing position 2 of 5 leaves 4 rows, and
     * notifyItemRemoved(2) animates only that row while later rows move up by one.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < favoriteList.size()) {
            favoriteList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Returns null instead of throwing when the position is outside the list, so callers must
     * check the result.
     */
    public Favorite getItem(int position) {
        if (position >= 0 && position < favoriteList.size()) {
            return favoriteList.get(position);
        }
        return null;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_favorite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Favorite favorite = favoriteList.get(position);
        holder.bind(favorite);
    }

    @Override
    public int getItemCount() {
        return favoriteList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivCover, ivBackground;
        private TextView tvVideoName, tvRemarks, tvScore, tvFavoriteTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivBackground = itemView.findViewById(R.id.iv_background);

            tvVideoName = itemView.findViewById(R.id.tv_video_name);

            tvRemarks = itemView.findViewById(R.id.tv_remarks);
            tvScore = itemView.findViewById(R.id.tv_score);
            tvFavoriteTime = itemView.findViewById(R.id.tv_favorite_time);

            // The position is read at tap time rather than bind time, so rows shifted by
            // removeItem still report the right Favorite. Taps while a row is being removed
            // (NO_POSITION) are dropped. The listener is called without a null check, so the
            // constructor must receive a non-null one.
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(favoriteList.get(position));
                }
            });
        }

        /**
         * Runs on every bind, including for recycled rows, so each view is set in both branches
         * and no data from an earlier Favorite is left showing.
         */
        public void bind(Favorite favorite) {
            // 设置模糊效果：模糊半径50，采样率10
            BlurTransformation blurTransformation = new BlurTransformation(50, 10);

            // 使用Glide加载封面图片
            if (favorite.getCoverImage() != null && !favorite.getCoverImage().isEmpty()) {
                // 先判断ivCover是否为null，避免空指针异常
                if (ivCover != null) {
                    Glide.with(context)
                            .load(favorite.getCoverImage())
                            .placeholder(R.drawable.fengmian)
                            .into(ivCover);
                }
                // The background loads the same cover URL through the blur transform, so the two
                // images always show the same picture.
                if (ivBackground != null) {
                    Glide.with(context)
                            .load(favorite.getCoverImage())
                            .placeholder(R.drawable.fengmian)
                            .transform(blurTransformation)
                            .into(ivBackground);
                }
            } else {
                // 图片为空时，也要判空后再赋值; earlier loads into both views are dropped first.
                if (ivCover != null) {
                    Glide.with(context).clear(ivCover);
                    ivCover.setImageResource(R.drawable.fengmian);
                }
                // After clearing, the blurred background gets no placeholder and stays empty
                // rather than showing the default cover.
                if (ivBackground != null) {
                    Glide.with(context).clear(ivBackground);
                }
            }

            // 设置视频名称
            tvVideoName.setText(favorite.getVideoName());

            // 设置备注
            if (favorite.getRemarks() != null && !favorite.getRemarks().isEmpty()) {
                tvRemarks.setText(favorite.getRemarks());
                tvRemarks.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the row gives up the space when there are no
                // remarks; the score below is handled the same way.
                tvRemarks.setVisibility(View.GONE);
            }

            // 设置评分
            if (favorite.getScore() != null && !favorite.getScore().isEmpty()) {
                // The score string is shown as given, with a suffix appended; for example "8.5"
                // becomes "8.5分".
                tvScore.setText(favorite.getScore() + "分");
                tvScore.setVisibility(View.VISIBLE);
            } else {
                tvScore.setVisibility(View.GONE);
            }
            // 设置收藏时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The timestamp is read as milliseconds since the epoch and formatted in the device's
            // default time zone, using a new formatter on each bind.
            String timeStr = sdf.format(new Date(favorite.getTimestamp()));
            tvFavoriteTime.setText("收藏于: " + timeStr);

        }

    }
}
