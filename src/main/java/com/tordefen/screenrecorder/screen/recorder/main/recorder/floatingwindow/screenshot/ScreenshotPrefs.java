/*
 * Stores the screenshot feature's on/off switch and a saved x and y position in a private
 * SharedPreferences file named sp_sshot, accessed through a BasePrefs wrapper. All accessors are
 * static.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

public class ScreenshotPrefs {

    private static BasePrefs store = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_sshot", Context.MODE_PRIVATE);
        }
    };

    public static boolean isEnabled() {
        // Defaults to false when nothing has been stored.
        return store.getBoolean("enable", false);
    }

    public static void setEnabled(boolean value) {
        store.putBoolean("enable", value);
    }

    public static void setPositionX(int x) {
        store.putInt("position_x", x);
    }

    public static void setPositionY(int y) {
        store.putInt("position_y", y);
    }

    public static int getPositionX() {
        // Returns -1 for a coordinate that has never been saved. The two axes are stored under
        // separate keys, so one can be set without the other.
        return store.getInt("position_x", -1);
    }

    public static int getPositionY() {
        return store.getInt("position_y", -1);
    }

}
