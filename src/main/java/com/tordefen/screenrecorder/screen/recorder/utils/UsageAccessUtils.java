/*
 * Helpers around the platform's usage-access permission: checking whether it is granted, whether
 * its settings screen exists, and opening that screen. With access, they read usage events for a
 * time window and collect the package or activity class of each move-to-foreground event. The
 * window ends at the current time or at the caller's end time. The "last" variants return the
 * final entry of those lists. The UsageStatsManager is fetched once through ensureUsageStats and
 * then shared by every query.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsageAccessUtils {
    private static UsageStatsManager usageStatsManager;

    /**
     * Callers must catch UsageAccessException; the exception that caused the failure is not kept.
     */
    public static void openUsageAccessSettings(android.support.v4.app.Fragment host, int requestCode)
            throws UsageAccessException {
        try {
            // The result comes back to the fragment's onActivityResult with requestCode, where
            // access can be checked again with hasUsageAccess.
            host.startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
        } catch (Exception e) {
            // The checked exception is thrown without being declared
            throw UsageAccessUtils.<RuntimeException>sneakyThrow(new UsageAccessException());
        }
    }

    public static boolean hasUsageAccess(Context context) {
        boolean granted = false;
        AppOpsManager appOps = (AppOpsManager) context.getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
        if (appOps != null) {
            try {
                int uid = Process.myUid();
                // A mode of 0 is AppOpsManager.MODE_ALLOWED; any other mode, a missing
                // AppOpsManager or any Throwable leaves the result false.
                granted = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid,
                        context.getPackageName()) == 0;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return granted;
    }

    public static boolean isUsageAccessSettingsAvailable(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // True when at least one activity can handle the usage-access settings action as a default
        // match, so openUsageAccessSettings has somewhere to go.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, flags);
        return list.size() > 0;
    }

    /**
     * Example: milis 5000 looks at the last five seconds; the result is null when no app came to
     * the foreground in that span.
     */
    public static String getLastPackageWithin(Context context, int milis) {
        long endTime = System.currentTimeMillis();
        long beginTime = endTime - milis;
        return getLastPackageInRange(context, beginTime, endTime);
    }

    public static String getLastPackageInRange(Context context, long beginTime, long endTime) {
        List<String> packages = getPackagesInRange(context, beginTime, endTime);
        // The list keeps the order in which queryEvents yields events, so the final element is
        // taken as the most recent foreground package.
        if (packages != null && packages.size() > 0) {
            return packages.get(packages.size() - 1);
        }

        return null;
    }

    public static List<String> getPackagesWithin(Context context, int milis) {
        long endTime = System.currentTimeMillis();
        long beginTime = endTime - milis;
        return getPackagesInRange(context, beginTime, endTime);
    }

    public static List<String> getPackagesInRange(Context context, long beginTime, long endTime) {
        ensureUsageStats(context);
        List<String> list = new ArrayList<>();
        UsageEvents usageEvents;
        try {
            // A failed query returns an empty list, never null, so callers can test the size
            // directly.
            usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
        } catch (Exception e) {
            return list;
        }
        // One Event object is refilled by getNextEvent on each pass instead of allocating one per
        // event.
        UsageEvents.Event event = new UsageEvents.Event();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            int type = event.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                list.add(event.getPackageName());
            }
            // Every event is logged, not only foreground moves.
            Logger.info("UsageAccessUtils", "event type:" + type + ", package:" + event.getPackageName() +
                    ", className:" + event.getClassName() + ",timeStamp: " +
                    new Date(event.getTimeStamp()).toGMTString());
        }
        return list;
    }

    public static String getLastClassWithin(Context context, int milis) {
        List<String> classes = getClassesWithin(context, milis);
        if (classes.size() > 0) {
            return classes.get(classes.size() - 1);
        }

        return null;
    }

    public static List<String> getClassesWithin(Context context, int milis) {
        ensureUsageStats(context);
        long endTime = System.currentTimeMillis();
        long beginTime = endTime - milis;

        // Unlike getPackagesInRange, an exception from queryEvents here reaches the caller.
        UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
        UsageEvents.Event event = new UsageEvents.Event();
        List<String> list = new ArrayList<>();
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event);
            int type = event.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                list.add(event.getClassName());
            }
            Logger.info("UsageAccessUtils", "event type:" + type + ", package:" + event.getPackageName() +
                    ", className:" + event.getClassName() + ",timeStamp: " +
                    new Date(event.getTimeStamp()).toGMTString());
        }
        return list;
    }

    private static void ensureUsageStats(Context context) {
        // The manager comes from the application context of the first caller, and later calls
        // reuse it whatever context they pass.
        if (usageStatsManager == null) {
            usageStatsManager = (UsageStatsManager) context.getApplicationContext()
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            if (!hasUsageAccess(context)) {

            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class UsageAccessException extends Exception {
        public UsageAccessException() {
            // Every instance carries this fixed message and no cause.
            super("start up failed due to unknown reason");
        }
    }
}
