/*
 * Adds horizontal gaps between RecyclerView items. Every item gets the gap on its right, and only
 * the first item also gets one on its left.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Layout position 0 is the first item. Giving only that item a left gap keeps the spacing
        // even without doubling it between neighbours.
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.left = space;
        }
        outRect.right = space;
    }

}
