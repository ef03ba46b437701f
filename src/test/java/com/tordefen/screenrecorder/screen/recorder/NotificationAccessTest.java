package com.tordefen.screenrecorder.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.RequestNotiAccessPermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notification access: a button pressed in the notification after the recording process died
 * brings the window back and, while the app can't read notifications, asks for that access; the
 * system binding the listener once it is granted leads home.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAccessTest {
    private static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent pressStopInDeadProcessNotification() {
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(app, DuReceiver.class).setPackage(app.getPackageName())
                .setAction("com.tordefen.screenrecorder.screen.recorder.notification.STOP_RECORD"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void addListenerSettingsPage() throws Exception {
        ComponentName page = new ComponentName("com.android.settings", "com.android.settings.NotificationAccess");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(page).exported = true;
        IntentFilter filter = new IntentFilter(LISTENER_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(page, filter);
    }

    @Test
    public void withoutAccessTheAppAsksForItAndOpensHomeWhenTheListenerIsBound() throws Exception {
        addListenerSettingsPage();
        Intent ask = pressStopInDeadProcessNotification();
        assertTrue(RecordNotification.getInstance(app).isShowing());
        assertEquals(RequestNotiAccessPermissionActivity.class.getName(), ask.getComponent().getClassName());

        RequestNotiAccessPermissionActivity prompt =
                Robolectric.buildActivity(RequestNotiAccessPermissionActivity.class, ask).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        assertEquals(LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(prompt.isFinishing());

        // the user turns access on in settings and the system binds the listener
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.other.app/.Listener:" + new ComponentName(app, DuNotificationListenerService.class).flattenToString());
        assertTrue(DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(app));
        Robolectric.buildService(DuNotificationListenerService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // with access on, the same press only brings the window back
        ((DuRecorderApplication) app).closeFloatWindow();
        Intent next = pressStopInDeadProcessNotification();
        assertTrue(next == null || !RequestNotiAccessPermissionActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    @Test
    public void accessOfAnotherAppOrNoSettingsPageOpensNothing() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "com.other.app/.Listener");
        assertFalse(DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(app));
        assertFalse(DuNotificationListenerService.NotificationAccessHelper.canOpenListenerSettings(app));
        shadowOf(app).clearNextStartedActivities();
        DuNotificationListenerService.NotificationAccessHelper.openListenerSettings(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
