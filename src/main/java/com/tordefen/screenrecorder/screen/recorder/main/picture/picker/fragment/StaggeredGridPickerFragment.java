/*
 * Lays picker items out in a vertical staggered grid with spanCount columns and puts the same
 * margin on every side of each item.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;

/**
 * 按瀑布流方式显示
 */
abstract public class StaggeredGridPickerFragment<T> extends MediaGridFragment {

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context, int spanCount) {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        // Lets the manager move items between spans to close gaps in the grid.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        return layoutManager;
    }

    @Override
    protected void initRecycler(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The margin is read from resources on each offset query. Every item gets it on
                // all four sides, so neighbours sit two margins apart: 8 px apiece gives 16 px
                // between cells.
                int space = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
                outRect.set(space, space, space, space);
            }
        });
    }

}
