/*
 * Stores on/off switches and item lists for a right and a left watermark in a private
 * SharedPreferences file named "sp_water_mark", keeping each item list as a JSON string through
 * WatermarkItemJson. Both switches default to false.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;

import java.util.ArrayList;
import java.util.List;

public class WatermarkPrefs {

    public static void setRightEnabled(boolean enabled) {
        prefs.putBoolean(KEY_RIGHT_ENABLED, enabled);
    }

    public static boolean isRightEnabled() {
        return prefs.getBoolean(KEY_RIGHT_ENABLED, false);
    }

    public static void setLeftEnabled(boolean enabled) {
        prefs.putBoolean(KEY_LEFT_ENABLED, enabled);
    }

    public static boolean isLeftEnabled() {
        return prefs.getBoolean(KEY_LEFT_ENABLED, false);
    }

    /**
     * While the right watermark is disabled this returns a new empty list whatever is stored; the
     * stored items come back once it is enabled again. A missing key reads as "[]", giving an
     * empty list.
     */
    public static List<WatermarkItem> getRightItems() {
        if (!isRightEnabled()) {
            return new ArrayList<WatermarkItem>();
        }
        return WatermarkItemJson.fromJson(prefs.getString(KEY_RIGHT_ITEMS, "[]"));
    }

    /**
     * Saving does not check the enabled switch, so items can be stored while the watermark is off.
     */
    public static void setRightItems(List<WatermarkItem> items) {
        prefs.putString(KEY_RIGHT_ITEMS, WatermarkItemJson.toJson(items));
    }

    /**
     * Same rules as getRightItems, using the left switch and key.
     */
    public static List<WatermarkItem> getLeftItems() {
        if (!isLeftEnabled()) {
            return new ArrayList<WatermarkItem>();
        }
        return WatermarkItemJson.fromJson(prefs.getString(KEY_LEFT_ITEMS, "[]"));
    }

    public static void setLeftItems(List<WatermarkItem> items) {
        prefs.putString(KEY_LEFT_ITEMS, WatermarkItemJson.toJson(items));
    }

    private static final String KEY_RIGHT_ENABLED = "k_rwme";
    private static final String KEY_LEFT_ENABLED = "k_lwme";
    private static final String KEY_RIGHT_ITEMS = "k_rwd";
    private static final String KEY_LEFT_ITEMS = "k_lwd";

    /**
     * Anonymous BasePrefs whose createPrefs opens the private preferences file through the
     * application context.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_water_mark", Context.MODE_PRIVATE);
        }
    };

}
