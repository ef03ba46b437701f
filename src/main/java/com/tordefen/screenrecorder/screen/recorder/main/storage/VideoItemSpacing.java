/*
 * A RecyclerView item decoration that adds a fixed bottom gap under every item, taken either from
 * a dimension resource or from a pixel value passed in.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;

public class VideoItemSpacing extends RecyclerView.ItemDecoration {
    private int bottomMargin;

    public VideoItemSpacing(Context context) {
        bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_item_margin);
    }

    public VideoItemSpacing(Context context, int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so items get no extra space on their left, top or right.
        outRect.bottom = bottomMargin;
    }
}
