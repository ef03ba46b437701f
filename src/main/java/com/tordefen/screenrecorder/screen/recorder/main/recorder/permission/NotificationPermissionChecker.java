/*
 * Lets the notification-permission screen be launched at most once until resetRequested is called.
 * The first request sets a static flag whether or not notifications were already enabled, so every
 * later call returns false without checking again.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;

public class NotificationPermissionChecker {

    private static boolean requested = false;

    public static void resetRequested() {
        requested = false;
    }

    public static boolean isRequested() {
        return requested;
    }

    /**
     * Returns true only when it actually launched a screen. With notifications off, the
     * AppSettings guide flag chooses between RequestPermissionFailureActivity with argument 1 and
     * RequestNotificationPermissionActivity.
     */
    public static boolean requestNotificationPermission(Context context) {
        boolean requesting = false;
        if (!requested) {
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                requested = true;
            } else {
                if(!AppSettings.isAddSettingNotifyPageGuide()){
                    RequestPermissionFailureActivity.start(context, 1);
                } else {
                    RequestNotificationPermissionActivity.start(context);
                }
                requested = true;
                requesting = true;
            }
        }
        return requesting;
    }
}
