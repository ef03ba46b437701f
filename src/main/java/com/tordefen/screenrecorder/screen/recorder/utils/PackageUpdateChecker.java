/*
 * Decides whether the app has been updated since the version recorded in AppSettings, which keeps
 * two codes: the background update code holds the latest version seen, and the last update code
 * receives the background code's earlier value when it changes. A true result needs the last
 * update time to be later than the first install time and the stored last code to be below the
 * current one.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.pm.PackageInfo;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;

public class PackageUpdateChecker {

    /**
     * Returns true when the package was updated to a version code newer than the stored one,
     * and stores the new version code.
     */
    public static boolean isPackageUpdated(PackageInfo packageInfo) {
        long packageLastUpdateTime = packageInfo.lastUpdateTime;
        long packageFirstInstallTime = packageInfo.firstInstallTime;

        boolean isVersionChanged = false;
        Logger.info("DuPackageUtils", "lastUpdateTime:" + packageLastUpdateTime + ",installTime:" + packageFirstInstallTime);
        int curVersionCode = packageInfo.versionCode;
        int lastVersionCode = AppSettings.getLastUpdateVersionCode();
        int curVersionCodeInPreferences = AppSettings.getBackgroundUpdateVersionCode();
        Logger.info("DuPackageUtils", "current version code:" + curVersionCode
                + ", latest version code:" + lastVersionCode
                +",current version code in SP:"+curVersionCodeInPreferences);
        // For example, with last=5, background=5 and current=6: last becomes 5, background becomes
        // 6, and the result is true. A later call still sees 5 < 6, so it returns true again, but
        // it leaves last unchanged.
        if (packageFirstInstallTime < packageLastUpdateTime &&  lastVersionCode < curVersionCode) {
            //backup the version
            if (curVersionCode != 0 && curVersionCodeInPreferences < curVersionCode) {
                AppSettings.setLastUpdateVersionCode(curVersionCodeInPreferences);
            }
            AppSettings.setBackgroundUpdateVersionCode(curVersionCode);
            isVersionChanged = true;
        }
        return isVersionChanged;
    }
}
