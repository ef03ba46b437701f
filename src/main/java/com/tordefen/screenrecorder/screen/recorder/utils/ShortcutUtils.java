package com.tordefen.screenrecorder.screen.recorder.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

/**
 * Pins launcher shortcuts that open an activity of this app; the launcher's confirmation is
 * sent to the given receiver.
 */
public class ShortcutUtils {

    public static boolean addShortcut(Context context, String name, int iconRes, String activityClass,
                                      String receiverClass) {
        return createShortcut(context, name, iconRes, activityClass, receiverClass, null);
    }

    public static boolean createShortcut(Context context, String name, int iconRes, String activityClass,
                                         String receiverClass, Bundle extras) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            Logger.info("ShortcutUtils", "pinned shortcuts are not supported");
            return false;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setComponent(new ComponentName(context, activityClass));
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            launch.putExtras(extras);
        }
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, activityClass)
                .setShortLabel(name)
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setIntent(launch)
                .build();
        Intent callback = new Intent();
        callback.setComponent(new ComponentName(context, receiverClass));
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, callback,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return ShortcutManagerCompat.requestPinShortcut(context, info, sender.getIntentSender());
    }
}
