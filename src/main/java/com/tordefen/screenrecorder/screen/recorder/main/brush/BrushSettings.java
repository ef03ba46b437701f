/*
 * Stores brush options (stroke size, color, an enabled flag and an X/Y position) in a private
 * preferences file named "sp_brush". The first getter call for size or color reads the stored
 * value into a static cache, and later calls use that cache. Their setters write the cache and the
 * store together, so later reads see the new values. The flag and the position are read from the
 * store on every call.
 */
package com.tordefen.screenrecorder.screen.recorder.main.brush;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;

public class BrushSettings {

    /**
     * Preferences are opened through the application context, so this store needs no Activity or
     * View reference.
     */
    private static BasePrefs store = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences(
                    "sp_brush",
                    Context.MODE_PRIVATE);
        }
    };

    /**
     * -1 means "not loaded yet"; the first getSize call replaces it with the stored or default
     * value.
     */
    private static int cachedSize = -1;
    public static int cachedColor = -1;

    public static int getSize() {
        if (cachedSize == -1) {
            // The default is 12dp in pixels, e.g. 33 px at density 2.75, since dpToPx truncates.
            int dp12 = ColorfulSeekBar.dpToPx(12);
            cachedSize = store.getInt("size", dp12);
        }
        return cachedSize;
    }

    public static void setSize(int size) {
        cachedSize = size;
        store.putInt("size", size);
    }

    public static int getColor() {
        if (cachedColor == -1) {
            cachedColor = store.getInt("color", 0xffff7e14);
        }
        return cachedColor;
    }

    public static void setColor(int color) {
        cachedColor = color;
        store.putInt("color", color);
    }

    public static boolean isEnabled() {
        return store.getBoolean("enable", false);
    }

    public static void setEnabled(boolean enabled) {
        store.putBoolean("enable", enabled);
    }

    /**
     * With nothing stored, defaultX is returned.
     */
    public static int getPositionX(int defaultX) {
        return store.getInt("positionX", defaultX);
    }

    public static void setPositionX(int x) {
        store.putInt("positionX", x);
    }

    public static int getPositionY(int defaultY) {
        return store.getInt("positionY", defaultY);
    }

    public static void setPositionY(int y) {
        store.putInt("positionY", y);
    }

}
