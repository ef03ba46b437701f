/*
 * Looks up installed packages through the application's PackageManager and hands them out as
 * AppInfo objects kept in a map by package name. Lookups ask for signatures and include disabled
 * components, so callers such as SignatureChannel can read signing certificates. While initialized
 * is false, each request queries the system again and replaces the cached entry.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

import java.util.ArrayList;
import java.util.HashMap;

public final class AppManager {
    private static final boolean debug = BuildFlags.debugEnabled;

    private static final Context context = DuRecorderApplication.getAppContext();
    /**
     * Package-private so AppInfo can load labels with the same manager.
     */
    static final PackageManager packageManager = context.getPackageManager();

    private static final HashMap<String/*package name*/, AppInfo> appInfoCache = new HashMap<String, AppInfo>();
    private static final Object cacheLock = new Object();
    private static final ArrayList<Object> pendingObjects = new ArrayList<Object>();
    private static boolean initialized;

    /**
     * Returns null instead of throwing when no package has this name; the error is logged only in
     * debug builds.
     */
    static PackageInfo queryPackageInfo(String packageName) {
        PackageInfo pi = null;
        try {
            pi = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            if (debug) {
                Logger.error("AppManager", e.getMessage());
            }
        }

        return pi;
    }

    public static AppInfo getAppInfo(String pkg) {
        // Null and "" both return null before any system query is made.
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }

        return loadAppInfo(pkg);

    }

    private static AppInfo loadAppInfo(String pkg) {
        // The query runs outside the lock; only the map write is guarded, so concurrent calls for
        // one package each store their own instance and the later put wins.
        if (!initialized) {
            PackageInfo pi = queryPackageInfo(pkg);
            if (pi == null) {
                return null;
            }
            AppInfo appInfo;
            synchronized (cacheLock) {
                appInfo = new AppInfo(pi);
                appInfoCache.put(pkg, appInfo);
            }
            return appInfo;
        }

        return appInfoCache.get(pkg);
    }
}
