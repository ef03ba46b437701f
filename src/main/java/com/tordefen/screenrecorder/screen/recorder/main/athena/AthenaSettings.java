/*
 * Stores Athena settings in the private "sp_athena" SharedPreferences file through a static
 * BasePrefs wrapper: a smart-audience-notice switch, a minimum withdraw amount and a quiz socket
 * address. Each getter returns its default until a value is stored.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

public class AthenaSettings {
    /**
     * BasePrefs gets its backing store from createPrefs, which goes through the application
     * context rather than a caller's.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext()
                    .getSharedPreferences("sp_athena", Context.MODE_PRIVATE);
        }
    };
    private static final String KEY_SMART_AUDIENCE_NOTICE_ENABLED = "k_san";
    private static final String KEY_MIN_WITHDRAW_AMOUNT = "k_miwd";
    private static final String KEY_QUIZ_SOCKET_URL = "k_qsu";

    public static boolean isSanEnabled() {
        // Defaults to true, so the notice stays on until it is stored as false.
        return prefs.getBoolean(KEY_SMART_AUDIENCE_NOTICE_ENABLED, true);
    }

    public static void setSanEnabled(DuSwitchButton switchButton, boolean enabled) {
        prefs.putBoolean(KEY_SMART_AUDIENCE_NOTICE_ENABLED, enabled);
    }

    public static long getMinWithdrawAmount() {
        // Returns 500 until setMinWithdrawAmount stores another value.
        return prefs.getLong(KEY_MIN_WITHDRAW_AMOUNT, 500L);
    }

    public static void setMinWithdrawAmount(long amount) {
        prefs.putLong(KEY_MIN_WITHDRAW_AMOUNT, amount);
    }

    /**
     * The quiz socket's address, without query; a run on this machine sets it to its stand-in.
     */
    public static String getQuizSocketUrl() {
        return prefs.getString(KEY_QUIZ_SOCKET_URL, "wss://live.example/ws");
    }

    public static void setQuizSocketUrl(String url) {
        prefs.putString(KEY_QUIZ_SOCKET_URL, url);
    }
}
