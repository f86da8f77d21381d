/*
 * Shows download tasks in one of two modes chosen by the showCompleted flag. In-progress rows show
 * progress, status and pause/cancel buttons; finished rows show size, finish time and play/delete
 * actions. The flag, not the task, picks the view type, so every row in a given list uses the same
 * layout, and updateData switches list and mode together. Each holder's bind fills its views from
 * a DownloadTask and wires its buttons to the shared OnItemActionListener, which carries out the
 * pause, cancel, delete or play.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.DownloadTask;

/**
 * 下载任务列表适配器
 * 支持两种展示模式：下载中、已下载
 */
public class DownloadTaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder to pick the
     * layout.
     */
    private static final int TYPE_DOWNLOADING = 0;
    private static final int TYPE_COMPLETED = 1;
    
    private Context context;
    private List<DownloadTask> taskList;
    private OnItemActionListener listener;
    private boolean showCompleted; // true: 显示已完成列表, false: 显示下载中列表
    
    /**
     * Row action callbacks: in-progress rows call onPauseResume and onCancel, finished rows call
     * onPlay and onDelete.
     */
    public interface OnItemActionListener {
        void onCancel(DownloadTask task);
        void onDelete(DownloadTask task);
        void onPauseResume(DownloadTask task);
        void onPlay(DownloadTask task);
    }
    
    public DownloadTaskAdapter(Context context, List<DownloadTask> taskList, boolean showCompleted) {
        this.context = context;
        this.taskList = taskList != null ? taskList : new ArrayList<>();
        this.showCompleted = showCompleted;
    }
    
    /**
     * Can be set after rows are bound, because the click handlers read this field when tapped, not
     * when bound.
     */
    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }
    
    /**
     * 更新数据
     */
    public void updateData(List<DownloadTask> newData, boolean showCompleted) {
        // Because the mode alone decides the view type, changing it here means every row needs the
        // other holder type on the full refresh below.
        this.taskList = newData != null ? newData : new ArrayList<>();
        this.showCompleted = showCompleted;
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int position) {
        // Position is ignored; all rows share the type set by showCompleted.
        return showCompleted ? TYPE_COMPLETED : TYPE_DOWNLOADING;
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_COMPLETED) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_downloaded, parent, false);
            return new CompletedViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_downloading, parent, false);
            return new DownloadingViewHolder(view);
        }
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DownloadTask task = taskList.get(position);
        
        // The holder's class, fixed at creation by the view type, decides which bind runs.
        if (holder instanceof DownloadingViewHolder) {
            ((DownloadingViewHolder) holder).bind(task);
        } else if (holder instanceof CompletedViewHolder) {
            ((CompletedViewHolder) holder).bind(task);
        }
    }
    
    @Override
    public int getItemCount() {
        return taskList.size();
    }
    
    /**
     * 下载中任务 ViewHolder
     */
    class DownloadingViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvVideoName;
        TextView tvEpisodeName;
        TextView tvStatus;
        TextView tvSizeInfo;
        ProgressBar progressBar;
        TextView btnPauseResume;
        TextView btnCancel;
        
        DownloadingViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            tvEpisodeName = itemView.findViewById(R.id.tv_episode_name);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvSizeInfo = itemView.findViewById(R.id.tv_size_info);
            progressBar = itemView.findViewById(R.id.progress_bar);
            btnPauseResume = itemView.findViewById(R.id.btn_pause_resume);
            btnCancel = itemView.findViewById(R.id.btn_cancel);
        }
        
        /**
         * Every view and handler is set on each bind because holders are recycled across tasks,
         * and the handlers must act on this task.
         */
        void bind(DownloadTask task) {
            tvVideoName.setText(task.getVideoName());
            tvEpisodeName.setText(task.getEpisodeName());
            progressBar.setProgress(task.getProgress());
            
            // 加载封面图片
            if (task.getCoverImage() != null && !task.getCoverImage().isEmpty()) {
                Glide.with(context)
                    .load(task.getCoverImage())
                    .placeholder(R.drawable.fengmian)
                    .into(ivCover);
            } else {
                ivCover.setImageResource(R.drawable.fengmian);
            }
            
            // 状态显示：0 等待中，1 下载中，2 已暂停，4 下载失败
            switch (task.getStatus()) {
                case 0:
                    tvStatus.setText("等待中");
                    tvStatus.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    btnPauseResume.setVisibility(View.GONE);
                    break;
                case 1:
                    // Text matches the bar's value, e.g. progress 42 reads 下载中 42%.
                    tvStatus.setText("下载中 " + task.getProgress() + "%");
                    tvStatus.setTextColor(context.getResources().getColor(android.R.color.holo_orange_dark));
                    btnPauseResume.setText("暂停");
                    btnPauseResume.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    tvStatus.setText("已暂停");
                    tvStatus.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    btnPauseResume.setText("继续");
                    btnPauseResume.setVisibility(View.VISIBLE);
                    break;
                // Failed tasks reuse the pause/resume button as retry, so onPauseResume is also
                // the retry path.
                case 4:
                    tvStatus.setText("下载失败");
                    tvStatus.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                    btnPauseResume.setText("重试");
                    btnPauseResume.setVisibility(View.VISIBLE);
                    break;
            }
            
            // 显示大小信息
            String downloadedSize = DownloadTask.formatFileSize(task.getDownloadedBytes());
            // A total of 0 or less counts as unknown, so a task with no known size reads
            // "<downloaded> / 未知".
            String totalSize = task.getTotalBytes() > 0 ? DownloadTask.formatFileSize(task.getTotalBytes()) : "未知";
            tvSizeInfo.setText(downloadedSize + " / " + totalSize);
            
            // 操作按钮点击
            btnPauseResume.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPauseResume(task);
                }
            });
            
            btnCancel.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancel(task);
                }
            });
        }
    }
    
    /**
     * 已完成任务 ViewHolder
     */
    class CompletedViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvVideoName;
        TextView tvEpisodeName;
        TextView tvFileSize;
        TextView tvCompleteTime;
        ImageView btnDelete;
        
        CompletedViewHolder(@NonNull View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_cover);
            tvVideoName = itemView.findViewById(R.id.tv_video_name);
            tvEpisodeName = itemView.findViewById(R.id.tv_episode_name);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvCompleteTime = itemView.findViewById(R.id.tv_complete_time);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
        
        void bind(DownloadTask task) {
            tvVideoName.setText(task.getVideoName());
            tvEpisodeName.setText(task.getEpisodeName());
            // Finished rows show only the total size, with no unknown-size case as in the
            // in-progress row.
            tvFileSize.setText(DownloadTask.formatFileSize(task.getTotalBytes()));
            
            // 格式化完成时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            tvCompleteTime.setText("下载于 " + sdf.format(new Date(task.getCompleteTime())));
            
            // 加载封面图片
            if (task.getCoverImage() != null && !task.getCoverImage().isEmpty()) {
                Glide.with(context)
                    .load(task.getCoverImage())
                    .placeholder(R.drawable.fengmian)
                    .into(ivCover);
            } else {
                ivCover.setImageResource(R.drawable.fengmian);
            }
            
            // 点击播放
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPlay(task);
                }
            });
            
            // 删除按钮
            btnDelete.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDelete(task);
                }
            });
        }
    }
}
