/*
 * Persists the Facebook live options in the private shared-preferences file sp_fb_live. These are
 * the resolution, privacy, notification switches, the chosen live, the page and group targets, and
 * a check interval. Each getter supplies its own default, so unset keys read as the 720p
 * resolution name, EVERYONE, notify-all on, the other notifications off, null for the live and
 * targets, and 30 for the interval. The preferences wrapper is a static field, so every instance
 * reads and writes the same store, and getInstance hands out one shared instance.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveEncoderConfig;

import android.content.SharedPreferences;

public class FbLiveSettings extends LiveSettings {
    private static FbLiveSettings instance = null;
    /**
     * createPrefs opens the file through the application context, so that context must exist
     * before any getter or setter runs.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_fb_live", 0);
        }
    };

    public static FbLiveSettings getInstance() {
        FbLiveSettings fbLiveSettings;
        // Locking on the class ensures only one instance is created even when several threads make
        // the first call together.
        synchronized (FbLiveSettings.class) {
            if (instance == null) {
                instance = new FbLiveSettings();
            }
            fbLiveSettings = instance;
        }
        return fbLiveSettings;
    }

    public String getResolution() {
        return prefs.getString("k_lr", LiveEncoderConfig.create720p().resolution.name);
    }

    public boolean isNotifyAll() {
        return prefs.getBoolean("k_lnla", true);
    }

    public void setNotifyScreen(boolean enabled) {
        prefs.putBoolean("k_lnsc", enabled);
    }

    public boolean isNotifyScreen() {
        return prefs.getBoolean("k_lnsc", false);
    }

    public void setResolution(String resolution) {
        prefs.putString("k_lr", resolution);
    }

    public void setPrivacy(String privacy) {
        prefs.putString("k_ps", privacy);
    }

    public String getPrivacy() {
        // Same default name as the privacy target built by FbTargetJson.defaultTargetJson.
        return prefs.getString("k_ps", "EVERYONE");
    }

    public void setNotifyLive(boolean enabled) {
        prefs.putBoolean("k_lnsli", enabled);
    }

    public boolean isNotifyLive() {
        return prefs.getBoolean("k_lnsli", false);
    }

    public void setNotifyAll(boolean enabled) {
        prefs.putBoolean("k_lnla", enabled);
    }

    /**
     * An empty id is written as null rather than as an empty string. setTarget and setGroupTarget
     * follow the same rule for their keys.
     */
    public void setSelectedLive(String id) {
        if (!TextUtils.isEmpty(id)) {
            prefs.putString("k_lsl", id);
        } else {
            prefs.putString("k_lsl", null);
        }
    }

    public String getSelectedLive() {
        return prefs.getString("k_lsl", null);
    }

    public void setTarget(String target) {
        if (!TextUtils.isEmpty(target)) {
            prefs.putString("k_ltgt", target);
        } else {
            prefs.putString("k_ltgt", null);
        }
    }

    public String getTarget() {
        return prefs.getString("k_ltgt", null);
    }

    public void setGroupTarget(String target) {
        if (!TextUtils.isEmpty(target)) {
            prefs.putString("k_lgt", target);
        } else {
            prefs.putString("k_lgt", null);
        }
    }

    public String getGroupTarget() {
        return prefs.getString("k_lgt", null);
    }

    public void setCheckInterval(long time) {
        prefs.putLong("k_lci", time);
    }

    public long getCheckInterval() {
        return prefs.getLong("k_lci", 30L);
    }
}
