package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;

/**
 * Twitch settings on top of the shared live info; each field stays null until it is set.
 */
public class TwitchLiveConfig extends AccountListener {
    private String accessToken;
    private String category;
    private String streamKey;
    private String rtmpServer;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthorization() {
        // A null token yields "OAuth null", so check hasAccessToken before relying on this value.
        return "OAuth "+accessToken;
    }

    public boolean hasAccessToken() {
        // False for a null or empty token.
        return !TextUtils.isEmpty(accessToken);
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public String getRtmpServer() {
        return rtmpServer;
    }

    /** The channel of the live: the user id that the stream key holds here (see TwitchLiveRequest). */
    @Override
    public String getChannelId() {
        return streamKey;
    }

    /** Twitch knows a live by its channel (its stream, viewers and chat are the channel's). */
    @Override
    public String getLiveId() {
        return streamKey;
    }
}
