/*
 * Broadcast receiver that dispatches on the intent action: unlock, connectivity and media mount
 * events, clicks and clears on the app's notifications, a half-day trigger, notification actions
 * and scene-guide clicks. After most actions it starts DaemonService, at most once per minute for
 * each receiver instance. The half-day trigger runs periodicTask on a new thread, which sends a
 * batch of settings and usage reports. Several of these reports throttle themselves to once per
 * calendar day, using timestamps kept in AppSettings.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.report.pasta.DxStatsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.SignatureChannel;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.UsageAccessUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DuReceiver extends BroadcastReceiver {
    /**
     * Starts at 0, so the first broadcast to this instance always starts the daemon. The
     * one-minute throttle only holds while the same instance receives broadcasts.
     */
    private long lastDaemonStart = 0;

    public DuReceiver() {
    }

    /**
     * Runs off the main thread and uses the application context rather than the receiver's
     * context. The reports do not depend on each other's results.
     */
    private Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            Context context = DuRecorderApplication.getAppContext();
            reportChannel(context);
            reportUsageAccess(context);
            reportNotificationAccess(context);
            reportWatermark(context);
            reportExitWin(context);
            reportAliveDays(context);
            reportColorInvert(context);
            reportScreenshotSetting(context);
            reportLiveInfo(context);
            reportLiveAudio(context);
            reportRecordCount(context);
            reportInstallerPackage(context);
            reportRecordMode(context);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Logger.info("DuReceiver", "Received broadcast : Intent.ACTION_USER_PRESENT,IsUserVoluntarilyQuit:" + AppSettings.isUpdateVersionQueryEnabled());
            // When the recording notification is showing it is only refreshed. Otherwise, if the
            // setting read by isUpdateVersionQueryEnabled is false, the application is told the
            // record process died, with reason "user_present".
            if (RecordNotification.getInstance(context.getApplicationContext()).isShowing()) {
                RecordNotification.getInstance(context.getApplicationContext()).refreshNotification();
            } else {
                if (!AppSettings.isUpdateVersionQueryEnabled()) {
                    ((DuRecorderApplication) DuRecorderApplication.getAppContext()).onRecordProcessDied(false, "user_present");
                }
            }
            DxStatsReporter.getInstance(context).reportAlive();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.info("DuReceiver", "Network state changed");
            DxStatsReporter.getInstance(context).reportAlive();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.info("DuReceiver", "Device boot completed, start to reconnect push service");
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Logger.info("DuReceiver", "Received broadcast : Intent.ACTION_PACKAGE_ADDED");
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            Logger.info("DuReceiver", "Received broadcast : Intent.ACTION_MEDIA_MOUNTED");
            // Mount sends an in-app local broadcast and then rescans the record directories; eject
            // only sends the local broadcast.
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tordefen.screenrecorder.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
            FileHelper.scanDirectoryAsync(StoragePaths.VideoEditDirs.getRecordMasterDirs());
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            Logger.info("DuReceiver", "Received broadcast : Intent.ACTION_MEDIA_EJECT");
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tordefen.screenrecorder.screen.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
        } else if ("com.tordefen.screenrecorder.screen.recorder.NOTIFICATION_CLICK".equals(action)) {
            Logger.info("DuReceiver", "Received notification click action");
            // The target component is launched before the notification is cancelled.
            launchTargetComponent(context, intent);
            boolean deleteByType = intent.getBooleanExtra("delete_by_type", false);
            boolean deleteByIdTag = intent.getBooleanExtra("delete_by_id_tag", false);
            Logger.info("DuReceiver", "delete by id&tag:" + deleteByIdTag + "delete by tag:" + deleteByType);
            String tag = intent.getStringExtra("notification_tag");
            // Type-based cancel takes precedence over id and tag. Its return also skips
            // keepAliveIfDue at the end of onReceive.
            if (deleteByType) {
                Logger.info("DuReceiver", "notification tag:" + tag);
                NotificationHelper2.cancelByType(context, tag);
                return;
            } else if (deleteByIdTag) {
                // -1 is the default when the intent carries no id.
                int id = intent.getIntExtra("notification_id", -1);
                Logger.info("DuReceiver", "notification id:" + id + ", tag:" + tag);
                NotificationHelper2.cancelById(context, tag, id);
            }
        } else if ("com.tordefen.screenrecorder.screen.recorder.NOTIFICATION_CLEAR_MANUALLY".equals(action)) {
            Logger.info("DuReceiver", "Received notification clear action");
            launchTargetComponent(context, intent);
            String tag = intent.getStringExtra("notification_tag");
            int id = intent.getIntExtra("notification_id", -1);
            Logger.info("DuReceiver", "cancel notificaiton, id=" + id + ",tag=" + tag);
            NotificationHelper2.cancelById(context, tag, id);
        } else if ("action_half_day_task_trigger".equals(action)) {
            Logger.info("DuReceiver", "Received action for report pasta alive event");
            DxStatsReporter.getInstance(context).reportAlive();
            // 此处打开新线程进行异步统计上报
            new Thread(periodicTask).start();
        } else if (!TextUtils.isEmpty(action) && action.contains("com.tordefen.screenrecorder.screen.recorder.notification")) {
            Bundle extra = intent.getBundleExtra(action);
            RecordNotification.getInstance(context).onNotificationAction(context, action, extra);
            NotificationHelper.handleNotificationAction(context, intent);
        } else if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.SCENE_GUIDE_CLICK")) {
            String from = intent.getStringExtra("from");
            String type = intent.getStringExtra("type");
            ((DuRecorderApplication) DuRecorderApplication.getAppContext()).showFloatWindow(true, from);
            SceneGuideChecker.reportGuideClick(type);
        }
        // 1 * 60 * 1000 = 60000 ms, so the daemon is restarted at most once per minute by this
        // instance.
        keepAliveIfDue(context, 1 * 60 * 1000);
    }

    private void keepAliveIfDue(Context context, long intervalTime) {
        // Example: lastDaemonStart = 0 gives a huge difference, so the daemon starts and the time
        // is stored; a broadcast 30000 ms later gives 30000 < 60000 and is skipped. If the clock
        // moves backwards the difference is negative, and starts are skipped until it catches up.
        if (System.currentTimeMillis() - lastDaemonStart >= intervalTime) {
            lastDaemonStart = System.currentTimeMillis();
            Logger.info("DuReceiver", "sf");
            DaemonService.startDaemon(context.getApplicationContext());
        }
    }

    /**
     * Forwards key, subKey and value to the ReportHelper singleton.
     */
    private void reportEvent(Context context, String key, String subKey, String value) {
        ReportHelper.getInstance().reportEvent(key, subKey, value);
    }

    private void reportUsageAccess(Context context) {
        // Once per calendar day: the stored time is compared with now through TimeUtil.isSameDay.
        // The new time is saved before reporting. The result is "no component" when the
        // usage-access settings screen is missing, otherwise "enabled" or "disabled".
        long lastReportTime = AppSettings.getLastUsageAppStatTime();
        long curTime = System.currentTimeMillis();
        if (!TimeUtil.isSameDay(lastReportTime, curTime)) {
            AppSettings.setLastUsageAppStatTime(curTime);
            String result;
            if (!UsageAccessUtils.isUsageAccessSettingsAvailable(context)) {
                result = "no component";
            } else {
                result = UsageAccessUtils.hasUsageAccess(context) ? "enabled" : "disabled";
            }
            reportEvent(context, "settings_details", "usage_access_state", result);
        }
    }

    private void reportNotificationAccess(Context context) {
        // Uses the LastRecordNotifyPostTime value as its once-per-day marker. The state goes into
        // the subKey, with an empty value.
        long lastReportTime = AppSettings.getLastRecordNotifyPostTime();
        long curTime = System.currentTimeMillis();
        if (!TimeUtil.isSameDay(lastReportTime, curTime)) {
            AppSettings.setLastRecordNotifyPostTime(curTime);
            String result = DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(context) ? "noti_access_true" : "noti_access_false";
            reportEvent(context, "settings_details", result, "");
        }
    }

    private void reportWatermark(Context context) {
        reportEvent(context, "settings_details", "watermark_state", String.valueOf(AppSettings.isWatermarkEnabled()));
    }

    private void reportExitWin(Context context) {
        reportEvent(context, "settings_details", "exit_win", String.valueOf(AppSettings.isOnlyCloseFloatWindow()));
    }

    private static void reportChannel(Context context) {
        final String channel = SignatureChannel.getChannel(context);
        // Nothing is reported when no channel can be read.
        if (channel != null) {
            DxStatsReporter.getInstance(context).reportSign(channel);
        }
    }

    private void reportAliveDays(Context context) {
        long lastReportAdTime = AppSettings.getLastRecordAdTime();
        // Does nothing while the stored time is 0, and this method never sets it from 0. The day
        // count starts from the install day at local 00:00:00; the millisecond field keeps the
        // install time's value, because set with six arguments leaves it alone. Example: installed
        // three days earlier at 15:00 and checked at 10:00 gives three days plus ten hours, and
        // integer division by 86400000 yields 3.
        if (lastReportAdTime != 0) {
            if (!TimeUtil.isSameDay(System.currentTimeMillis(), lastReportAdTime)) {
                Calendar installTime = Calendar.getInstance();
                long firstInstallTime = PackageUtils.getFirstInstallTime(context);
                installTime.setTimeInMillis(firstInstallTime);
                int year = installTime.get(Calendar.YEAR);
                int month = installTime.get(Calendar.MONTH);
                int day = installTime.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is zero-based, so this log shows January as 0.
                Logger.info("DuReceiver", "install day:" + year + "-" + month + "-" + day);
                installTime.set(year, month, day, 0, 0, 0);
                long startTime = installTime.getTimeInMillis();
                installTime.setTime(new Date());
                long curTime = installTime.getTimeInMillis();
                int aliveDays = (int) ((curTime - startTime) / (24 * 60 * 60 * 1000));
                Logger.info("DuReceiver", "apk alive days :" + aliveDays);

                // Storing the current time means the next report happens on a later calendar day.
                AppSettings.setLastRecordAdTime(curTime);

                reportEvent(context, "category_base", "alive_days", String.valueOf(aliveDays));
            }
        }
    }

    private void reportColorInvert(Context context) {
        reportEvent(context, "settings_details", "color_invert", String.valueOf(MediaRecordParams.isInvertColorEnabled()));
    }

    private void reportScreenshotSetting(Context context) {
        // The value sent is the negation of isScreenshotHeadsUpEnabled.
        reportEvent(context, "settings_details", "noti_screenshot", String.valueOf(!AppSettings.isScreenshotHeadsUpEnabled()));
    }

    private void reportLiveInfo(Context context) {
        // Both platforms report under the same subKey; the value is prefixed with the platform
        // name and followed by the flag.
        reportEvent(context, "live_details", "live_info_state", "YouTube_" + YoutubeSettings.getInstance().isLiveListingShown());
        reportEvent(context, "live_details", "live_info_state", "Facebook_" + FbLiveSettings.getInstance().isNotifyLive());
    }

    private void reportLiveAudio(Context context) {
        reportEvent(context, "live_details", "live_audio_state", "YouTube_" + YoutubeSettings.getInstance().isLiveAudioEnabled());
        reportEvent(context, "live_details", "live_audio_state", "Facebook_" + FbLiveSettings.getInstance().isNotifyAll());
    }

    private void reportRecordCount(Context context) {
        List<File> files = RecordFileManager.listRecordingTempFiles();
        // Only reports when at least one recording temp file exists; the value is the file count.
        if (files.size() > 0) {
            reportEvent(context, "record_details", "rec_number", String.valueOf(files.size()));
        }
    }

    /**
     * Reuses the incoming intent: its class becomes target_class and its action becomes
     * target_action, which is null if absent, and all extras are passed on. The kind of launch
     * follows the class type: activity, service or broadcast. Anything else is only logged, and a
     * missing target_class does nothing.
     */
    private void launchTargetComponent(Context context, Intent intent) {
        Class targetClass = (Class) intent.getSerializableExtra("target_class");
        Logger.info("DuReceiver", "targetClass:" + targetClass);
        if (targetClass != null) {
            intent.setClass(context, targetClass);
            intent.setAction(intent.getStringExtra("target_action"));
            if (Activity.class.isAssignableFrom(targetClass)) {
                int activityFlag = intent.getIntExtra("activity_flag", -1);
                Logger.info("DuReceiver", "activity flags:" + activityFlag);
                // When activity_flag is given it replaces all flags on the intent rather than
                // adding to them.
                if (activityFlag != -1) {
                    intent.setFlags(activityFlag);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // do nothing
                }
            } else if (Service.class.isAssignableFrom(targetClass)) {
                context.startService(intent);
            } else if (BroadcastReceiver.class.isAssignableFrom(targetClass)) {
                context.sendBroadcast(intent);
            } else {
                Logger.info("DuReceiver", "Intent is wrong");
            }
        }
    }

    private void reportInstallerPackage(Context context) {
        String packageName = context.getPackageName();
        String installerPackage = com.dianxinos.library.notify.n.e_2.b(context, packageName);
        // An installer name of null is sent as an empty string under the "installer" key.
        DxStatsReporter.getInstance(context).reportEvent("installer", installerPackage == null ? "" : installerPackage);
    }

    private void reportRecordMode(Context context) {
        String resultMode = "";
        // Encoder level 0 maps to "stardard" and 2 maps to "basic"; any other level is reported as
        // an empty string.
        int encodeLevel = MediaRecordParams.getEncoderLevel();
        if (encodeLevel == 0) {
            resultMode = "stardard";
        } else if (2 == encodeLevel) {
            resultMode = "basic";
        }
        reportEvent(context, "settings_details", "record_mode", resultMode);
    }
}
