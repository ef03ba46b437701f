/*
 * Reads MediaFormat numbers without throwing: a null format or an absent key yields the given
 * default, and getInt uses -1.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.MediaFormat;

public class MediaFormatUtil {

    public static int getInt(MediaFormat format, String name) {
        return getIntOrDefault(format, name, -1);
    }

    public static int getIntOrDefault(MediaFormat format, String name, int defaultValue) {
        return format != null && format.containsKey(name) ? format.getInteger(name) : defaultValue;
    }

    public static long getLongOrDefault(MediaFormat format, String name, long defaultValue) {
        return format != null && format.containsKey(name) ? format.getLong(name) : defaultValue;
    }
}
