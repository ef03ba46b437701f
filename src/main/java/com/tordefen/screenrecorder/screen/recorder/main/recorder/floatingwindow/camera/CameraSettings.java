/*
 * Keeps the camera overlay's enabled flag and saved position as static accessors over the private
 * "sp_camera" preferences file. The file is opened through the application context, so callers
 * need no Context of their own. The enabled flag defaults to false and each position coordinate to
 * -1 when nothing has been stored.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

public class CameraSettings {
    /**
     * Shared by every accessor; BasePrefs obtains the preferences through createPrefs.
     */
    private static BasePrefs store = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_camera",Context.MODE_PRIVATE);
        }
    };

    public static boolean isEnabled() {
        return store.getBoolean("enable",false);
    }
    public static void setEnabled(boolean enabled) {
        store.putBoolean("enable",enabled);
    }

    public static void setPositionX(int x) {
        store.putInt("position_x",x);
    }
    public static void setPositionY(int y) {
        store.putInt("position_y",y);
    }
    public static int getPositionX() {
        // The two coordinates are stored under separate keys, so one can be set without the other.
        return store.getInt("position_x",-1);
    }
    public static int getPositionY() {
        return store.getInt("position_y",-1);
    }
}
