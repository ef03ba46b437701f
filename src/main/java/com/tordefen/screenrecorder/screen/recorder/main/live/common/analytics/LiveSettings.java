/*
 * Stores the floating panel's visibility and its x and y position in the private SharedPreferences
 * file "sp_com_live", opened through the application context. The getters return fixed defaults
 * when nothing has been saved. The position methods are static, but the visibility methods need an
 * instance of a subclass because the class is abstract; both kinds share the one static prefs
 * object.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

/**
 * 和直播有关的设置，保存在 sp_com_live 中
 */
public abstract class LiveSettings {

    private static final String K_LCFP = "k_lcfp";
    private static final String K_POSITION_X = "k_position_x";
    private static final String K_POSITION_Y = "k_position_y";
    /**
     * Static, so every subclass instance and the static methods read and write the same
     * preferences file.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().
                    getSharedPreferences("sp_com_live", Context.MODE_PRIVATE);
        }
    };

    public void setFloatingPanelShown(boolean show) {
        prefs.putBoolean(K_LCFP, show);
    }

    public boolean isFloatingPanelShown() {
        // Returns true when nothing has been saved, so the panel counts as shown by default.
        return prefs.getBoolean(K_LCFP, true);
    }

    public static void setPositionX(int x) {
        prefs.putInt(K_POSITION_X, x);
    }

    public static void setPositionY(int y) {
        prefs.putInt(K_POSITION_Y, y);
    }

    /**
     * Returns -1 until a position has been saved, which lets callers tell "never placed" apart
     * from a real coordinate.
     */
    public static int getPositionX() {
        return prefs.getInt(K_POSITION_X, -1);
    }

    public static int getPositionY() {
        return prefs.getInt(K_POSITION_Y, -1);
    }
}
