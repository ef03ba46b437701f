/*
 * A view holder for one category label in a horizontal RecyclerView. A tap records the item's
 * adapter position, redraws every item through the adapter, tells the OnCategoryListener, and then
 * animates a scroll that centres the tapped label on the screen. The RecyclerView, its
 * LinearLayoutManager and its adapter are taken from the parent once at construction, so when the
 * parent is not a RecyclerView, taps do nothing. updateStyle is the separate entry point that sets
 * the label text and its selected or normal colours.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.viewholder;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
    private int selectedPosition;
    private TextView nameView;
    private LinearLayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private OnCategoryListener listener;

    private Context context;

    public CategoryViewHolder(View itemView, ViewGroup parent) {
        super(itemView);
        context = itemView.getContext();
        // The layout manager and adapter are captured only here, so both must already be attached
        // to the RecyclerView when holders are created. The cast also requires a
        // LinearLayoutManager.
        if (parent instanceof RecyclerView) {
            recyclerView = (RecyclerView) parent;
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            adapter = recyclerView.getAdapter();
        }

        nameView = itemView.findViewById(R.id.category_name_item);
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recyclerView != null) {
                    // The position is looked up at tap time rather than stored at bind, so it
                    // stays correct after the holder is recycled to another slot.
                    selectedPosition = layoutManager.getPosition(itemView);
                    Logger.info("gatecamehory", "position = " + selectedPosition);
                    int itemLeftDistance = 0;
                    int halfScreenWidth = DeviceUtils.getRealScreenWidth(context) / 2;
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    // getChildAt indexes only the children currently attached, so the adapter
                    // position is shifted by the first visible one; e.g. position 7 with first
                    // visible 5 gives child 2.
                    View itemView = recyclerView.getChildAt(selectedPosition - firstVisible);
                    itemLeftDistance = itemView.getLeft();
                    int viewHalfWidth = view.getWidth() / 2;
                    Logger.info("gatecamehory", "halfScreenWidth= " + halfScreenWidth + ", itemLeftDistance = " + itemLeftDistance + " , viewHalfWidth = " + viewHalfWidth);
                    // distance that brings the tapped item to the middle of the screen
                    int distance = itemLeftDistance + viewHalfWidth - halfScreenWidth;
                    // Every bound item is rebound here; the selected position lives only in this
                    // holder's field and leaves it through the listener call below.
                    adapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onCategorySelected(selectedPosition);
                    }
                    // Animates an int from 0 to distance over 300 ms; each tap builds a new
                    // animator and listener, so lastValue starts again at 0.
                    ValueAnimator valueAnimator = ObjectAnimator.ofInt(new int[]{0, distance}).setDuration(300);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        int lastValue = 0;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int value = (int) animation.getAnimatedValue();
                            // scrollBy is relative, so only the change since the previous frame is
                            // applied; e.g. frames at 0, 80 and 260 scroll by 80 and then 180,
                            // which totals 260.
                            recyclerView.scrollBy(value - lastValue, 0);
                            lastValue = value;
                        }
                    });
                    valueAnimator.start();
                }
            }
        });
    }

    /**
     * Selected items get the primary colour for both the text and the outline, while others get
     * the normal category colour. The stroke width comes from a dimension resource, and the
     * background cast requires a GradientDrawable or a null background.
     */
    public void updateStyle(String name, boolean isSelected) {
        if (nameView != null) {
            nameView.setText(name);
            GradientDrawable gradientDrawable = (GradientDrawable) nameView.getBackground();
            int strokeWidthPadding = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_video_feed_category_stroke_width);
            if (gradientDrawable != null) {
                if (isSelected) {
                    nameView.setTextColor(context.getResources().getColor(R.color.durec_colorPrimary));
                    gradientDrawable.setStroke(strokeWidthPadding, context.getResources().getColor(R.color.durec_colorPrimary));
                } else {
                    nameView.setTextColor(context.getResources().getColor(R.color.durec_live_video_feed_category_normal_color));
                    gradientDrawable.setStroke(strokeWidthPadding, context.getResources().getColor(R.color.durec_live_video_feed_category_normal_color));
                }
            }
        }
    }

    public void setListener(OnCategoryListener listener) {
        this.listener = listener;
    }

    public interface OnCategoryListener {
        void onCategorySelected(int position);
    }
}
