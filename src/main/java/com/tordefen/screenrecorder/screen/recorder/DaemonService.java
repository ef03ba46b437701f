/*
 * Runs a foreground service on request: startDaemon sends a "start_foreground" intent and
 * stopDaemon sends "stop_foreground", and onStartCommand picks the notification by platform level.
 * On API 24 and up, the id and notification come from RecordNotification, and a failure to enter
 * the foreground is reported rather than thrown. Below 24, a small notification from
 * createNotification is posted under id 2000. On API 18 to 23 the nested GrayService is then
 * started; it enters the foreground with the same id 2000, then at once leaves it and stops
 * itself. The stop action only has an effect on API 24 and up.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.AndroidRuntimeException;
import android.util.Pair;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationIconCheck;
import com.tordefen.screenrecorder.screen.recorder.utils.NotificationUtils;

public class DaemonService extends Service {

    public DaemonService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. START_REDELIVER_INTENT asks the system to restart the
        // service with the last delivered intent after its process is killed, so the last start or
        // stop request is replayed.
        if (intent != null) {
            String action = intent.getAction();
            if ("start_foreground".equals(action)) {
                if (Build.VERSION.SDK_INT >= 24) {
                    Pair<Integer, Notification> notificationPair = RecordNotification.getInstance(getApplicationContext()).getNotificationPair();
                    // When RecordNotification has no pair to offer, the service keeps running as a
                    // plain started service without entering the foreground.
                    if (notificationPair != null) {
                        startForegroundSafely(notificationPair.first, notificationPair.second);
                    }
                } else {
                    Notification n = createNotification(getApplicationContext());
                    if (n != null) {
                        // Id 2000 is the same id GrayService uses, so its stopForeground(true)
                        // acts on a notification with this id.
                        startForeground(2000, n);
                        // 4.3 及以上、7.0 以下的版本，启动 GrayService
                        if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 24) {
                            startService(new Intent(getApplicationContext(), GrayService.class));
                        }
                    }
                }
            } else if ("stop_foreground".equals(action)) {
                // On older levels a stop request is ignored and the service stays in the
                // foreground.
                if (Build.VERSION.SDK_INT >= 24) {
                    stopForeground(true);
                }
            }
        }
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Catches the AndroidRuntimeException that startForeground can throw for a notification it
     * rejects, and passes id, notification and exception to NotificationUtils so the service does
     * not crash.
     */
    private void startForegroundSafely(int id, Notification n) {
        try {
            startForeground(id, n);
        } catch (AndroidRuntimeException e) {
            NotificationUtils.reportNotificationError(id, n, e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void startDaemon(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.setAction("start_foreground");
        context.startService(intent);
    }


    /**
     * Stopping also goes through startService, so a service that is not running is created just to
     * handle the stop action.
     */
    public static void stopDaemon(Context context) {
        Intent intent = new Intent("stop_foreground");
        intent.setClass(context, DaemonService.class);
        context.startService(intent);
    }

    /**
     * Uses the gray-service icon if it is valid, otherwise the app icon, and returns null when
     * neither is valid; callers then skip startForeground. Tapping opens HomeActivity with
     * NEW_TASK, which is required when starting from a non-activity context. FLAG_ONE_SHOT lets
     * the pending intent fire only once. A NoSuchMethodError from the support builder is reported,
     * and the method then returns null.
     */
    private static Notification createNotification(Context context) {
        Notification n = null;
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if (NotificationIconCheck.isValidIconRes(R.drawable.durec_gray_service_noti_icon)) {
                builder.setSmallIcon(R.drawable.durec_gray_service_noti_icon);
            } else if (NotificationIconCheck.isValidIconRes(R.drawable.durec_app_icon)) {
                builder.setSmallIcon(R.drawable.durec_app_icon);
            } else {
                return n;
            }
            builder.setContentTitle(context.getString(R.string.app_name));
            Intent intent = new Intent(context, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);
            n = builder.build();
        } catch (NoSuchMethodError e) {
            ReportHelper.reportCrash("进程保活时，创建透明通知异常", e);
        }
        return n;
    }

    public static class GrayService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // 以相同 id 进入前台后立即退出前台并停止自身
            Notification n = createNotification(getApplicationContext());
            // stopForeground and stopSelf below run even when no notification could be built.
            if (n != null) {
                startForeground(2000, n);
            }
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
