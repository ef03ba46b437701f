/*
 * Keeps three live-feed settings in a private SharedPreferences file through a BasePrefs wrapper.
 * These are whether the feed is enabled, whether feed notifications are enabled, and the current
 * live session id.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

public class LiveFeedPrefs {

    /**
     * createPrefs opens the named preferences file from the application context in private mode.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext()
                    .getSharedPreferences("sp_lvfeed", Context.MODE_PRIVATE);
        }
    };

    private static final String KEY_LIVE_FEED_ENABLED = "k_lvfe1";

    private static final String KEY_LIVE_FEED_NOTIFICATION_ENABLED = "k_lvfns";

    private static final String KEY_LIVE_SESSION_ID = "k_lfsid";

    public static void setLiveFeedEnabled(boolean enabled) {
        prefs.putBoolean(KEY_LIVE_FEED_ENABLED, enabled);
    }

    public static boolean isLiveFeedEnabled() {
        // Returns true when nothing has been stored yet, so the feed counts as enabled by default.
        return prefs.getBoolean(KEY_LIVE_FEED_ENABLED, true);
    }

    public static void setFeedNotificationEnabled(boolean enabled) {
        prefs.putBoolean(KEY_LIVE_FEED_NOTIFICATION_ENABLED, enabled);
    }

    public static boolean isFeedNotificationEnabled() {
        // Also defaults to true when unset.
        return prefs.getBoolean(KEY_LIVE_FEED_NOTIFICATION_ENABLED, true);
    }

    public static void setLiveSessionId(String sessionId) {
        prefs.putString(KEY_LIVE_SESSION_ID, sessionId);
    }

    public static String getLiveSessionId() {
        // Returns an empty string when no session id has been stored.
        return prefs.getString(KEY_LIVE_SESSION_ID, "");
    }
}
