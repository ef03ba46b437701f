/*
 * Stores the GIF settings (enabled flag, delay, quality and a saved x/y position) in the private
 * "sp_gif" SharedPreferences file, each read and written through a single static BasePrefs using
 * fixed keys and fixed defaults.
 */
package com.tordefen.screenrecorder.screen.recorder.main.gif;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

public class GifPreferences {
    /**
     * createPrefs uses the application context from DuRecorderApplication rather than a caller's
     * context, so the file does not depend on any activity.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_gif", Context.MODE_PRIVATE);
        }
    };

    public static boolean isEnabled() {
        return prefs.getBoolean("enable", false);
    }

    public static void setEnabled(boolean enabled) {
        prefs.putBoolean("enable", enabled);
    }

    public static void setDelay(int delay) {
        prefs.putInt("gif_delay", delay);
    }

    public static int getDelay() {
        // Returns 160 until setDelay has stored a value.
        return prefs.getInt("gif_delay", 160);
    }

    public static void setQuality(int quality) {
        prefs.putInt("gif_quality", quality);
    }

    public static int getQuality() {
        // Returns 20 until setQuality has stored a value.
        return prefs.getInt("gif_quality", 20);
    }

    public static void setPositionX(int x) {
        prefs.putInt("position_x", x);
    }

    public static void setPositionY(int y) {
        prefs.putInt("position_y", y);
    }

    public static int getPositionX() {
        // Each axis reads as -1 until a position is saved, so a stored -1 cannot be told apart
        // from no saved position.
        return prefs.getInt("position_x", -1);
    }

    public static int getPositionY() {
        return prefs.getInt("position_y", -1);
    }

}
