/*
 * Shows a single fixed row of three buttons (all categories, ranking and followed shows) and
 * forwards each tap to an OnFunctionButtonClickListener. The listener is set after construction
 * and handed to the holder at bind time. It must therefore be set before the row is bound, or the
 * row must be rebound afterwards. Without a listener, only the ranking button does anything, by
 * opening MainActivity itself.
 */
package sollenia.sollenia.sp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import sollenia.sollenia.sp.Activity.MainActivity;
import sollenia.sollenia.sp.R;

public class FunctionButtonAdapter extends RecyclerView.Adapter<FunctionButtonAdapter.FunctionButtonViewHolder> {
    private Context context;
    private OnFunctionButtonClickListener listener;

    public interface OnFunctionButtonClickListener {
        void onAllCategoryClick();
        void onRankingClick();
        void onMyFollowClick();
    }

    public FunctionButtonAdapter(Context context) {
        this.context = context;
    }
    public void setOnFunctionButtonClickListener(OnFunctionButtonClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FunctionButtonViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_gongneng, parent, false);
        return new FunctionButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull FunctionButtonViewHolder holder, int position) {
        // 绑定回调监听器到ViewHolder
        holder.bind(listener);
    }

    @Override
    public int getItemCount() {
        return 1; // 只有一个按钮组
    }

    class FunctionButtonViewHolder extends RecyclerView.ViewHolder {
        // 直接获取按钮引用
        private TextView allCategoryBtn, rankingBtn, myFollowBtn;

        public FunctionButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            // 从XML中获取按钮实例（确保这些ID存在于item_gongneng.xml中）
            allCategoryBtn = itemView.findViewById(R.id.all_category_btn);
            rankingBtn = itemView.findViewById(R.id.ranking_btn);
            myFollowBtn = itemView.findViewById(R.id.my_follow_btn);
        }

        /**
         * The click handlers capture the listener passed in here, not the adapter field. A
         * listener set later reaches the buttons only after the next bind, for example after
         * notifyDataSetChanged.
         */
        public void bind(OnFunctionButtonClickListener listener) {
            // 全部分类按钮点击事件
            allCategoryBtn.setOnClickListener(v -> {
                // The all-categories button, like the followed-shows button below, does nothing
                // when no listener is set.
                if (listener != null) {
                    listener.onAllCategoryClick(); // 直接通过监听器处理逻辑
                }
            });

            // 排行榜按钮
            rankingBtn.setOnClickListener(v -> {
                if (listener != null) {
                    // 交给外部实现跳转逻辑（优先使用）
                    listener.onRankingClick();
                } else {
                    // 若未设置监听器，使用适配器的context直接跳转
                    if (context instanceof Activity) {
                        // This fallback runs only when the adapter's context is an Activity; with
                        // any other context the tap does nothing. It sets the boolean extra
                        // switch_to_ranking for MainActivity.
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("switch_to_ranking", true);
                        context.startActivity(intent);
                    }
                }
            });

            // 我的追番按钮点击事件
            myFollowBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMyFollowClick(); // 直接通过监听器处理逻辑
                }
            });
        }
    }
}
