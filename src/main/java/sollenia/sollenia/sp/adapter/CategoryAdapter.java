/*
 * Shows category names as a selectable strip, marking one row through the view's selected state
 * and reporting the clicked category to the listener.
 */
package sollenia.sollenia.sp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import sollenia.sollenia.sp.R;
import sollenia.sollenia.sp.model.TypeModel;

/**
 * 分类栏适配器
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private Context context;
    private List<TypeModel> typeList;
    private OnItemClickListener listener;
    private int selectedPosition = 0; // 默认选中第一项
    
    public interface OnItemClickListener {
        void onItemClick(TypeModel type);
    }
    
    public CategoryAdapter(Context context, List<TypeModel> typeList) {
        this.context = context;
        this.typeList = typeList;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        TypeModel type = typeList.get(position);
        holder.bind(type, position == selectedPosition);
        
        // The click listener is set again on every bind; it reads the holder's position at click
        // time but reports the type captured at bind.
        holder.itemView.setOnClickListener(v -> {
            int oldPosition = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            
            // The bounds check skips redrawing an old position that no longer exists after the
            // shared list shrank.
            if (oldPosition != -1 && oldPosition < typeList.size()) {
                notifyItemChanged(oldPosition);
            }
            // Redrawing both rows moves the highlight, because onBindViewHolder passes position ==
            // selectedPosition to bind.
            notifyItemChanged(selectedPosition);
            
            if (listener != null) {
                listener.onItemClick(type);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return typeList.size();
    }
    
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView tvCategoryName;
        
        public CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCategoryName = itemView.findViewById(R.id.tv_category_name);
        }
        
        public void bind(TypeModel type, boolean isSelected) {
            tvCategoryName.setText(type.getTypeName());
            // setSelected sets the row's selected state, which state-list drawables or colours in
            // its layout can react to.
            itemView.setSelected(isSelected);
        }
    }
}
