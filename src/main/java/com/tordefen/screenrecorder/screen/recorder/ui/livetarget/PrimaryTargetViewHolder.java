/*
 * Binds a PrimaryTarget into a row with a name, an arrow and a progress spinner, and turns taps
 * into either a collapse or a load request. On a collapsed row, a tap swaps the arrow for the
 * spinner and calls the listener. The listener then either calls toggle() to continue or
 * resetLoadingState() to back out. Here setExpanded only animates the arrow, while the expanded
 * flag itself is read from the bound item.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.livetarget;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.adapter.ExpandableItemBinder;

public class PrimaryTargetViewHolder extends ExpandableItemBinder {

    private PrimaryTarget target;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView nameView;
    /**
     * With no listener set, taps do nothing at all, not even collapsing an expanded row.
     */
    private OnPrimaryTargetClickListener clickListener;
    /**
     * Copied from target.position on each bind and returned by getTargetLevel.
     */
    private int targetLevel;

    @Override
    public int getLayoutRes() {
        return R.layout.durec_live_target_primary_item_layout;
    }

    @Override
    public void initView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // A collapsed item does not expand here. It swaps the arrow for a spinner and
                    // hands off to the listener, and the spinner stays until toggle(),
                    // resetLoadingState() or a new bind() restores the arrow.
                    if (!getItem().isExpanded()) {
                        PrimaryTargetViewHolder.this.arrowView.setVisibility(View.INVISIBLE);
                        PrimaryTargetViewHolder.this.progressBar.setVisibility(View.VISIBLE);
                        clickListener.onTargetClick(v, target.name, getPosition(), PrimaryTargetViewHolder.this);
                    } else {
                        PrimaryTargetViewHolder.this.toggle();
                    }
                }
            }
        });
        nameView = view.findViewById(R.id.item_name);
        arrowView = view.findViewById(R.id.item_arrow);
        progressBar = view.findViewById(R.id.item_progress_bar);
    }


    @Override
    public void toggle() {
        // The arrow is restored before super.toggle() so that it is visible for any rotation the
        // toggle triggers.
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        super.toggle();
    }

    public void resetLoadingState() {
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        // Clears the loading look without touching the expanded state.
        onInitialized();
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Expanding rotates the arrow from 0 to 180 degrees over 300 ms, and collapsing rotates it
        // from 180 back to 0. The fixed start angle means the arrow jumps to it first.
        float from = expanded ? 0f : 180f;
        float to = expanded ? 180f : 0f;

        ObjectAnimator anim = ObjectAnimator.ofFloat(
                arrowView, View.ROTATION,
                from,
                to
        );
        anim.setDuration(300);
        anim.start();
    }

    @Override
    public void onInitialized() {
        // Setting resource 0 first clears the current drawable, so the selector below is applied
        // anew.
        arrowView.setImageResource(0);
        arrowView.setImageResource(R.drawable.durec_fb_live_primary_target_arrow_down_selector);
    }

    @Override
    public void bind(Object item, int position) {
        super.bind(item, position);
        progressBar.setVisibility(View.INVISIBLE);
        arrowView.setVisibility(View.VISIBLE);
        onInitialized();
        // getItem() already returns the new item because super.bind ran first. The arrow is
        // re-animated to the item's state on every bind, which also covers recycled rows.
        setExpanded(getItem().isExpanded());

        target = (PrimaryTarget) item;
        nameView.setText(target.name);
        targetLevel = target.position;
    }

    public int getTargetLevel() {
        return targetLevel;
    }

    public int getSubTargetCount() {
        // A null child list counts as zero.
        return target.subTargets != null ? target.subTargets.size() : 0;
    }

    public void setListener(OnPrimaryTargetClickListener listener) {
        clickListener = listener;
    }

    public interface OnPrimaryTargetClickListener {

        void onTargetClick(View view, String name, int position, PrimaryTargetViewHolder holder);
    }
}
