/*
 * Handles a tap on a comment or reply row: it makes sure the user is signed in to YouTube and that
 * the user's channel is known, then opens the adapter's action dialog, offering delete only for
 * the user's own comments. A signed-out user logs in first, and LoginCallback continues from
 * there; if no channel id is stored, ChannelCallback fetches it while the loading indicator shows.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import android.app.Activity;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;

class ReplyListener implements CommentAdapter.ItemClickListener {

    final CommentAdapter adapter;

    ReplyListener(CommentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(final PlaybackComment item) {
        if (adapter.disabled) {
            return;
        }
        YouTubeLoginManager manager = YouTubeLoginManager.getInstance(adapter.context);
        if (!manager.isLoggedIn()) {
            // login gets null when the adapter's context is not an Activity.
            Activity activity = null;
            if (adapter.context instanceof Activity) {
                activity = (Activity) adapter.context;
            }
            manager.setCallback(new LoginCallback(this, item)).login(activity);
        } else {
            showActionForCurrentChannel(item);
        }
    }

    final void showActionForCurrentChannel(PlaybackComment item) {
        // A stored channel id is used directly; only an empty one costs a fetch.
        String channelId = YoutubeSettings.getInstance().getLiveChannelId();
        if (TextUtils.isEmpty(channelId)) {
            fetchChannelThenShow(item);
        } else {
            adapter.showActionDialog(item, isSameChannel(item.getAuthorChannelId(), channelId));
        }
    }

    private void fetchChannelThenShow(PlaybackComment item) {
        adapter.itemListener.showLoading();
        LiveAuthHelper.fetchChannel(new ChannelCallback(this, item));
    }

    final boolean isSameChannel(String channelIdFromComment, String channelIdFromUser) {
        // Two nulls count as different, so a comment with no known author channel never offers
        // delete.
        return channelIdFromComment != null && channelIdFromUser != null
                && TextUtils.equals(channelIdFromComment, channelIdFromUser);
    }
}
