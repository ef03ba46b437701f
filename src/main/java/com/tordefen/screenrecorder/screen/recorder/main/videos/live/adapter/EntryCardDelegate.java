/*
 * Creates and binds entry card rows: it inflates the card layout into a LiveFeedViewHolder and
 * binds a NextActivityInfo to it. MultiTypeAdapter registers it for view type 2.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.NextActivityResponse.NextActivityInfo;

public class EntryCardDelegate implements ItemDelegate {

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object data, int position) {
        // The raw interface forces these casts; a holder or data object of any other type throws
        // ClassCastException here.
        bindEntryCard((LiveFeedViewHolder) viewHolder, (NextActivityInfo) data, position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return createEntryCard(layoutInflater, parent);
    }

    public LiveFeedViewHolder createEntryCard(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.durec_item_athena_entry_card, parent, false);
        return new LiveFeedViewHolder(view);
    }

    /**
     * The position is not used; the holder binds from the data alone.
     */
    public void bindEntryCard(LiveFeedViewHolder holder, NextActivityInfo data, int position) {
        holder.bind(data);
    }

}
