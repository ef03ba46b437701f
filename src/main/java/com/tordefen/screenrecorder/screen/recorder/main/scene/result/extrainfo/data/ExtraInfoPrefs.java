/*
 * Keeps per-entry show counts, per-entry closed flags and the two feature flags in one private
 * SharedPreferences file through a BasePrefs subclass. Show counts are stored under the entry name
 * itself, and closed flags under a fixed prefix plus the name.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

/**
 * 记录显示次数、用户行为。
 */
public class ExtraInfoPrefs {

    private static final String K_RAR = "k_rar";
    private static final String K_RAYE = "k_raye";
    private static final String K_ICBU = "k_icbu";
    /**
     * Created once in the static initializer and shared by all static methods.
     */
    private static ExtraInfoPrefsStore store;

    static {
        store = new ExtraInfoPrefsStore();
    }

    public static void setShownCount(String name, int count) {
        store.putInt(name, count);
    }

    public static int getShownCount(String name) {
        // Entries never shown, or never stored, count as 0.
        return store.getInt(name, 0);
    }

    public static void setAppRecommendEnabled(boolean enabled) {
        store.putBoolean(K_RAR, enabled);
    }

    public static boolean isAppRecommendEnabled() {
        // An absent key means disabled, so loadPrimaryCard returns null until this flag is set to
        // true.
        return store.getBoolean(K_RAR, false);
    }

    public static void setVideoRecommendEnabled(boolean isEnabled) {
        store.putBoolean(K_RAYE, isEnabled);
    }

    public static boolean isVideoRecommendEnabled() {
        // An absent key means true, unlike the flag read by isAppRecommendEnabled.
        return store.getBoolean(K_RAYE, true);
    }

    public static void setCardClosed(String name, boolean isClosed) {
        // The prefix keeps closed flags separate from show counts stored under the bare name.
        store.putBoolean(K_ICBU + name, isClosed);
    }

    public static boolean isCardClosed(String name) {
        return store.getBoolean(K_ICBU + name, false);
    }

    static class ExtraInfoPrefsStore extends BasePrefs {

        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext()
                    .getSharedPreferences("sp_record_result_extra_info", Context.MODE_PRIVATE);
        }

    }
}
