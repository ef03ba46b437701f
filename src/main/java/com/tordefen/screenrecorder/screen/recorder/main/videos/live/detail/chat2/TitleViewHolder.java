/*
 * Holds the inflated header row; it binds no data, so the title layout shows as inflated.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat2;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class TitleViewHolder extends RecyclerView.ViewHolder {

    public TitleViewHolder(View itemView) {
        super(itemView);
    }
}
