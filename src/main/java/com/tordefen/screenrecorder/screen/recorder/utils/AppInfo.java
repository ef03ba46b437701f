/*
 * Wraps one installed package so its uid, system flag and display label can be read without
 * holding its PackageInfo strongly. The PackageInfo sits behind a weak reference. Once the
 * collector clears it, getPackageInfo asks AppManager for a fresh copy and reapplies uid and
 * isSystem from it. getLabel builds on getPackageInfo and keeps the trimmed label once loaded.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.lang.ref.WeakReference;

public class AppInfo {
    public final String packageName;
    /**
     * Holds -1 only until applyPackageInfo copies applicationInfo.uid, which the constructor
     * already does.
     */
    public int uid = -1;
    public boolean isSystem;

    private WeakReference<PackageInfo> packageInfoRef;
    private String label;

    AppInfo(PackageInfo packageInfo) {
        packageName = packageInfo.packageName;
        applyPackageInfo(packageInfo);
    }

    private synchronized void applyPackageInfo(PackageInfo packageInfo) {
        packageInfoRef = new WeakReference<PackageInfo>(packageInfo);
        int flags = packageInfo.applicationInfo.flags;
        uid = packageInfo.applicationInfo.uid;
        // Either bit alone is enough, so preinstalled apps and preinstalled apps that were later
        // updated both count as system.
        isSystem = (flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM ||
                (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    }

    public synchronized PackageInfo getPackageInfo() {
        if (packageInfoRef != null) {
            PackageInfo packageInfo = packageInfoRef.get();
            if (packageInfo != null) {
                return packageInfo;
            }
        }
        // Reached when the weak copy was cleared; a null query result leaves uid and isSystem at
        // their last values.
        PackageInfo packageInfo = AppManager.queryPackageInfo(packageName);
        if (packageInfo == null) {
            return null;
        }
        applyPackageInfo(packageInfo);
        return packageInfo;
    }


    public String getLabel() {
        // A label is kept only after it loads; when package info is missing the package name is
        // returned uncached and the next call tries again.
        if (null == label) {
            PackageInfo packageInfo = getPackageInfo();
            if (null == packageInfo) {
                return packageName;
            }
            String originLabel = packageInfo.applicationInfo.loadLabel(AppManager.packageManager).toString();
            label = trimLeading(originLabel);
        }
        return label;
    }

    private static String trimLeading(String originLabel) {
        // Drops leading control characters, spaces and non-breaking spaces
        int len = originLabel.length();
        int i;
        for (i = 0; i < len; ++i) {
            char ch = originLabel.charAt(i);
            if (ch > ' ' && ch != '\u00A0') {
                break;
            }
        }

        // Example: a space and a non-breaking space before "Cam" give "Cam"; a label made only of
        // such characters leaves i equal to len and yields "".
        if (i > 0) {
            return originLabel.substring(i);
        }
        return originLabel;
    }
}
