/*
 * Finishes the channel lookup that ReplyListener starts when no channel id is stored: each outcome
 * hides the loading indicator and then opens the adapter's action dialog. Delete is offered only
 * when the fetched channel id equals the comment author's; an empty result or a failure opens a
 * reply-only dialog.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;

class ChannelCallback implements LiveAuthHelper.AuthCallback {

    final PlaybackComment comment;
    final ReplyListener replyListener;

    ChannelCallback(ReplyListener replyListener, PlaybackComment comment) {
        this.replyListener = replyListener;
        this.comment = comment;
    }

    @Override
    public void onChannelLoaded(LiveAuthHelper.ChannelInfo channelInfo) {
        replyListener.adapter.itemListener.hideLoading();
        replyListener.adapter.showActionDialog(comment, replyListener.isSameChannel(comment.getAuthorChannelId(), channelInfo.getChannelId()));
    }

    @Override
    public void onEmpty() {
        replyListener.adapter.itemListener.hideLoading();
        replyListener.adapter.showActionDialog(comment, false);
    }

    @Override
    public void onFailure(Exception exception) {
        replyListener.adapter.itemListener.hideLoading();
        replyListener.adapter.showActionDialog(comment, false);
    }

}
