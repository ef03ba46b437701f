package com.tordefen.screenrecorder.editor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.bq;

import com.tordefen.screenrecorder.editor.main.HomeActivity;
import com.tordefen.screenrecorder.editor.report.PastaReporter;
import com.tordefen.screenrecorder.editor.report.analytics.Analytics;

/**
 * 活动保活
 */
public class DaemonService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = createNotification(getApplicationContext());
        if (notification != null) {
            startForeground(2000, notification);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // API 18 以上，发送Service Intent
            startService(new Intent(getApplicationContext(), GrayService.class));
        }

        PastaReporter.getInstance(getApplicationContext()).reportAlive();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 如果Service被杀死，马上重启
        // 比如 Service 被 kill
        startService(new Intent(getApplicationContext(), DaemonService.class));
    }

    public static class GrayService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Notification notification = createNotification(getApplicationContext());
            if (notification != null) {
                startForeground(2000, notification);
            }
            // 在 API Level 18 及以上的 Android 系统中，启动前台服务而不显示通知
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public static void startDaemon(Context context) {
        Intent intent = new Intent(context, DaemonService.class);
        context.startService(intent);
    }


    static Notification createNotification(Context context) {
        Notification r = null;
        try {
            bq builder = new bq(context);
            builder.a(com.tordefen.screenrecorder.editor.R.drawable.durec_gray_service_noti_icon);
            builder.a(context.getString(R.string.app_name));

            Intent resultIntent = new Intent(context, HomeActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
            builder.a(pendingIntent);
            r = builder.a();
        } catch (NoSuchMethodError e) {
            Analytics.getInstance().reportError("进程保活时，创建透明通知异常", e);
        }
        return r;
    }


}
