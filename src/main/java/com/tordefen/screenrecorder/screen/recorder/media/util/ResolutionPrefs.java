/*
 * Persists two width/height pairs in the private "sp_media_sdk" preferences as "WxH" strings. It
 * reads them back as two-element int arrays, or null when a value is absent or malformed. The
 * preferences are opened in the static initializer, so MediaSdk.getContext() must already return a
 * context when this class is first used.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.media.MediaSdk;

public class ResolutionPrefs {
    private static SharedPreferences prefs = MediaSdk.getContext().getSharedPreferences("sp_media_sdk", Context.MODE_PRIVATE);

    public static int[] getFirstSize() {
        return parseSize(prefs.getString("k_v_mrl_821", null));
    }

    public static void saveFirstSize(int width, int height) {
        prefs.edit().putString("k_v_mrl_821", width + "x" + height).apply();
    }

    public static int[] getSecondSize() {
        return parseSize(prefs.getString("k_v_mrp_821", null));
    }

    public static void saveSecondSize(int width, int height) {
        prefs.edit().putString("k_v_mrp_821", width + "x" + height).apply();
    }

    /**
     * For example, "1280x720" gives {1280, 720}. "1280x" splits into one part and "axb" fails
     * parsing, and both give null.
     */
    private static int[] parseSize(String size) {
        if (!TextUtils.isEmpty(size)) {
            String[] strValues = size.split("x");
            if (strValues != null && strValues.length == 2) {
                try {
                    return new int[]{
                            Integer.parseInt(strValues[0]),
                            Integer.parseInt(strValues[1])
                    };
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return null;
    }
}
