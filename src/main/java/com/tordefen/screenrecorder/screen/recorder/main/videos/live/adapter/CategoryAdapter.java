/*
 * Shows one row per category label and marks one position as selected. A click reported by a view
 * holder updates selectedPosition, passes the chosen RankedItem to the outside listener and
 * rebinds every row, so the selected style moves to the new row. The adapter reads the list it was
 * given directly.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.RankedItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.viewholder.CategoryViewHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.viewholder.CategoryViewHolder.OnCategoryListener;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {
    private List<RankedItem> categories;
    private Context context;
    /**
     * Starts at 0, so the first row shows as selected before any click.
     */
    private int selectedPosition;
    private CategorySelectListener categoryListener;

    private OnCategoryListener itemClickCallback = new OnCategoryListener() {
        @Override
        public void onCategorySelected(int position) {
            // With no listener set, the position is not stored, and the full refresh keeps the old
            // row highlighted.
            if (null != categoryListener) {
                selectedPosition = position;
                categoryListener.onCategorySelected(categories.get(position));
            }
            notifyDataSetChanged();
        }
    };

    public CategoryAdapter(Context context, List<RankedItem> categories) {
        super();
        this.categories = categories;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.durec_live_video_head_category_name_item, parent, false);
        CategoryViewHolder viewHolder = new CategoryViewHolder(view, parent);
        viewHolder.setListener(itemClickCallback);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RankedItem item = categories.get(position);
        // A null entry is not bound, so the recycled view keeps whatever label and style it last
        // had.
        if (null != item) {
            ((CategoryViewHolder) holder).updateStyle(item.getLabel(), selectedPosition == position);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void setCategoryListener(CategorySelectListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    public interface CategorySelectListener {
        void onCategorySelected(RankedItem category);
    }
}
