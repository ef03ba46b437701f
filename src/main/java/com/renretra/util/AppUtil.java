package com.renretra.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppUtil {
    private AppUtil() {
    }

    /**
     * True when the app holds the given permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
