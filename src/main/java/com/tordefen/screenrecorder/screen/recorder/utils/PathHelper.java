package com.tordefen.screenrecorder.screen.recorder.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;

import java.util.List;

/** Paths and names used when usage access is not granted. */
public class PathHelper {

    /** The package of the top task's activity, or null when it can't be read. */
    public static String getTopActivityPackage(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty()) {
                ComponentName top = tasks.get(0).topActivity;
                if (top != null) {
                    return top.getPackageName();
                }
            }
        } catch (Exception e) {
            Logger.error("PathHelper", "top activity: " + e.getMessage());
        }
        return null;
    }

    /** The active recording storage directory, or null when there is none. */
    public static String getStoragePath(Context context) {
        try {
            return StoragePaths.getActiveStorageDir();
        } catch (Exception e) {
            return null;
        }
    }
}
