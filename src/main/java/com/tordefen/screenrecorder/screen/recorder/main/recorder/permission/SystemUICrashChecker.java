/*
 * Flags a capture start that loses its projection soon after it begins. markRecordingStart stamps
 * the start time on API 23 and up. checkCrashAfterStart runs when a start is pending and
 * ProjectionPermissionManager has no projection: under 3000 ms it reports a timed event, and under
 * 800 ms it also opens the overlay settings for "com.android.systemui" and sets a flag.
 * resolveCrashReport reports and clears that flag once.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class SystemUICrashChecker {

    private static long startTime = 0;

    private static boolean crashDetected = false;
    private static boolean recordingStarted = false;

    public static void checkCrashAfterStart(Context context) {
        // The pending start is consumed whenever no projection exists, whatever the duration. If a
        // projection exists, the start stays pending for a later call.
        if (recordingStarted && !ProjectionPermissionManager.hasProjection()) {
            long duration = System.currentTimeMillis() - startTime;
            // For example, 500 ms reports the event and opens settings automatically with the
            // follow-up prompt. 1500 ms only reports the event, and 4000 ms reports nothing.
            if (duration < 3000) {
                String info = com.dianxinos.DXStatService.a.a_2.l(context) + "_"
                        + com.dianxinos.DXStatService.a.a_2.k(context) + "_"
                        + duration;
                ReportHelper.getInstance();
                ReportHelper.reportTimedEvent("record_details", "system_ui_crash_when_start_recording", info, duration);
                if (duration < 800) {
                    openPermissionSettings(context, true, false);
                    crashDetected = true;
                }
            }
            recordingStarted = false;
        }
    }

    public static void resolveCrashReport() {
        // Clearing the flag first means the resolved event is sent once per detection.
        if (crashDetected) {
            crashDetected = false;
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "system_ui_crash_resolved", null);
        }
    }

    /**
     * False whenever DeviceUtils.isFlyme() is true. Otherwise it asks whether the overlay settings
     * intent for the systemui package resolves.
     */
    public static boolean isSystemUiPackageInstalled(Context context) {
        return !DeviceUtils.isFlyme() && DeviceUtils.isOverlayIntentResolvable(context, "com.android.systemui");
    }


    /**
     * Logs "click" or "auto". A launch that throws counts as failed. Only a successful launch with
     * needPrompt starts SystemUIAlertDialogActivity as a new task, 400 ms later on the UI thread.
     */
    public static void openPermissionSettings(final Context context, boolean needPrompt, boolean isClick) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "system_ui_crash_goto_perm", isClick ? "click" : "auto");
        boolean result = false;
        try {
            result = DeviceUtils.startOverlaySettings(context, "com.android.systemui");
        } catch (Exception ignored) {
        }
        if (result && needPrompt) {
            ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, SystemUIAlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }, 400);
        }
    }

    public static void markRecordingStart() {
        // Below API 23 nothing is recorded, so checkCrashAfterStart finds no pending start and
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.info("SystemUICrashWhenStartRecordingChecker", "save start time");
            startTime = System.currentTimeMillis();
            recordingStarted = true;
        }
    }
}
