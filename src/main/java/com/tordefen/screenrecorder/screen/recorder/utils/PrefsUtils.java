package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/** Reads and writes values in the system settings (Settings.System). */
public class PrefsUtils {

    public static boolean canWrite(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    public static int getInt(Context context, String name, int def) {
        try {
            return Settings.System.getInt(context.getContentResolver(), name, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean putInt(Context context, String name, int value) {
        try {
            return Settings.System.putInt(context.getContentResolver(), name, value);
        } catch (Exception e) {
            return false;
        }
    }

    public static long getLong(Context context, String name, long def) {
        try {
            return Settings.System.getLong(context.getContentResolver(), name, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean putLong(Context context, String name, long value) {
        try {
            return Settings.System.putLong(context.getContentResolver(), name, value);
        } catch (Exception e) {
            return false;
        }
    }
}
