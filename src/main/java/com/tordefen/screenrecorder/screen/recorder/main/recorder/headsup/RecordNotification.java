/*
 * Keeps one ongoing notification that mirrors the screen recorder's state and turns taps on it
 * into recorder and app actions. show() attaches a listener to the RecordService, posts the
 * notification and starts watching for language changes. After that, each recorder callback and
 * each locale change rebuilds the notification from the current state. Every button and the
 * notification body fire a PendingIntent broadcast to DuReceiver carrying an action string, and
 * onNotificationAction dispatches those strings, including actions on the last saved video and on
 * screenshots. destroy() detaches the listener, cancels the notification and clears the singleton,
 * so the next getInstance builds a fresh object.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DaemonService;
import com.tordefen.screenrecorder.screen.recorder.DuReceiver;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.RecordStopTimeReporter;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.RecordResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.videos.VideoDeleter;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationIconCheck;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

import java.util.Locale;

public class RecordNotification {

    /**
     * Cleared by destroy(), so a getInstance call after destroy creates a new instance with
     * showing false and no recorder.
     */
    private static RecordNotification sInstance;
    private static final String TAG = "RecNotification";

    /**
     * Id under which the ongoing notification is posted, cancelled, and handed out by
     * getNotificationPair.
     */
    private static final int NOTIFICATION_ID_RECORD = 201;

    private Context appContext;
    /**
     * Set by show() and cleared by destroy(); it stops the listener from being attached twice and
     * gates getNotificationPair.
     */
    private boolean showing;

    /**
     * Null until show() attaches it, and again after destroy() or notifyServiceNull().
     * refreshNotification does nothing while it is null, and onNotificationAction treats null as
     * the recording process having died.
     */
    private RecordService recorder = null;
    /**
     * Last notification built by refreshNotification, kept so getNotificationPair can hand out the
     * same object that was posted; it is overwritten on every refresh, including with null when
     * the build yields nothing.
     */
    private Notification notification;

    /**
     * Path of the most recently saved recording, set only from onSaved with a non-empty path; the
     * watch, share, edit and delete actions work on it and only log when it is still null.
     */
    private String videoPath;

    /**
     * Forwards recorder lifecycle events to a notification rebuild. Start, pause, resume, stop,
     * save and error each refresh so the buttons follow the new state, while the countdown,
     * restart, rotation and interruption callbacks leave the notification as it is.
     */
    private RecordService.RecordListener recordListener = new RecordService.RecordListener() {
        @Override
        public void onCountdownEnd() {

        }

        @Override
        public void onCountdown(int result) {

        }

        @Override
        public void onStart() {
            Logger.info(TAG, "onRecordStart");
            refreshNotification();
        }

        @Override
        public void onSaved(final int reason, final String videoPath, long durationMs) {
            Logger.info(TAG, "onRecordStop");
            // The refresh runs before the path check, so the notification follows the new state
            // even when no file path came back.
            refreshNotification();

            // An empty path keeps the earlier videoPath and opens no result screen.
            if (!TextUtils.isEmpty(videoPath)) {
                RecordNotification.this.videoPath = videoPath;

                // Posted rather than run inline; the reason is checked inside the runnable, so
                // only saves whose reason differs from 9 open the result screen.
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason != 9) {
                            openRecordResult();
                        }
                    }
                });
            }
        }

        @Override
        public void onRestart() {

        }

        @Override
        public void onPause() {
            Logger.info(TAG, "onRecordPause");
            refreshNotification();
        }

        @Override
        public void onResume() {
            Logger.info(TAG, "onRecordResume");
            refreshNotification();
        }

        @Override
        public void onRotationChanged(int rotation) {

        }

        @Override
        public void onStop() {
            Logger.info(TAG, "onRecordCancel");
            refreshNotification();
        }

        @Override
        public void onInterrupted() {

        }

        @Override
        public void onError(Exception e) {
            Logger.info(TAG, "onRecordError");
            refreshNotification();
        }
    };

    /**
     * Static so that onConfigurationChanged, which has no instance to read from, can compare
     * against the last seen locale; first set in initLocale from the app resources.
     */
    private static Locale locale;
    /**
     * Rebuilds the notification when the app's own language-changed action arrives; any other
     * action is ignored.
     */
    private BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.tordefen.screenrecorder.screen.recorder.LANGUAGE_CHANGED".equals(intent.getAction())) {
                onLanguageChanged();
            }
        }
    };

    /**
     * Cached from recorder.supportsPause() at the start of each refresh and read by both button
     * builders, so the pause button appears only when the recorder reports that it can pause.
     */
    private boolean canPause = true;

    /**
     * Double-checked creation under the class lock. The application context is stored, so the
     * singleton does not hold on to the caller's context, and the argument is ignored once an
     * instance exists.
     */
    public static RecordNotification getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RecordNotification.class) {
                if (sInstance == null) {
                    sInstance = new RecordNotification(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    private RecordNotification(Context context) {
        appContext = context;

    }

    /**
     * Attaches the listener only on the first call, so repeated calls do not register it twice;
     * initLocale runs every time and posts the notification.
     */
    private void initRecorder() {
        if (recorder == null) {
            recorder = RecordService.getInstance(appContext);
            recorder.addListener(recordListener);
        }
        initLocale();
    }


    private void initLocale() {
        // Runs before the locale is captured and the receiver is registered, so the notification
        // is posted as soon as show() attaches the recorder.
        refreshNotification();
        locale = appContext.getResources().getConfiguration().locale;
        registerLanguageReceiver();
    }

    /**
     * A second call while showing only logs. The first call turns off the update-version query,
     * which destroy() turns back on, and then attaches the recorder and posts the notification.
     */
    public void show() {
        Logger.info(TAG, "show notification, showing:" + showing);
        if (showing) {
            return;
        }
        AppSettings.setUpdateVersionQueryEnabled(false);

        showing = true;
        initRecorder();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Static hook for configuration changes. On Android N and later it takes the first entry of
     * the locale list; earlier versions use the single configuration locale. Only a non-null
     * locale that differs from the stored one triggers a rebuild: stored en_US with an incoming
     * fr_FR updates the field and refreshes, while another en_US does nothing. Nothing happens
     * before getInstance has created an instance.
     */
    public static void onConfigurationChanged(Configuration configuration) {
        if (sInstance != null) {
            Locale changed = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList list = configuration.getLocales();
                if (list != null && list.size() > 0) {
                    changed = configuration.getLocales().get(0);
                }
            } else {
                changed = configuration.locale;
            }

            if (changed != null && !changed.equals(locale)) {
                locale = changed;
                sInstance.onLanguageChanged();
            }
        }
    }

    /**
     * A rebuild re-reads every string from resources, which is how the new language reaches the
     * notification.
     */
    private void onLanguageChanged() {
        refreshNotification();
    }

    private void registerLanguageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.LANGUAGE_CHANGED");
        // Registered with LocalBroadcastManager, so only broadcasts sent from inside this app
        // process reach it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(languageReceiver, filter);
    }

    /**
     * Called from destroy().
     */
    private void unregisterLanguageReceiver() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(languageReceiver);
    }

    /**
     * Skipped while the GIF float window is showing.
     */
    private void openRecordResult() {
        if (!GifFloatWindowManager.isShowing()) {
            RecordResultActivity.startVideoResult(appContext, videoPath);
        }
    }

    /**
     * Needs an attached recorder; before show() or after destroy() it only logs. Any exception
     * while building or posting is reported as a crash instead of thrown, so it does not propagate
     * into the listener callback or action that asked for the refresh. A null build posts nothing.
     */
    public void refreshNotification() {
        if (recorder != null) {
            canPause = recorder.supportsPause();
            Logger.info(TAG, "refresh notification, showing:" + showing);
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                notification = buildNotification(appContext);
                if (notification != null) {
                    // Posting under the same id replaces the earlier notification instead of
                    // adding a second one.
                    manager.notify(NOTIFICATION_ID_RECORD, notification);
                }
            } catch (Exception e) {
                ReportHelper.getInstance().reportCrash("创建录制通知时异常", e);
            }
        } else {
            Logger.info(TAG, "needn't to refresh notification,because service is null");
        }
    }

    /**
     * Returns the id and the posted notification together, or null when not showing or when
     * nothing has been built yet.
     */
    public Pair<Integer, Notification> getNotificationPair() {
        Pair<Integer, Notification> pair = null;
        if (isShowing() && notification != null) {
            pair = new Pair(NOTIFICATION_ID_RECORD, notification);
        }
        return pair;
    }

    /**
     * A null recorder is reported as idle, so the builders fall back to the idle layout.
     */
    private int getRecordState() {
        int state;
        if (recorder == null) {
            // standby
            state = RecordService.STATE_IDLE;
        } else {
            state = recorder.getState();
        }

        return state;
    }

    /**
     * Only the recording, paused and idle states produce a notification; any other state returns
     * null and refreshNotification then posts nothing. It also returns null when neither icon
     * resource passes NotificationIconCheck.
     */
    private Notification buildNotification(Context context) {
        Notification notification = null;

        int state = getRecordState();
        Logger.info(TAG, "refresh notification with state:" + state);
        switch (state) {
            case RecordService.STATE_RECORDING: // recording
            case RecordService.STATE_PAUSED: // paused
            case RecordService.STATE_IDLE: // standby
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(context.getString(R.string.app_name));
                // Falls back from the notification icon to the app icon; when neither is accepted,
                // no notification is built at all.
                if (NotificationIconCheck.isValidIconRes(R.drawable.durec_notification_icon)) {
                    builder.setSmallIcon(R.drawable.durec_notification_icon);
                } else if (NotificationIconCheck.isValidIconRes(R.drawable.durec_app_icon)) {
                    builder.setSmallIcon(R.drawable.durec_app_icon);
                } else {

                    return null;
                }

                // The cast expects a bitmap drawable; a ClassCastException here propagates to
                // refreshNotification's catch.
                Drawable drawable = context.getResources().getDrawable(R.drawable.durec_app_icon);
                Bitmap largeIcon = ((BitmapDrawable) drawable).getBitmap();
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }

                // 2 is the value of NotificationCompat's maximum priority.
                builder.setPriority(2);

                // The collapsed view gets the action bar and the expanded view gets the full
                // layout with the state text; both carry the same button set for the current
                // state.
                builder.setContent(buildActionBar(context));
                builder.setCustomBigContentView(buildMainViews(context));

                // Ongoing, so the user cannot swipe it away; it goes away through
                // cancelNotification.
                builder.setOngoing(true);

                try {
                    // Tapping the body performs the main action of the state: start when idle,
                    // resume when paused, stop when recording.
                    switch (state) {
                        case RecordService.STATE_IDLE:
                            builder.setContentIntent(createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.START_RECORD"));
                            break;
                        case RecordService.STATE_PAUSED:
                            builder.setContentIntent(createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.RESUME_RECORD"));
                            break;
                        case RecordService.STATE_RECORDING:
                            builder.setContentIntent(createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.STOP_RECORD"));
                            break;
                    }
                    notification = builder.build();
                } catch (NoSuchMethodError e) {
                    ReportHelper.getInstance().reportCrash("打开录制悬浮窗时，创建录制通知异常", e);
                }

                break;
        }
        return notification;
    }

    /**
     * Writes the title, subtitle and small-button text of the expanded layout from the current
     * state, and forces the small button visible for idle and recording. Any other state leaves
     * the views untouched. Returns the same object it was given.
     */
    private RemoteViews fillStateViews(Context context, RemoteViews views) {
        Resources resources = context.getResources();
        int state = getRecordState();
        switch (state) {
            case RecordService.STATE_IDLE:
                views.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_ready));
                views.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_ready_sub));

                views.setViewVisibility(R.id.durec_cn_small_button, View.VISIBLE);
                views.setTextViewText(R.id.durec_cn_small_button, resources.getString(R.string.durec_recorder_noti_start));
                break;
            case RecordService.STATE_RECORDING:
                views.setViewVisibility(R.id.durec_cn_small_button, View.VISIBLE);
                views.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_recording));
                views.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_recording_sub));
                views.setTextViewText(R.id.durec_cn_small_button, resources.getString(R.string.durec_common_stop));
                break;
            case RecordService.STATE_PAUSED:
                views.setTextViewText(R.id.durec_cn_title, resources.getString(R.string.durec_recorder_noti_paused));
                views.setTextViewText(R.id.durec_cn_content, resources.getString(R.string.durec_recorder_noti_paused_sub));
                views.setTextViewText(R.id.durec_cn_small_button, resources.getString(R.string.durec_recorder_noti_resume));
                break;
        }

        return views;
    }

    /**
     * Builds the button row of the collapsed layout. The container is emptied first, so only the
     * buttons added here appear. Idle shows start, home, toolbox, live and close. Recording shows
     * pause (only when canPause), stop and toolbox. Paused shows resume, stop and toolbox.
     */
    private RemoteViews buildActionBar(Context context) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_action_bar);
        views.removeAllViews(R.id.durec_noti_buttons);

        RemoteViews stopView = createActionButton(context, R.drawable.durec_float_rec_stop_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.STOP_RECORD"));
        RemoteViews liveView = createActionButton(context, R.drawable.durec_float_live_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.LIVE"));

        RemoteViews homeView = createActionButton(context, R.drawable.durec_rec_noti_home_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.ENTER_HOME"));
        RemoteViews toolBoxView = createActionButton(context, R.drawable.durec_float_tools_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.OPEN_TOOLBOX"));

        switch (getRecordState()) {
            case RecordService.STATE_IDLE:
                RemoteViews startView = createActionButton(context, R.drawable.durec_rec_noti_start_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.START_RECORD"));
                RemoteViews closeView = createActionButton(context, R.drawable.durec_rec_noti_exit_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.CLOSE_NOTIFICATION"));

                views.addView(R.id.durec_noti_buttons, startView);      //打开
                views.addView(R.id.durec_noti_buttons, homeView);       //本地视频
                views.addView(R.id.durec_noti_buttons, toolBoxView);    //工具箱
                views.addView(R.id.durec_noti_buttons, liveView);       //直播
                views.addView(R.id.durec_noti_buttons, closeView);      //退出
                break;
            case RecordService.STATE_RECORDING:
                RemoteViews pauseView = createActionButton(context, R.drawable.durec_float_rec_pause_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.PAUSE_RECORD"));

                if (canPause) {
                    views.addView(R.id.durec_noti_buttons, pauseView);
                }
                views.addView(R.id.durec_noti_buttons, stopView);
                views.addView(R.id.durec_noti_buttons, toolBoxView);
                break;
            case RecordService.STATE_PAUSED:
                RemoteViews resumeView = createActionButton(context, R.drawable.durec_float_rec_continue_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.RESUME_RECORD"));

                views.addView(R.id.durec_noti_buttons, resumeView);
                views.addView(R.id.durec_noti_buttons, stopView);
                views.addView(R.id.durec_noti_buttons, toolBoxView);
                break;
        }

        return views;
    }

    /**
     * Uses the same button sets and order as buildActionBar, placed in the expanded layout's own
     * container after fillStateViews has written the state text; the two builders need to be
     * changed together to keep both views matching.
     */
    private RemoteViews buildMainViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_layout);
        fillStateViews(context, views);

        views.removeAllViews(R.id.buttons);
        RemoteViews stopView = createActionButton(context, R.drawable.durec_float_rec_stop_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.STOP_RECORD"));
        RemoteViews liveView = createActionButton(context, R.drawable.durec_float_live_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.LIVE"));

        RemoteViews homeView = createActionButton(context, R.drawable.durec_rec_noti_home_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.ENTER_HOME"));
        RemoteViews toolBoxView = createActionButton(context, R.drawable.durec_float_tools_selector,
                createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.OPEN_TOOLBOX"));

        switch (getRecordState()) {
            case RecordService.STATE_IDLE:
                RemoteViews startView = createActionButton(context, R.drawable.durec_rec_noti_start_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.START_RECORD"));
                RemoteViews closeView = createActionButton(context, R.drawable.durec_rec_noti_exit_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.CLOSE_NOTIFICATION"));

                views.addView(R.id.buttons, startView);
                views.addView(R.id.buttons, homeView);
                views.addView(R.id.buttons, toolBoxView);
                views.addView(R.id.buttons, liveView);
                views.addView(R.id.buttons, closeView);
                break;
            case RecordService.STATE_RECORDING:
                RemoteViews pauseView = createActionButton(context, R.drawable.durec_float_rec_pause_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.PAUSE_RECORD"));

                if (canPause) {
                    views.addView(R.id.buttons, pauseView);
                }
                views.addView(R.id.buttons, stopView);
                views.addView(R.id.buttons, toolBoxView);
                break;
            case RecordService.STATE_PAUSED:
                RemoteViews resumeView = createActionButton(context, R.drawable.durec_float_rec_continue_selector,
                        createBroadcastIntent(context, "com.tordefen.screenrecorder.screen.recorder.notification.RESUME_RECORD"));

                views.addView(R.id.buttons, resumeView);
                views.addView(R.id.buttons, stopView);
                views.addView(R.id.buttons, toolBoxView);
                break;
        }

        return views;
    }

    /**
     * Each button is its own RemoteViews inflated from the single-button layout, with the icon
     * selector and the click intent both set on its action view.
     */
    private RemoteViews createActionButton(Context context, int iconResId, PendingIntent intent) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.durec_noti_action_btn_layout);
        views.setImageViewResource(R.id.action_view, iconResId);
        views.setOnClickPendingIntent(R.id.action_view, intent);
        return views;
    }

    /**
     * Explicit broadcast to DuReceiver inside this package. The request code is the action's
     * hashCode, so each action maps to one PendingIntent, which FLAG_UPDATE_CURRENT updates in
     * place; the collapsed and expanded views share it for the same action.
     */
    private PendingIntent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(context, DuReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even when the
        // package is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // ------------------------------------------------------------------------ 录制控制
    private void handleStartClick(RecordService recorder) {
        // Start is refused with a toast while live is enabled and ignored while already recording.
        // Otherwise audio follows the current record params before startRecord, the countdown
        // setting is switched on, the status bar is collapsed and the start is reported.
        Logger.info(TAG, "click RECORD to start record");
        if (RecordingState.liveEnabled) {
            ToastUtils.showLong(R.string.durec_can_not_record_while_live);
        } else if (!RecordingState.recording) {
            recorder.setAudioEnabled(MediaRecordParams.isAudioRecordEnabled());

            recorder.startRecord();
            AppSettings.setRecordCountdown(true);
            DeviceUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
            ReportHelper.getInstance().reportEvent("record_details", "record_start", "noti");
        }
    }

    private void handlePauseClick(RecordService recorder) {
        // Pause, resume and stop call the recorder without checking its state; the notification
        // update comes from the listener callbacks, not from these handlers.
        Logger.info(TAG, "click PAUSE to pause record");
        recorder.pauseRecord();
        DeviceUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        reportRecordAction("record_pause");
    }

    private void handleResumeClick(RecordService recorder) {
        Logger.info(TAG, "click RESUME to resume record");
        recorder.resumeRecord();
        DeviceUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        reportRecordAction("record_continue");
    }

    private void handleStopClick(RecordService recorder) {
        // Besides the stop event, a stop-time report is scheduled with the notification as its
        // source.
        Logger.info(TAG, "click STOP to stop record");
        recorder.stopRecord();
        DeviceUtils.collapseStatusBar(DuRecorderApplication.getAppContext());
        ReportHelper.getInstance().reportEvent("record_details", "record_stop", "noti");
        RecordStopTimeReporter.scheduleStopReport("noti");
    }

    /**
     * Stops the daemon service before cancelling. Both destroy and the died-recorder branch of
     * onNotificationAction go through here.
     */
    public void cancelNotification(int notificationId) {
        DaemonService.stopDaemon(appContext);
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * Tears down in order: detach the listener and drop the recorder (only when showing), cancel
     * the notification, re-enable the update-version query disabled in show(), unregister the
     * language receiver and clear the singleton. After this, getInstance returns a new object.
     */
    public void destroy() {
        Logger.info(TAG, "cancel the notification");
        if (showing) {
            if (recorder != null) {
                Logger.info(TAG, "unbind service, cancel record.");
                recorder.removeListener(recordListener);
                recorder = null;
            }
            showing = false;
        }

        cancelNotification(NOTIFICATION_ID_RECORD);
        AppSettings.setUpdateVersionQueryEnabled(true);

        unregisterLanguageReceiver();

        sInstance = null;
    }

    public void reset() {
    }

    /**
     * Debug switch: forgets the recorder as a died recording process would, so the next action
     * takes the process-died path of onNotificationAction.
     */
    public void notifyServiceNull() {
        recorder = null;
    }

    /**
     * Without a recorder, close only closes the float window. Every other action is treated as the
     * recording process having died: the notification is cancelled and the app is told, with
     * started true for start, pause and resume. For example, STOP with a null recorder passes
     * started false. With a recorder, the action picks one branch below, and an unknown action
     * does nothing except the final flush.
     */
    public void onNotificationAction(final Context context, String action, Bundle extras) {
        if (recorder == null) {
            if ("com.tordefen.screenrecorder.screen.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).closeFloatWindow();
                reportRecordAction("exit");
            } else {
                Logger.info(TAG, "start record exceptionally!");
                cancelNotification(NOTIFICATION_ID_RECORD);
                boolean started =
                        "com.tordefen.screenrecorder.screen.recorder.notification.START_RECORD".equals(action)
                                || "com.tordefen.screenrecorder.screen.recorder.notification.PAUSE_RECORD".equals(action)
                                || "com.tordefen.screenrecorder.screen.recorder.notification.RESUME_RECORD".equals(action);
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).onRecordProcessDied(started, "notification");
            }
            return;
        }

        // The handlers get this single read of the field, so they keep the same reference for the
        // whole call even if the field is cleared meanwhile.
        RecordService recorder = this.recorder;
        if ("com.tordefen.screenrecorder.screen.recorder.notification.START_RECORD".equals(action)) {
            handleStartClick(recorder);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.PAUSE_RECORD".equals(action)) {
            handlePauseClick(recorder);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.RESUME_RECORD".equals(action)) {
            handleResumeClick(recorder);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.STOP_RECORD".equals(action)) {
            handleStopClick(recorder);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
            // Closing is refused with a toast while the GIF float window is showing or live is
            // enabled, and is silently ignored while recording; these early returns also skip the
            // flush at the end.
            if (GifFloatWindowManager.isShowing()) {
                ToastUtils.showLong(R.string.durec_recording_gif_exit);
                DeviceUtils.collapseStatusBar(appContext);
                return;
            }

            if (RecordingState.liveEnabled) {
                ToastUtils.showLong(R.string.durec_cannot_exit_live_prompt);
                DeviceUtils.collapseStatusBar(appContext);
                return;
            }
            if (RecordingState.recording) {
                return;
            }

            ((DuRecorderApplication) DuRecorderApplication.getAppContext()).closeFloatWindow();
            reportRecordAction("exit");
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.WATCH".equals(action)
                || "com.tordefen.screenrecorder.screen.recorder.notification.CHECK".equals(action)) {
            // Notification 202 is cancelled, the shade collapsed and the click reported even when
            // no video path is known.
            if (videoPath != null) {
                MediaNavigator.playVideo(appContext, videoPath, "notification");
                removeVideoHeadsUp();
            } else {
                Logger.info(TAG, "WATCH VIDEO EXCEPTION: VIDEO PATH IS NULL!");
            }
            NotificationHelper2.cancelById(context, "202_", 202);
            DeviceUtils.collapseStatusBar(appContext);
            reportVideoClick();
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.SHARE".equals(action)) {
            if (videoPath != null) {
                MediaNavigator.processExistingVideo(context, videoPath, new ShareDialog.ShareDialogListener() {
                    @Override
                    public void onShared(String shareType, String fbType) {
                        // The label joins the share type and, when present, the second type: types
                        // a and b give noti_a_b, while type a with an empty second type gives
                        // noti_a.
                        String label = "noti_" + shareType + (TextUtils.isEmpty(fbType) ?
                                "" : "_" + fbType);
                        ReportHelper.getInstance().reportEvent("record_details", "share", label);
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
                reportShareClick();
                removeVideoHeadsUp();
            } else {
                Logger.info(TAG, "SHARE VIDEO EXCEPTION: VIDEO PATH IS NULL!");
            }
            NotificationHelper2.cancelById(context, "202_", 202);
            DeviceUtils.collapseStatusBar(appContext);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.EDIT".equals(action)) {
            if (videoPath != null) {
                MediaNavigator.editVideo(context, videoPath, "noti");
                reportEditClick();
                removeVideoHeadsUp();
            } else {
                Logger.info(TAG, "EDIT VIDEO EXCEPTION: VIDEO PATH IS NULL!");
            }
            NotificationHelper2.cancelById(context, "202_", 202);
            DeviceUtils.collapseStatusBar(appContext);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.DELETE".equals(action)) {
            if (videoPath != null) {
                // The delete outcome is reported from the callback, while the click itself is
                // reported right after the call starts.
                MediaNavigator.processVideo(appContext, videoPath, new VideoDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteSucceeded() {
                        reportDeleteSuccess();
                    }

                    @Override
                    public void onDeleteFailed() {
                        reportDeleteFail();
                    }
                });
                reportDeleteClick();
                removeVideoHeadsUp();
            } else {
                Logger.info(TAG, "DELETE VIDEO EXCEPTION: VIDEO PATH IS NULL!");
            }
            NotificationHelper2.cancelById(context, "202_", 202);
            DeviceUtils.collapseStatusBar(appContext);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.WATCH_SCREENSHOT".equals(action)) {
            // Screenshot actions take the file path from the file_path extra and act only when
            // extras exist; the screenshot heads-up (203) is removed either way. Watching does not
            // cancel notification 203 or collapse the shade, unlike delete, share and edit.
            String filePath = null;
            if (extras != null) {
                filePath = extras.getString("file_path");
                ScreenshotOperator.watchScreenshot(appContext, filePath, "noti");
            }
            removeScreenshotHeadsUp();
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.DELETE_SCREENSHOT".equals(action)) {
            if (extras != null) {
                String filePath = extras.getString("file_path");
                ScreenshotOperator.deleteScreenshot(appContext, filePath, "noti");
            }
            NotificationHelper2.cancelById(context, "203_", 203);
            removeScreenshotHeadsUp();
            DeviceUtils.collapseStatusBar(appContext);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.SHARE_SCREENSHOT".equals(action)) {
            if (extras != null) {
                String filePath = extras.getString("file_path");
                ScreenshotOperator.shareScreenshot(appContext, filePath, "noti");
            }
            NotificationHelper2.cancelById(context, "203_", 203);
            removeScreenshotHeadsUp();
            DeviceUtils.collapseStatusBar(appContext);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.EDIT_SCREENSHOT".equals(action)) {
            if (extras != null) {
                String filePath = extras.getString("file_path");
                ScreenshotOperator.editScreenshot(context, filePath, "noti");
            }
            NotificationHelper2.cancelById(context, "203_", 203);
            removeScreenshotHeadsUp();
            DeviceUtils.collapseStatusBar(context);
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.SHOW_FLOATING_WINDOW".equals(action)) {
            // The from argument marks the notification as the source of the request.
            Bundle args = new Bundle();
            args.putString("from", "Notification");
            ServiceController.startServices(2, args);
            reportFloatingWindowShow();
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.ENTER_HOME".equals(action)) {
            HomeActivity.start(appContext, "localVideos");
            DeviceUtils.collapseStatusBar(appContext);
            reportLocalVideos();
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.OPEN_TOOLBOX".equals(action)) {
            // The shade is collapsed and the tools click reported before the overlay-permission
            // check. Without the permission, it is requested and the method returns before the
            // camera window is shown, which also skips the flush.
            DeviceUtils.collapseStatusBar(context);
            ReportHelper.getInstance().reportEvent("record_details", "record_tools", "noti");

            if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(appContext)) {
                PermissionHelperProvider.getInstance().requestOverlayPermission(context, "notificationButton");
                return;
            }

            CameraWindowManager.getInstance(appContext).show();
        } else if ("com.tordefen.screenrecorder.screen.recorder.notification.LIVE".equals(action)) {
            // Same overlay-permission gate as the toolbox branch; with the permission granted,
            // this branch calls takeScreenshot on ScreenshotManager.
            LiveEventLogger.logNotificationClick();
            DeviceUtils.collapseStatusBar(context);
            if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(appContext)) {
                PermissionHelperProvider.getInstance().requestOverlayPermission(context, "notificationButton");
                return;
            }
            ScreenshotManager.getInstance(appContext).takeScreenshot();
        }

        // Pending reports are flushed after every action except close, unknown actions included;
        // branches that return early skip this.
        if (!"com.tordefen.screenrecorder.screen.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
            ReportHelper.getInstance().flush();
        }
    }

    /**
     * 202 is also the id cancelled by the video actions, and 203 the one cancelled by the
     * screenshot actions.
     */
    private void removeVideoHeadsUp() {
        HeadsUpWindowManager.getInstance().remove(202);
    }

    private void removeScreenshotHeadsUp() {
        HeadsUpWindowManager.getInstance().remove(203);
    }

    /**
     * Every report below goes to the record_details category; all but window_show carry noti as
     * the source label.
     */
    private void reportFloatingWindowShow() {
        ReportHelper.getInstance().reportEvent("record_details", "window_show", "");
    }

    private void reportLocalVideos() {
        ReportHelper.getInstance().reportEvent("record_details", "local_videos", "noti");
    }

    private void reportRecordAction(String event) {
        ReportHelper.getInstance().reportEvent("record_details", event, "noti");
    }

    private void reportVideoClick() {
        ReportHelper.getInstance().reportEvent("record_details", "video_click",
                "noti");
    }

    private void reportShareClick() {
        ReportHelper.getInstance().reportEvent("record_details", "share_click", "noti");
    }

    private void reportEditClick() {
        ReportHelper.getInstance().reportEvent("record_details", "video_edit_click", "noti");
    }

    private void reportDeleteClick() {
        ReportHelper.getInstance().reportEvent("record_details", "local_delete", "noti");
    }

    private void reportDeleteSuccess() {
        ReportHelper.getInstance().reportEvent("record_details", "local_delete_success", "noti");
    }

    private void reportDeleteFail() {
        ReportHelper.getInstance().reportEvent("record_details", "local_delete_fail", "noti");
    }


}
