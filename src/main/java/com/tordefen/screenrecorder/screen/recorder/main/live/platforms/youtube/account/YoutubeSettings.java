package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

/**
 * Stored YouTube live settings and the cached identity of the signed-in account and its channel.
 * Intervals are in seconds.
 */
public class YoutubeSettings {
    private static final String PREFS_NAME = "youtube_live_settings";

    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_CHANNEL_TITLE = "channel_title";
    private static final String KEY_STREAM_URL = "stream_url";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_ACCOUNT_EMAIL = "account_email";
    private static final String KEY_VIDEO_CHAT_ID = "video_chat_id";
    private static final String KEY_RESOLUTION = "resolution";
    private static final String KEY_PRIVACY = "privacy";
    private static final String KEY_LATENCY = "latency";
    private static final String KEY_CHAT_POLL_INTERVAL = "chat_poll_interval";
    private static final String KEY_VIEWER_POLL_INTERVAL = "viewer_poll_interval";
    private static final String KEY_ONLINE_VIDEO_POLL_INTERVAL = "online_video_poll_interval";
    private static final String KEY_ONLINE_CHAT_POLL_INTERVAL = "online_chat_poll_interval";
    private static final String KEY_LISTING_SHOWN = "listing_shown";
    private static final String KEY_NOTICE_SHOWN = "notice_shown";
    private static final String KEY_AUDIO_ENABLED = "notification_allowed";
    private static final String KEY_CHAT_ENABLED = "chat_enabled";
    private static final String KEY_STREAM_NOTIFIED = "stream_notified";
    private static final String KEY_PUBLISH_CHECKED = "publish_checked";
    private static final String KEY_STATE_FOR_ORIENTATION = "state_for_orientation";
    private static final String KEY_SCREEN_CAPTURE_CHECKED = "screen_capture_checked";
    private static final String KEY_SCREEN_CAPTURE_ENABLED = "screen_capture_enabled";
    private static final String KEY_LIVE_TIME_ENABLED = "live_time_enabled";
    private static final String KEY_COMMENTS_ENABLED = "comments_enabled";
    private static final String KEY_VIDEO_SEND_ENABLED = "video_send_enabled";
    private static final String KEY_EVENT_HANDLED_PREFIX = "event_handled_";

    private static volatile YoutubeSettings instance;

    private final SharedPreferences prefs;

    private YoutubeSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static YoutubeSettings getInstance() {
        if (instance == null) {
            synchronized (YoutubeSettings.class) {
                if (instance == null) {
                    instance = new YoutubeSettings(DuRecorderApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    // ---- account and channel ----

    public String getLiveChannelId() {
        return prefs.getString(KEY_CHANNEL_ID, null);
    }

    public void setLiveChannelId(String channelId) {
        putString(KEY_CHANNEL_ID, channelId);
    }

    /**
     * The channel title of the signed-in account.
     */
    public String getLiveChatToken() {
        return prefs.getString(KEY_CHANNEL_TITLE, null);
    }

    public void setLiveChatToken(String channelTitle) {
        putString(KEY_CHANNEL_TITLE, channelTitle);
    }

    public String getChannelName() {
        return prefs.getString(KEY_CHANNEL_TITLE, null);
    }

    public String getLiveStreamUrl() {
        return prefs.getString(KEY_STREAM_URL, null);
    }

    public void setLiveStreamUrl(String url) {
        putString(KEY_STREAM_URL, url);
    }

    public String getAccountId() {
        return prefs.getString(KEY_ACCOUNT_ID, null);
    }

    public void setAccountId(String accountId) {
        putString(KEY_ACCOUNT_ID, accountId);
    }

    /**
     * The e-mail address of the signed-in Google account.
     */
    public String getAppAccessToken() {
        return prefs.getString(KEY_ACCOUNT_EMAIL, null);
    }

    public void setAppAccessToken(String email) {
        putString(KEY_ACCOUNT_EMAIL, email);
    }

    public String getLiveVideoChatId() {
        return prefs.getString(KEY_VIDEO_CHAT_ID, null);
    }

    /**
     * Signed in with a known channel.
     */
    public boolean isReady() {
        return !TextUtils.isEmpty(getAccountId()) && !TextUtils.isEmpty(getLiveChannelId());
    }

    /**
     * Forgets the account and its channel, as on sign-out.
     */
    public void clearAccount() {
        prefs.edit().remove(KEY_CHANNEL_ID).remove(KEY_CHANNEL_TITLE).remove(KEY_STREAM_URL)
                .remove(KEY_ACCOUNT_ID).remove(KEY_ACCOUNT_EMAIL).remove(KEY_VIDEO_CHAT_ID).apply();
    }

    // ---- broadcast options ----

    /**
     * The resolution name, a key of LiveEncoderConfig.presets.
     */
    public String getLiveResolution() {
        return prefs.getString(KEY_RESOLUTION, "720p");
    }

    public void setLiveResolution(String resolution) {
        putString(KEY_RESOLUTION, resolution);
    }

    public String getPrivacyStatus() {
        return prefs.getString(KEY_PRIVACY, "public");
    }

    public void setPrivacyStatus(String privacy) {
        putString(KEY_PRIVACY, privacy);
    }

    /**
     * "normal", "low" or "ultraLow".
     */
    public String getLivePreset() {
        return prefs.getString(KEY_LATENCY, "normal");
    }

    public void setLivePreset(String preset) {
        putString(KEY_LATENCY, preset);
    }

    // ---- poll intervals (seconds) ----

    public long getLiveCheckInterval() {
        return prefs.getLong(KEY_CHAT_POLL_INTERVAL, 5);
    }

    public void setLiveCheckInterval(long seconds) {
        putLong(KEY_CHAT_POLL_INTERVAL, seconds);
    }

    public long getLiveVideoInterval() {
        return prefs.getLong(KEY_VIEWER_POLL_INTERVAL, 10);
    }

    public void setLiveVideoInterval(long seconds) {
        putLong(KEY_VIEWER_POLL_INTERVAL, seconds);
    }

    public long getOnlineVideoPollInterval() {
        return prefs.getLong(KEY_ONLINE_VIDEO_POLL_INTERVAL, 10);
    }

    public void setOnlineVideoPollInterval(long seconds) {
        putLong(KEY_ONLINE_VIDEO_POLL_INTERVAL, seconds);
    }

    public long getOnlineChatPollInterval() {
        return prefs.getLong(KEY_ONLINE_CHAT_POLL_INTERVAL, 10);
    }

    public void setOnlineChatPollInterval(long seconds) {
        putLong(KEY_ONLINE_CHAT_POLL_INTERVAL, seconds);
    }

    // ---- live window and tools flags ----

    public boolean isLiveListingShown() {
        return prefs.getBoolean(KEY_LISTING_SHOWN, true);
    }

    public void setLiveListingShown(boolean shown) {
        putBoolean(KEY_LISTING_SHOWN, shown);
    }

    public boolean isLiveNoticeShown() {
        return prefs.getBoolean(KEY_NOTICE_SHOWN, false);
    }

    public void setLiveNoticeShown(boolean shown) {
        putBoolean(KEY_NOTICE_SHOWN, shown);
    }

    public boolean isLiveAudioEnabled() {
        return prefs.getBoolean(KEY_AUDIO_ENABLED, true);
    }

    public void setLiveAudioEnabled(boolean enabled) {
        putBoolean(KEY_AUDIO_ENABLED, enabled);
    }

    public void setLiveChatEnabled(boolean enabled) {
        putBoolean(KEY_CHAT_ENABLED, enabled);
    }

    public boolean isLiveStreamNotified() {
        return prefs.getBoolean(KEY_STREAM_NOTIFIED, false);
    }

    public boolean isLivePublishChecked() {
        return prefs.getBoolean(KEY_PUBLISH_CHECKED, false);
    }

    public void setLivePublishChecked(boolean checked) {
        putBoolean(KEY_PUBLISH_CHECKED, checked);
    }

    public boolean isLiveStateForOrientation() {
        return prefs.getBoolean(KEY_STATE_FOR_ORIENTATION, false);
    }

    public void setLiveStateForOrientation(boolean enabled) {
        putBoolean(KEY_STATE_FOR_ORIENTATION, enabled);
    }

    public boolean isScreenCaptureChecked() {
        return prefs.getBoolean(KEY_SCREEN_CAPTURE_CHECKED, false);
    }

    public void setScreenCaptureChecked(boolean checked) {
        putBoolean(KEY_SCREEN_CAPTURE_CHECKED, checked);
    }

    public boolean isLiveScreenCaptureEnabled() {
        return prefs.getBoolean(KEY_SCREEN_CAPTURE_ENABLED, false);
    }

    public void setLiveScreenCaptureEnabled(boolean enabled) {
        putBoolean(KEY_SCREEN_CAPTURE_ENABLED, enabled);
    }

    // ---- remote feature switches ----

    public boolean isLiveTimeEnabled() {
        return prefs.getBoolean(KEY_LIVE_TIME_ENABLED, false);
    }

    public void setLiveTimeEnabled(boolean enabled) {
        putBoolean(KEY_LIVE_TIME_ENABLED, enabled);
    }

    public boolean isLiveCommentsEnabled() {
        return prefs.getBoolean(KEY_COMMENTS_ENABLED, true);
    }

    public void setLiveCommentsEnabled(boolean enabled) {
        putBoolean(KEY_COMMENTS_ENABLED, enabled);
    }

    public boolean isLiveVideoSendEnabled() {
        return prefs.getBoolean(KEY_VIDEO_SEND_ENABLED, true);
    }

    public void setLiveVideoSendEnabled(boolean enabled) {
        putBoolean(KEY_VIDEO_SEND_ENABLED, enabled);
    }

    // ---- one-off events ----

    public boolean isEventHandled(String name) {
        return prefs.getBoolean(KEY_EVENT_HANDLED_PREFIX + name, false);
    }

    public void setEventHandled(String name, boolean handled) {
        putBoolean(KEY_EVENT_HANDLED_PREFIX + name, handled);
    }
}
