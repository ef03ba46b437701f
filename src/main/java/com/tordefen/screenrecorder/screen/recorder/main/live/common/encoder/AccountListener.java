package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

import com.c.a.a.d_2;

/**
 * Information about one live session: where it is published (RTMP address and stream key), the
 * ids the platform gave it and the figures shown while it runs. Each platform extends it with its
 * own fields; LiveStreamManager holds the current one.
 */
public class AccountListener {
    private String liveId;
    private String channelId;
    private String title;
    private String rtmpUrl;
    private String streamKey;
    private String playUrl;
    private String thumbnail;
    private int viewCount;
    private int chatCount;
    private String accessToken;
    private String channelUrl;
    private String profileUrl;
    private String shareUrl;
    private int peakViewers;

    public String getLiveId() {
        return liveId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    /**
     * The full publish address: the RTMP server URL followed by the stream key.
     */
    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public int getChatCount() {
        return chatCount;
    }

    public void setChatCount(int chatCount) {
        this.chatCount = chatCount;
    }

    /** The viewer count shown on the result screen at the end of the live. */
    public int getResultViewCount() {
        return getViewCount();
    }

    public void setResultViewCount(int count) {
        setViewCount(count);
    }

    /** The chat message count shown on the result screen; platforms may keep it themselves. */
    public int getResultChatCount() {
        return getChatCount();
    }

    public void setResultChatCount(int count) {
        setChatCount(count);
    }

    /**
     * Called by a platform's account manager with the access token it fetched for this session.
     */
    public void onTokenReceived(String token) {
        this.accessToken = token;
    }

    public void setServerAddress(String serverAddress) {
        setRtmpUrl(serverAddress);
    }

    public void setStreamUrl(String streamName) {
        setStreamKey(streamName);
    }

    /**
     * The full publish address: the server address followed by the stream name.
     */
    public String getPublishUrl() {
        String server = getRtmpUrl() == null ? "" : getRtmpUrl();
        // The field, not getStreamKey(): a platform's config may override that to hold its own id.
        String stream = streamKey == null ? "" : streamKey;
        if (!server.isEmpty() && !stream.isEmpty() && !server.endsWith("/")) {
            server = server + "/";
        }
        return server + stream;
    }

    /**
     * The publish session handed to the RTMP publisher: the full address and the stream path
     * after its last '/'.
     */
    public d_2 createPublishSession() {
        d_2 session = new d_2();
        String url = getPublishUrl();
        session.a = url;
        int slash = url.lastIndexOf('/');
        session.g = slash >= 0 ? url.substring(slash + 1) : url;
        return session;
    }

    // ---- the same fields under the names each platform uses ----

    /** The platform's id of the live video; the same as the live id. */
    public String getVideoId() {
        return getLiveId();
    }

    public void setVideoId(String videoId) {
        setLiveId(videoId);
    }

    public String getLiveVideoId() {
        return getLiveId();
    }

    public String getSessionId() {
        return getLiveId();
    }

    /** The play address of the live, opened from the result screen. */
    public String getResultPlayUrl() {
        return getPlayUrl();
    }

    /** The cover of the live, shown on the result screen. */
    public String getResultThumbUrl() {
        return getThumbnail();
    }

    public void setLiveTitle(String title) {
        setTitle(title);
    }

    public String getRtmpServerUrl() {
        return getRtmpUrl();
    }

    public void setRtmpServer(String server) {
        setRtmpUrl(server);
    }

    public void setLiveHostUrl(String host) {
        setRtmpUrl(host);
    }

    public void setLiveSecretKey(String key) {
        setStreamKey(key);
    }

    public void setUserStreamKey(String key) {
        streamKey = key;
    }

    public String getVideoUrl() {
        return getPlayUrl();
    }

    public void setWatchUrl(String url) {
        setPlayUrl(url);
    }

    public void setLiveUrl(String url) {
        setPlayUrl(url);
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getThumbnailUrl() {
        return getThumbnail();
    }

    public void setThumbnailUrl(String url) {
        setThumbnail(url);
    }

    public void setLogo(String url) {
        setThumbnail(url);
    }

    /** YouTube names the ingestion address this way; it is the RTMP server address. */
    public String getStreamId() {
        return getRtmpUrl();
    }

    public void setStreamId(String streamId) {
        setRtmpUrl(streamId);
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public int getViewerCount() {
        return getViewCount();
    }

    public void setViewerCount(int count) {
        setViewCount(count);
    }

    /** The highest viewer count seen during the live. */
    public int getLiveWatcher() {
        return peakViewers;
    }

    public void setPeakViewers(int peakViewers) {
        this.peakViewers = peakViewers;
    }

    /** The viewer count when the live stopped. */
    public int getStopWatcher() {
        return getViewCount();
    }

    public void setChatMessageCount(int count) {
        setResultChatCount(count);
    }

    public void onTotalChanged(int total) {
        setResultChatCount(total);
    }

    public void reportChatTotal(int total) {
        setResultChatCount(total);
    }
}
