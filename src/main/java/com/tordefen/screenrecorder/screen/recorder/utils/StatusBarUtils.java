package com.tordefen.screenrecorder.screen.recorder.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

/** Colours the status bar. */
public class StatusBarUtils {

    /** Colours it with the app's dark primary colour. */
    public static void setStatusBarColor(Activity activity) {
        com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils.setStatusBarColor(activity);
    }

    /** colorRes is a colour resource id. */
    public static void setColor(Activity activity, int colorRes) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }
}
