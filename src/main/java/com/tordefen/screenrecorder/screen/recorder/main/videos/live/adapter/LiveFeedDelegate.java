/*
 * Creates and binds live video rows for MultiTypeAdapter under view type 1, inflating the feed
 * item layout into a VideoFeedViewHolder and binding a LiveVideoInfo to it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.viewholder.VideoFeedViewHolder;

class LiveFeedDelegate implements ItemDelegate {

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Object data, int position) {
        // The casts follow from the raw interface; any other holder or data type throws
        // ClassCastException.
        bindFeed((VideoFeedViewHolder) viewHolder, (LiveVideoInfo) data, position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return createFeedViewHolder(layoutInflater, parent);
    }

    public VideoFeedViewHolder createFeedViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.durec_live_video_feed_item, parent, false);
        // setSource(1) is applied to each new holder, and its result is returned as the holder.
        return new VideoFeedViewHolder(view).setSource(1);
    }

    public void bindFeed(VideoFeedViewHolder holder, LiveVideoInfo data, int position) {
        // Unlike the entry card, this passes the row position on to the holder.
        holder.bind(data, position);
    }

}
