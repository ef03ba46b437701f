/*
 * Runs the launcher's startup checks as an ordered chain of five steps: update prompt, first-run
 * check, overlay guide, overlay permission, and the final launch. Each step decides whether to
 * advance by calling runNextStep, to wait for an outside callback (the update listener or
 * onStepDone), or to end the flow through host.finish. The flow starts with a direct call to
 * showSplashAd, because runNextStep increments stepIndex before running and so never runs step 0.
 * The splashShown flag is set by the middle steps and read by finishStartup.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.Context;

import com.appadxads.android.RenreTraSplashActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelper;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.NotificationPermissionChecker;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.update.AppUpdateManager;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for managing the startup flow.
 *
 */
public class StartupFlow {

    /**
     * Fixed order built in the constructor: index 0 showSplashAd, 1 checkFirstRun, 2
     * checkAdOrFinish, 3 checkOverlayPermission, 4 finishStartup.
     */
    private List<Runnable> steps = new ArrayList<>();
    private int stepIndex = 0;
    /**
     * Set by checkFirstRun, checkOverlayPermission and onStepDone; in finishStartup it forces the
     * splash activity and suppresses showing the float window.
     */
    private boolean splashShown;
    private StartupHost host;


    StartupFlow(StartupHost host) {
        this.host = host;
        steps.add(new Runnable() {
            @Override
            public void run() {
                showSplashAd();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                checkFirstRun();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                checkAdOrFinish();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                checkOverlayPermission();
            }
        });
        steps.add(new Runnable() {
            @Override
            public void run() {
                finishStartup();
            }
        });
    }

    private void runNextStep() {
        // Increments first, so from index 0 the next run is index 1; once index 4 has run, a
        // further call moves to 5 and does nothing.
        this.stepIndex++;
        if (stepIndex < steps.size()) {
            Runnable next = steps.get(stepIndex);
            next.run();
        }
    }

    public void showSplashAd() {
        AppUpdateManager appUpdateManager = AppUpdateManager.getInstance();
        appUpdateManager.checkUpdate();
        // When an update prompt is shown, advancing waits for the listener; otherwise the chain
        // continues at once.
        boolean isding = appUpdateManager.showUpdateIfNeeded(host.getContext(), 0, true);
        if (isding) {
            appUpdateManager.setUpdateListener(new AppUpdateManager.UpdateListener() {
                @Override
                public void onUpdate(boolean forceUpdate) {
                    host.finish();
                }

                @Override
                public void onLater(boolean forceUpdate) {
                    // Only a non-forced "later" continues startup; a forced update ends it.
                    if (forceUpdate) {
                        host.finish();
                    } else {
                        runNextStep();
                    }
                }
            });
        } else {
            runNextStep();
        }
    }

    private void checkFirstRun() {
        if (AppSettings.isShowHintWindow()) {
            AppSettings.setBackgroundUpdateVersionCode(PackageUtils.getVersionCode(host.getContext()));
            splashShown = true;
            runNextStep();
        } else if (WhatIsNewActivity.shouldShow(host.getContext())) {
            // Stops the chain here without advancing; onStepDone must be called once the activity
            // returns, to resume with the next step.
            WhatIsNewActivity.startForResult(host.getContext(), 0x92a);
        } else {
            AffinityActivity.broadcastQuit("welcome");
            splashShown = false;
            runNextStep();
        }
    }

    /**
     * Resume point after an outside screen finishes; clears splashShown before moving on.
     */
    public void onStepDone() {
        splashShown = false;
        runNextStep();
    }

    private void checkAdOrFinish() {
        // When the overlay guide was opened, startup ends here and the remaining steps do not run.
        if (tryAutoHandle(host.getContext())) {
            host.finish();
        } else {
            runNextStep();
        }
    }

    private static boolean hasPermission(Context context) {
        return NotificationPermissionChecker.requestNotificationPermission(context);
    }

    private void checkOverlayPermission() {
        // Any active recording, pause or live session skips the permission handling entirely.
        if (RecordingState.recording || RecordingState.isPaused || RecordingState.liveEnabled) {
            runNextStep();
            return;
        }
        if (AppSettings.isShowHintWindow()) {
            runNextStep();
        } else {
            // A true result from NotificationPermissionChecker.requestNotificationPermission shows
            // the float window and ends the flow before finishStartup runs.
            if (hasPermission(host.getContext())) {
                DuRecorderApplication app = (DuRecorderApplication) DuRecorderApplication.getAppContext();
                app.showFloatWindow(true, "launcher");
                host.finish();
            } else if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(host.getContext())) {
                splashShown = true;
                // runNextStep runs finishStartup synchronously, which calls host.finish, so the
                // recording notification is shown only after the flow has already finished.
                runNextStep();
                RecordNotification.getInstance(DuRecorderApplication.getAppContext()).show();
            } else {
                runNextStep();
            }
        }
    }

    private boolean tryAutoHandle(Context context) {
        boolean needAutoHandle = false;
        // The guide is opened only when the AppSettings switch is on and the permission helper
        // reports a guide is needed.
        if (AppSettings.isAddFloatWindowPageGuide()) {
            PermissionHelper helper = PermissionHelperProvider.getInstance();
            if (helper.needsGuide(context)) {
                helper.gotoOverlayGuide(context);
                needAutoHandle = true;
            }
        }
        return needAutoHandle;
    }

    private void finishStartup() {
        // Both blocks can run: with an active overlay and splashShown false, the splash activity
        // starts and the float window is also shown.
        if (hasActiveOverlay() || splashShown) {
            RenreTraSplashActivity.start(host.getContext(), 0);
        }
        if (!splashShown) {
            DuRecorderApplication app = (DuRecorderApplication) DuRecorderApplication.getAppContext();
            app.showFloatWindow(true, "launcher");
        }
        // The report runs once on a background thread; the setting is saved only when no
        // ReflectiveOperationException occurs, so a failure retries on a later startup.
        if (!AppSettings.isCameraPreviewWithExtraSource()) {
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String event = "" + DeviceUtils.isOpAllowed(DuRecorderApplication.getAppContext(), 60);
                        ReportHelper.getInstance().reportEvent("record_details", "write_external_storage", event);
                        AppSettings.setCameraPreviewWithExtraSource(true);
                    } catch (ReflectiveOperationException e) {
                        // ignore
                    }
                }
            });
        }
        showNotificationGuide(host.getContext());
        host.finish();
    }

    private boolean showNotificationGuide(Context context) {
        boolean popupShown = false;
        // Acts only when nothing is recording, paused or live, the setting is on, notification
        // permission was requested, and the listener service is not enabled.
        if (!RecordingState.recording && !RecordingState.isPaused && !RecordingState.liveEnabled
                && AppSettings.isRecordNotificationPermissionShown()) {
            if (NotificationPermissionChecker.isRequested()) {
                if (!DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(context)) {
                    if (DeviceUtils.isMiui() || DeviceUtils.isOppo() || DeviceUtils.isFlyme() || DeviceUtils.isVivo()) {
                        markPending(false);
                        popupShown = true;
                    } else if (AppSettings.isImmediateRecordNotifyPromptDisabled()) {
                        markPending(false);
                        popupShown = true;
                    } else if (DeviceUtils.getTotalMemory() < 1024 * 1024 * 1024L) {
                        markPending(true);
                        popupShown = true;
                    }
                }
            }
        }
        return popupShown;
    }

    private boolean hasActiveOverlay() {
        return FloatingWindowManager.getInstance(host.getContext()).isCenterShowing()
                | RecordingState.recording | RecordingState.liveEnabled | RecordingState.isPaused;
    }

    private void markPending(boolean b) {
    }

    /**
     * Supplied by the launching screen; finish ends the startup flow, and getContext must be an
     * Activity for WhatIsNewActivity.startForResult to start anything.
     */
    public interface StartupHost {
        Context getContext();

        String getString(int resId);

        void finish();
    }
}
