/*
 * Thin wrappers that send ReportHelper events in the "record_details" category or crash reports.
 * reportEvent attaches a cached device string, and reportEventWithoutInfo sends null in its place.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.os.Build;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class PermissionStatReporter {

    /**
     * Built on first use and then reused. For example, model "X1", SDK 28 and ROM "v5" give
     * "X1_28_v5".
     */
    private static String deviceInfo;

    private static String getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = Build.MODEL + "_" + Build.VERSION.SDK_INT + "_" + DeviceUtils.getRomVersion();
        }
        return deviceInfo;
    }

    public static void reportEvent(String event) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", event, getDeviceInfo());
    }

    public static void reportError(String error, Throwable e) {
        ReportHelper.getInstance();
        ReportHelper.reportCrash(error, e);
    }

    public static void reportEventWithoutInfo(String event) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", event, null);
    }
}
