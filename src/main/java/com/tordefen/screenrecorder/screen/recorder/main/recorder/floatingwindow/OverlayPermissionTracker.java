/*
 * Reports the state of the draw-over-other-apps permission as analytics events when the floating
 * window reaches certain stages, such as drawing, attaching, failing to be added, or the user's
 * first touch. Each stage has a static pending flag, and its report method acts only while that
 * flag is true, clearing it first so each stage reports at most once. Every report probes the two
 * overlay checks in DeviceUtils and sends a "float_window_display_track" event. It then sends a
 * one-time permission-info event if AppSettings still marks that report as pending. The first
 * click or move also stops the AppOps watcher that logs permission changes.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.app.AppOpsManager;
import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class OverlayPermissionTracker {
    /**
     * These one-shot flags are process-wide static state; while a flag is false, its report method
     * does nothing.
     */
    private static boolean onDrawPending = false;
    private static boolean attachPending = false;
    private static boolean addFailedPending = false;
    private static boolean clickPending = false;
    private static boolean noAlertPermPending = false;

    /**
     * Logs an event unconditionally, bypassing the pending flags, so repeated calls each produce a
     * report.
     */
    static void logEvent(String event) {
        reportOverlayState(event);
    }

    public static void reportNoAlertPermission() {
        if (noAlertPermPending) {
            noAlertPermPending = false;
            reportOverlayState("NoAlertPerm");
        }
    }

    public static void reportOnDraw() {
        if (onDrawPending) {
            onDrawPending = false;
            reportOverlayState("onDraw");
        }
    }

    public static void reportAttach() {
        if (attachPending) {
            attachPending = false;
            reportOverlayState("attach");
        }
    }

    public static void reportAddFailed() {
        if (addFailedPending) {
            addFailedPending = false;
            reportOverlayState("addfailed");
        }
    }

    /**
     * Click and move share clickPending, so whichever happens first is reported and the other is
     * then suppressed.
     */
    public static void reportClick() {
        if (clickPending) {
            clickPending = false;
            reportOverlayState("click");
            unregisterOpWatcher();
        }
    }

    public static void reportMove() {
        if (clickPending) {
            clickPending = false;
            reportOverlayState("move");
            unregisterOpWatcher();
        }
    }

    /**
     * Called by AppOps when a watched mode changes. It re-checks the overlay permission and logs
     * whether it is now granted; an exception during the check becomes its own logged event
     * instead of propagating.
     */
    private static AppOpsManager.OnOpChangedListener opChangedListener = new AppOpsManager.OnOpChangedListener() {
        @Override
        public void onOpChanged(String op, String packageName) {
            try {
                if (DeviceUtils.canDrawOverlays(DuRecorderApplication.getAppContext())) {
                    logEvent("granted perm");
                } else {
                    logEvent("no granted perm");
                }
            } catch (Exception e) {
                logEvent("op changed exception");
            }
        }
    };

    private static void reportOverlayState(String event) {
        // If either probe fails reflectively, its boolean stays false and a suffix is appended
        // here. If both fail, the result is "_drawoverlay error_toast error".
        String detailFailMsg = "";
        boolean canDrawOverlays = false;
        try {
            canDrawOverlays = DeviceUtils.canDrawOverlays(DuRecorderApplication.getAppContext());
        } catch (ReflectiveOperationException e) {
            detailFailMsg = "_drawoverlay error";
        }

        boolean canToastWindow = false;
        try {
            canToastWindow = DeviceUtils.isOverlayAllowed(DuRecorderApplication.getAppContext());
        } catch (ReflectiveOperationException e) {
            detailFailMsg += "_toast error";
        }

        // For example, "canDrawOverlays:true_canToastWindow:false_" followed by the MIUI version
        // on MIUI devices; elsewhere the detail ends with the trailing underscore.
        String detailMsg = "canDrawOverlays:" + canDrawOverlays + "_canToastWindow:" + canToastWindow + "_" +
                (DeviceUtils.isMiui() ? "miui_version:" + DeviceUtils.getMiuiVersionName() : "");

        ReportHelper.getInstance().reportEvent("record_details",
                "float_window_display_track", event + ":" + detailMsg);

        // The permission-info event reuses the probe results and failure suffixes just computed,
        // so both events describe the same moment.
        reportPermissionInfo(canDrawOverlays, canToastWindow, detailFailMsg);
    }

    /**
     * Fires at most once for each time AppSettings marks the report pending, because the setting
     * is cleared right after sending. Its values are underscore-joined: the two permission
     * booleans, three values from the stat library, the MIUI version when present, and the failure
     * suffixes.
     */
    private static void reportPermissionInfo(boolean canDrawOverlays, boolean canToastWindow, String detailFailMsg) {
        if (AppSettings.isFloatWindowPermissionPending()) {
            ReportHelper.getInstance().reportEvent("record_details",
                    "float_window_permission_info", "" + canDrawOverlays + "_" + canToastWindow + "_"
                            + com.dianxinos.DXStatService.a.a_2.l(DuRecorderApplication.getAppContext()) + "_"
                            + com.dianxinos.DXStatService.a.a_2.k(DuRecorderApplication.getAppContext()) + "_"
                            + com.dianxinos.DXStatService.a.a_2.p(DuRecorderApplication.getAppContext()) + "_"
                            + (DeviceUtils.isMiui() ? "miui_version=" + DeviceUtils.getMiuiVersionName() + "_" : "")
                            + detailFailMsg, true);

            AppSettings.clearFloatWindowPermissionPending();
        }
    }

    /**
     * Failure to stop watching is logged as an event instead of being thrown, so the click and
     * move paths never fail because of it.
     */
    private static void unregisterOpWatcher() {
        try {
            AppOpsManager aom = (AppOpsManager) DuRecorderApplication.getAppContext().getSystemService(Context.APP_OPS_SERVICE);
            aom.stopWatchingMode(opChangedListener);
        } catch (Exception e) {
            OverlayPermissionTracker.logEvent("unRegisterAppOpsWatchingMode exception");
        }
    }
}
