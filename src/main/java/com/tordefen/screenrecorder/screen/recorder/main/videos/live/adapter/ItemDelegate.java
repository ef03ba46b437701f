/*
 * Creates and binds view holders for one view type; MultiTypeAdapter looks up a delegate by that
 * type number.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public interface ItemDelegate<H extends RecyclerView.ViewHolder, D> {
    H createViewHolder(LayoutInflater layoutInflater, ViewGroup parent);
    void bindViewHolder(H holder, D data, int position);
}
