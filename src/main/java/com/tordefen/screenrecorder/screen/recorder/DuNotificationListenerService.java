/*
 * Notification listener service whose notification callbacks do nothing. Its use is to signal
 * readiness and to check and open the notification-access setting. setListener stores one callback
 * in a static field, and onCreate calls its onReady when one is set. NotificationAccessHelper
 * reads the secure setting that lists enabled listeners, and offers the settings screen only when
 * it can be resolved and access is still missing.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.List;

public class DuNotificationListenerService extends NotificationListenerService {

    public DuNotificationListenerService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (listener != null) {
            listener.onReady();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }


    /**
     * Single static slot: setting a new callback replaces the old one, and passing null turns off
     * the onReady call.
     */
    private static ListenerCallback listener;

    public static void setListener(ListenerCallback listener) {
        DuNotificationListenerService.listener = listener;
    }

    public static class NotificationAccessHelper {
        /**
         * The setting is a colon-separated list of flattened component names, e.g.
         * "com.x/.A:pkg/.Svc" splits into two entries. Entries that do not parse are skipped. Only
         * the package is compared, so any enabled listener component of this package counts. A
         * null or empty setting gives false.
         */
        public static boolean isListenerEnabled(Context context) {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Opens settings only when the screen resolves and access is not yet granted; when access
         * is already on, it does nothing. The three catch branches report in the same way. When no
         * activity resolves, a report with a null throwable is sent instead.
         */
        public static void openListenerSettings(Context context) {
            if (canOpenListenerSettings(context)) {
                if (!isListenerEnabled(context)) {
                    try {
                        DeviceUtils.openNotificationListenerSettings(context);
                    } catch (ActivityNotFoundException e) {
                        ReportHelper.getInstance().reportCrash("读取通知授权页面无法打开", e);
                    } catch (SecurityException e) {
                        ReportHelper.getInstance().reportCrash("读取通知授权页面无法打开", e);
                    } catch (Exception e) {
                        ReportHelper.getInstance().reportCrash("读取通知授权页面无法打开", e);
                    }
                }
            } else {
                ReportHelper.getInstance().reportCrash("读取通知授权页面无法打开", (Throwable) null);
            }
        }

        public static boolean canOpenListenerSettings(Context context) {
            PackageManager ctxPm = context.getApplicationContext().getPackageManager();
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            // MATCH_DEFAULT_ONLY limits matches to activities that accept the default category,
            // which is what a plain startActivity needs.
            List<ResolveInfo> resolveInfoList = ctxPm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfoList.size() > 0;
        }
    }

    public interface ListenerCallback {
        void onReady();
    }
}
