/*
 * Posts and cancels status-bar notifications through the system NotificationManager, addressing
 * each one by a string tag plus an int id. showNotification posts a prepared BuiltNotification,
 * then runs its listener and a daily-active report. The cancel methods remove posted notifications
 * and keep NotificationIdRegistry, which maps each tag to its ids, in step with what was
 * cancelled.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.notification;

import android.app.NotificationManager;
import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class NotificationHelper2 {

    /**
     * Returns true only when notify, the optional listener and the report all finish without
     * throwing. A null BuiltNotification, or a null notification inside it, yields false with
     * nothing posted. An exception from the listener or the report also gives false, even though
     * notify already succeeded.
     */
    public static boolean showNotification(Context context, BuiltNotification builtNotification) {
        boolean success = false;
        if (builtNotification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Logger.info("DuNotificationManager", "tag:" + builtNotification.tag + ",id:" + builtNotification.id);
            if (builtNotification.notification != null) {
                try {
                    notificationManager.notify(builtNotification.tag, builtNotification.id, builtNotification.notification);
                    if (builtNotification.listener != null) {
                        builtNotification.listener.onAction();
                    }
                    ReportHelper.getInstance();
                    ReportHelper.reportDailyActive();
                    success = true;
                } catch (Exception e) {
                    // posting failed, report as not shown
                }
            }
        }
        return success;
    }

    public static void cancelByType(Context context, String tag) {
        List<Integer> ids = NotificationIdRegistry.getIds(tag);
        // A tag with no registered ids returns early, without logging or touching the registry.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Logger.info("DuNotificationManager", "clear notification by type:" + tag);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id: ids) {
            notificationManager.cancel(tag, id);
        }
        NotificationIdRegistry.removeTag(tag);
    }

    public static void cancelById(Context context, String tag, int id) {
        Logger.info("DuNotificationManager", "clear notification by id:tag=" + tag + ",id=" + id);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancel is issued whether or not the registry holds this id.
        notificationManager.cancel(tag, id);
        NotificationIdRegistry.removeId(tag, Integer.valueOf(id));
    }

}
