package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallbackHub;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;

/**
 * Loads the avatar URL of the signed-in YouTube channel and hands it to the registered callbacks;
 * an empty text means there is no avatar.
 */
public class YouTubeAvatarLoader extends ChatCallbackHub {
    private static volatile YouTubeAvatarLoader instance;

    /** While true a load is running, and further binds start none. */
    private boolean loading;

    private YouTubeAvatarLoader() {
    }

    public static YouTubeAvatarLoader getInstance() {
        if (instance == null) {
            synchronized (YouTubeAvatarLoader.class) {
                if (instance == null) {
                    instance = new YouTubeAvatarLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Loads the channel (from the cache when it is complete) and dispatches its avatar URL. A
     * non-null listener also gets the channel id as its token.
     */
    @Override
    public void bindStatus(final AccountListener listener) {
        if (loading) {
            return;
        }
        loading = true;
        LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {
            @Override
            public void onChannelLoaded(LiveAuthHelper.ChannelInfo channelInfo) {
                loading = false;
                if (listener != null) {
                    listener.onTokenReceived(channelInfo.getChannelId());
                }
                String url = channelInfo.getThumbnailUrl();
                dispatchMessage(url == null ? "" : url);
            }

            @Override
            public void onFailure(Exception e) {
                loading = false;
                dispatchMessage("");
            }

            @Override
            public void onEmpty() {
                loading = false;
                dispatchMessage("");
            }
        });
    }

    public void track(AccountListener liveInfo) {
        bindStatus(liveInfo);
    }

    /**
     * Forgets the cached avatar and the waiting callbacks, as when the account changes.
     */
    public void refreshAvatar() {
        AppSettings.setYoutubeAvatarUrl(null);
        loading = false;
        clearCallbacks();
    }

    public void resetLoading() {
        loading = false;
    }
}
