/*
 * Reports a notification failure by reading, through reflection, the class name of each object in
 * Notification's private allPendingIntents set. It then wraps that list and the original exception
 * in a NotificationCastException and passes it to a_2.a, all from a task on ThreadUtils.Worker. If
 * the field cannot be found, the list is sent empty.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.app.Notification;
import android.util.AndroidRuntimeException;
import android.util.ArraySet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class NotificationUtils {

    /**
     * Set once when the class loads; stays null when Notification has no such field, and
     * collection then adds nothing.
     */
    private static Field allPendingIntentsField;

    static {
        try {
            allPendingIntentsField = Notification.class.getDeclaredField("allPendingIntents");
            // The field is private, so it must be made accessible before get can read it.
            allPendingIntentsField.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
    }

    public static void reportNotificationError(int id, final Notification notification, final AndroidRuntimeException e) {
        ThreadUtils.Worker.execute(new Runnable() {

            @Override
            public void run() {
                // An empty list is formatted as "[]".
                ArrayList<String> intentClasses = new ArrayList<>();
                collectPendingIntentClasses(notification, intentClasses);
                com.baidu.a.a_2.a(new NotificationCastException(Arrays.toString(intentClasses.toArray()), e));
            }
        });
    }

    private static void collectPendingIntentClasses(Notification notification, ArrayList<String> intentClasses) {
        try {
            if(allPendingIntentsField != null) {
                ArraySet set = (ArraySet) allPendingIntentsField.get(notification);
                if (set != null) {
                    // Reads the set by index with ArraySet.valueAt, recording each element's
                    // runtime class name.
                    int count = set.size();
                    for (int i = 0; i < count; i++) {
                        Object obj = set.valueAt(i);
                        intentClasses.add(obj.getClass().getName());
                    }
                }
            }
        } catch (IllegalAccessException e) {
        }
    }

}
