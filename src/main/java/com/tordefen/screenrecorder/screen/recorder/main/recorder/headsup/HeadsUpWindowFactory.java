/*
 * Creates the two heads-up windows the recorder shows, one after a screenshot and one offering
 * recording controls, plus the static actions their buttons trigger. Each button listener performs
 * its action and removes the matching window from HeadsUpWindowManager by id, 203 for the
 * screenshot window and 205 for the record window. The action helpers check recording, live and
 * GIF state, collapse the status bar and report an event with source "noti" where they report at
 * all.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share.LiveStarter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class HeadsUpWindowFactory {
    /**
     * Package-visible entry point to the local videos action.
     */
    static void onLocalVideosAction(Context context) {
        openLocalVideos(context);
    }

    /**
     * A null path only writes a log line and shows nothing. Otherwise the window gets three action
     * buttons in the order share, edit, delete; the watch listener is used only as the content
     * click for the card and its small button, so it has no icon. The window is built with the
     * application context, not the caller's context.
     */
    public static void showScreenshotNotification(final Context context, Bitmap iconBmp, final String path) {
        if (path != null) {
            HeadsUpFloatingWindow.Action watchAction = new HeadsUpFloatingWindow.Action();
            watchAction.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenshotOperator.watchScreenshot(context, path, "headsup");
                    // Each screenshot action cancels the system notification with tag "203_" and
                    // id 203 and removes heads-up window 203, so the notification and the window
                    // are cleared together.
                    NotificationHelper2.cancelById(context, "203_", 203);
                    HeadsUpWindowManager.getInstance().remove(203);
                }
            };

            HeadsUpFloatingWindow.Action deleteAction = new HeadsUpFloatingWindow.Action();
            deleteAction.iconRes = R.drawable.durec_noti_delete_icon_selector;
            deleteAction.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenshotOperator.deleteScreenshot(context, path, "headsup");
                    NotificationHelper2.cancelById(context, "203_", 203);
                    HeadsUpWindowManager.getInstance().remove(203);
                }
            };

            HeadsUpFloatingWindow.Action shareAction = new HeadsUpFloatingWindow.Action();
            shareAction.iconRes = R.drawable.durec_noti_share_icon_selector;
            shareAction.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenshotOperator.shareScreenshot(context, path, "headsup");
                    NotificationHelper2.cancelById(context, "203_", 203);
                    HeadsUpWindowManager.getInstance().remove(203);
                }
            };

            HeadsUpFloatingWindow.Action editAction = new HeadsUpFloatingWindow.Action();
            editAction.iconRes = R.drawable.durec_noti_edit_icon_selector;
            editAction.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenshotOperator.editScreenshot(context, path, "headsup");
                    NotificationHelper2.cancelById(context, "203_", 203);
                    HeadsUpWindowManager.getInstance().remove(203);

                }
            };

            HeadsUpFloatingWindow.Action[] actions = new HeadsUpFloatingWindow.Action[]{shareAction, editAction, deleteAction};
            new HeadsUpFloatingWindow.Builder()
                    .setId(203)
                    .setIcon(iconBmp)
                    .setTitle(R.string.durec_recorder_screenshot_noti_title)
                    .setContent(R.string.durec_recorder_screenshot_noti_sub_title)
                    .setContentClickListener(watchAction.listener)
                    .setButtonText(R.string.durec_recorder_screenshot_noti_check)
                    .setShowCornerMark(true)
                    .setShowPlayButton(false)
                    .setActions(actions)
                    .build(DuRecorderApplication.getAppContext())
                    .showWithGravity(Gravity.TOP);
        } else {
            Logger.info("DuHeadsUpFloatingWindowFactory", "GIF EXCEPTION: GIF PATH IS NULL!");
        }
    }

    /**
     * Builds five action buttons, start, home, tools, live and exit, in that order, and reuses
     * start as the content click, so tapping the card begins recording. It sets overlay, which
     * makes show switch to TYPE_APPLICATION with non-focusable flags, and builds the window with
     * the Activity itself as context.
     */
    public static void showRecordNotification(final Activity activity) {
        HeadsUpFloatingWindow.Action startAction = new HeadsUpFloatingWindow.Action();
        startAction.iconRes = R.drawable.durec_rec_noti_start_selector;
        startAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start acts before window 205 is removed, while the other four actions remove the
                // window first and then act.
                startRecording(activity);
                HeadsUpWindowManager.getInstance().remove(205);
            }
        };

        HeadsUpFloatingWindow.Action homeAction = new HeadsUpFloatingWindow.Action();
        homeAction.iconRes = R.drawable.durec_rec_noti_home_selector;
        homeAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpWindowManager.getInstance().remove(205);
                onLocalVideosAction(activity);
            }
        };

        HeadsUpFloatingWindow.Action toolsAction = new HeadsUpFloatingWindow.Action();
        toolsAction.iconRes = R.drawable.durec_float_tools_selector;
        toolsAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpWindowManager.getInstance().remove(205);
                openRecordTools(activity);
            }
        };

        HeadsUpFloatingWindow.Action liveAction = new HeadsUpFloatingWindow.Action();
        liveAction.iconRes = R.drawable.durec_float_live_selector;
        liveAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpWindowManager.getInstance().remove(205);
                openLive(activity);
            }
        };
        HeadsUpFloatingWindow.Action exitAction = new HeadsUpFloatingWindow.Action();
        exitAction.iconRes = R.drawable.durec_rec_noti_exit_selector;
        exitAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeadsUpWindowManager.getInstance().remove(205);
                exitApp(activity);
            }
        };

        HeadsUpFloatingWindow.Action[] actions = new HeadsUpFloatingWindow.Action[]{
                startAction, homeAction, toolsAction, liveAction, exitAction};
        new HeadsUpFloatingWindow.Builder()
                .setId(205)
                .setIcon(BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.durec_app_icon))
                .setTitle(R.string.durec_recorder_noti_ready)
                .setContent(R.string.durec_recorder_noti_ready_sub)
                .setContentClickListener(startAction.listener)
                .setButtonText(R.string.durec_recorder_noti_start)
                .setShowCornerMark(true)
                .setShowPlayButton(false)
                .setOverlay(true)
                .setActions(actions)
                .build(activity)
                .showWithGravity(Gravity.TOP);
    }

    /**
     * While live streaming it only shows a toast, and if a recording is already running it does
     * nothing. Otherwise the audio setting is applied to the service before startRecord, then the
     * countdown flag is set, the status bar is collapsed with the application context and the
     * start is reported.
     */
    private static void startRecording(Context context) {
        Logger.info("DuHeadsUpFloatingWindowFactory", "click RECORD to start record");
        if (RecordingState.liveEnabled) {
            ToastUtils.showLong(R.string.durec_can_not_record_while_live);
        } else if (!RecordingState.recording) {
            RecordService recordService = RecordService.getInstance(context);
            recordService.setAudioEnabled(MediaRecordParams.isAudioRecordEnabled());
            recordService.startRecord();
            AppSettings.setRecordCountdown(true);
            DeviceUtils.collapseStatusBar(DuRecorderApplication.getAppContext());

            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "record_start", "noti");
        }
    }

    /**
     * Opens HomeActivity with the "localVideos" argument, collapses the status bar and reports the
     * event.
     */
    private static void openLocalVideos(Context context) {
        HomeActivity.start(context, "localVideos");
        DeviceUtils.collapseStatusBar(context);

        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "local_videos", "noti");
    }

    /**
     * The event is reported before the permission check, so it is logged even when the user is
     * only sent to grant the overlay permission. Without that permission a request is made with
     * source "notificationButton"; with it the toolbox is shown.
     */
    private static void openRecordTools(Context context) {
        DeviceUtils.collapseStatusBar(context);

        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "record_tools", "noti");
        if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(context)) {
            PermissionHelperProvider.getInstance().requestOverlayPermission(context, "notificationButton");
        } else {
            ToolboxManager.show(context);
        }
    }

    /**
     * Same overlay permission gate as openRecordTools, but the click is logged through
     * LiveEventLogger first and LiveStarter runs only when floating windows are allowed.
     */
    private static void openLive(Context context) {
        LiveEventLogger.logNotificationClick();
        DeviceUtils.collapseStatusBar(context);
        if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(context)) {
            PermissionHelperProvider.getInstance().requestOverlayPermission(context, "notificationButton");
        } else {
            LiveStarter.start(context);
        }
    }

    /**
     * Checks run in a fixed priority: a showing GIF window blocks exit first, then live streaming,
     * each with a toast and a collapsed status bar. Only when neither applies and no recording is
     * running does it close the app's float window and report the exit; during a recording the tap
     * does nothing visible.
     */
    private static void exitApp(Context context) {
        if (GifFloatWindowManager.isShowing()) {
            ToastUtils.showLong(R.string.durec_recording_gif_exit);
            DeviceUtils.collapseStatusBar(context);
        } else if (RecordingState.liveEnabled) {
            ToastUtils.showLong(R.string.durec_cannot_exit_live_prompt);
            DeviceUtils.collapseStatusBar(context);
        } else if (!RecordingState.recording) {
            ((DuRecorderApplication) DuRecorderApplication.getAppContext()).closeFloatWindow();
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "exit", "noti");
        }
    }
}
