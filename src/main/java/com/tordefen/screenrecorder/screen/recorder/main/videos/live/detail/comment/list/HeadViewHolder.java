/*
 * Holds the list's header row; its layout is fixed, so bind sets nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeadViewHolder extends RecyclerView.ViewHolder {

    public HeadViewHolder(View itemView) {
        super(itemView);
    }

    public void bind() {

    }
}
