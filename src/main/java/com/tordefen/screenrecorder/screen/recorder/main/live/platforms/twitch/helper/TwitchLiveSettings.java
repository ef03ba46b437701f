/*
 * A process-wide singleton that keeps Twitch live preferences in the private SharedPreferences
 * file "sp_twitch_live": resolution, notification toggles, stream link, category and check
 * interval. Every getter and setter goes through one static BasePrefs, so all callers share the
 * same storage. When nothing is stored, the getters fall back to defaults: alert on, screen and
 * slide off, interval 10, and null link and category.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveEncoderConfig;

public class TwitchLiveSettings extends LiveSettings {

    /**
     * These are the key names inside the preferences file. Renaming one leaves values saved under
     * the old key unread.
     */
    private static final String K_LCI = "k_lci";
    private static final String K_LR = "k_lr";
    private static final String K_LSL = "k_lsl";
    private static final String K_LNSC = "k_lnsc";
    private static final String K_LNSLI = "k_lnsli";
    private static final String K_LNLA = "k_lnla";
    private static final String K_LCATEG = "k_lcateg";

    /**
     * The field is static, so it is shared regardless of how many TwitchLiveSettings objects
     * exist. It opens the file through the application context, not a caller's context.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_twitch_live", Context.MODE_PRIVATE);
        }
    };

    /**
     * The field is volatile so the double-checked locking in getInstance hands other threads a
     * fully constructed object.
     */
    private static volatile TwitchLiveSettings instance;

    public static TwitchLiveSettings getInstance() {
        // The first check is a lock-free fast path. The second check inside the lock stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (TwitchLiveSettings.class) {
                if (instance == null) {
                    instance = new TwitchLiveSettings();
                }
            }
        }
        return instance;
    }

    public String getResolution() {
        // Until setResolution is called, the default is the name of the 720p encoder config's
        // resolution.
        return prefs.getString(K_LR, LiveEncoderConfig.create720p().resolution.name);
    }

    public boolean isLiveNotifyAlertEnabled() {
        return prefs.getBoolean(K_LNLA, true);
    }

    public void setLiveNotifyScreenEnabled(boolean enabled) {
        prefs.putBoolean(K_LNSC, enabled);
    }

    public boolean isLiveNotifyScreenEnabled() {
        return prefs.getBoolean(K_LNSC, false);
    }

    public void setResolution(String resolution) {
        prefs.putString(K_LR, resolution);
    }

    public void setLiveNotifySlideEnabled(boolean enabled) {
        prefs.putBoolean(K_LNSLI, enabled);
    }

    public boolean isLiveNotifySlideEnabled() {
        return prefs.getBoolean(K_LNSLI, false);
    }

    public void setLiveNotifyAlertEnabled(boolean enabled) {
        prefs.putBoolean(K_LNLA, enabled);
    }


    public void setStreamLink(String streamLink) {
        // An empty link is passed on as null, so an empty string and null are stored the same way.
        if (!TextUtils.isEmpty(streamLink)) {
            prefs.putString(K_LSL, streamLink);
        } else {
            prefs.putString(K_LSL, null);
        }
    }

    public String getStreamLink() {
        return prefs.getString(K_LSL, null);
    }

    public void setCategory(String category) {
        // As with the stream link, an empty category is stored as null rather than as an empty
        // string.
        if (!TextUtils.isEmpty(category)) {
            prefs.putString(K_LCATEG, category);
        } else {
            prefs.putString(K_LCATEG, null);
        }
    }

    public String getCategory() {
        return prefs.getString(K_LCATEG, null);
    }

    public void setCheckInterval(long interval) {
        prefs.putLong(K_LCI, interval);
    }

    public long getCheckInterval() {
        // The default of 10 applies until setCheckInterval is first called.
        return prefs.getLong(K_LCI, 10L);
    }
}
