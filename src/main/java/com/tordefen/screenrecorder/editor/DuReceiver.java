package com.tordefen.screenrecorder.editor;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.b.x;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.main.recorder.controller.RecorderController;
import com.tordefen.screenrecorder.editor.report.PastaReporter;
import com.tordefen.screenrecorder.editor.ui.notification.NotificationHelper;
import com.tordefen.screenrecorder.editor.util.FileUtils;
import com.tordefen.screenrecorder.editor.util.Logger;

/**
 * Process those action not controlled by XML file.
 */
public class DuReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_CLICK_ACTION = "com.tordefen.screenrecorder.editor.NOTIFICATION_CLICK";
    public static final String NOTIFICATION_CLEAR_MANUALLY_ACTION = "com.tordefen.screenrecorder.editor.NOTIFICATION_CLEAR_MANUALLY";
    public static final String REMOVE_NOTIFICATION = "delete_by_type";
    public static final String REMOVE_BY_TAG_ID = "delete_by_id_tag";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_TAG = "notification_tag";
    public static final String TARGET_CLASS = "target_class";
    public static final String TARGET_ACTION = "target_action";
    public static final String TARGET_ACTIVITY_FLAG = "activity_flag";
    private static final String TAG = "DuReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Logger.log(TAG, "Received broadcast : Intent.ACTION_USER_PRESENT");
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Logger.log(TAG, "Network state changed");
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.log(TAG, "Device boot completed, start to reconnect push service");
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Logger.log(TAG, "Received broadcast : Intent.ACTION_PACKAGE_ADDED");
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            Logger.log(TAG, "Received broadcast : Intent.ACTION_MEDIA_MOUNTED");
            x.a(context).a(
                    new Intent("com.tordefen.screenrecorder.editor.action.MEDIA_MOUNT_STATE_CHANGED"));
            FileUtils.refreshStorage();
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            Logger.log(TAG, "Received broadcast : Intent.ACTION_MEDIA_EJECT");
            x.a(context).a(
                    new Intent("com.tordefen.screenrecorder.editor.action.MEDIA_MOUNT_STATE_CHANGED"));
        } else if (NOTIFICATION_CLICK_ACTION.equals(action)) {
            Logger.log(TAG, "Received notification click action");
            dispatchTargetIntent(context, intent);
            boolean deleteByType = intent.getBooleanExtra(
                    REMOVE_NOTIFICATION, false);
            boolean deleteById = intent.getBooleanExtra(REMOVE_BY_TAG_ID, false);
            Logger.log(TAG, "delete by id&tag:" + deleteById + "delete by tag:" + deleteByType);
            String tag = intent.getStringExtra(NOTIFICATION_TAG);
            if (deleteByType) {
                Logger.log(TAG, "notification tag:" + tag);
                NotificationHelper.cancelByTag(context, tag);
                return;
            } else if (deleteById) {
                int id = intent.getIntExtra(NOTIFICATION_ID, -1);
                Logger.log(TAG, "notification id:" + id + ", tag:" + tag);
                NotificationHelper.cancel(context, tag, id);
            }
        } else if (NOTIFICATION_CLEAR_MANUALLY_ACTION.equals(action)) {
            Logger.log(TAG, "Received notification clear action");
            dispatchTargetIntent(context, intent);
            String tag = intent.getStringExtra(NOTIFICATION_TAG);
            int id = intent.getIntExtra(NOTIFICATION_ID, -1);
            Logger.log(TAG, "cancel notificaiton, id=" + id + ",tag=" + tag);
            NotificationHelper.cancel(context, tag, id);
        } else if ("action_pasta_alive".equals(action)) {
            Logger.log(TAG, "Received action for report pasta alive event");
            PastaReporter.getInstance(context).reportAlive();
        } else if (!TextUtils.isEmpty(action) && action.contains("com.tordefen.screenrecorder.editor.notification")) {
            RecorderController.getInstance(context).handleNotificationAction(context, action);
        }

        DaemonService.startDaemon(context.getApplicationContext());
    }

    private void dispatchTargetIntent(Context context, Intent intent) {
        Class<?> targetClass = (Class<?>) intent.getSerializableExtra(TARGET_CLASS);
        Logger.log(TAG, "targetClass:" + targetClass);
        if (targetClass != null) {
            intent.setClass(context, targetClass);
            intent.setAction(intent.getStringExtra(TARGET_ACTION));
            if (Activity.class.isAssignableFrom(targetClass)) {
                int activityFlag = intent.getIntExtra(TARGET_ACTIVITY_FLAG, -1);
                Logger.log(TAG, "activity flags:" + activityFlag);
                if (activityFlag != -1) {
                    intent.setFlags(activityFlag);
                }

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (Service.class.isAssignableFrom(targetClass)) {
                context.startService(intent);
            } else if (BroadcastReceiver.class.isAssignableFrom(targetClass)) {
                context.sendBroadcast(intent);
            } else
                Logger.log(TAG, "Intent is wrong");
        }
    }
}
