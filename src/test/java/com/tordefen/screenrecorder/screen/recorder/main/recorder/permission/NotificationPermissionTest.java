package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The notification permission prompt: with notifications off, the app asks to turn them on in
 * the system settings and shows its floating window once they are; without a settings page it
 * shows its own guide instead.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        NotificationPermissionChecker.resetRequested();
    }

    @Test
    public void notificationsOffAskToTurnThemOnThenTheWindowShows() throws Exception {
        // The system's settings page for an app's notifications.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppNotificationSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings).exported = true;
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings,
                new IntentFilter("android.settings.APP_NOTIFICATION_SETTINGS"));

        RequestNotificationPermissionActivity prompt = openPromptAndConfirm(
                app.getString(R.string.durec_allow_notification_permission_prompt, app.getString(R.string.app_name)));
        Intent opened = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", opened.getAction());
        assertEquals(app.getPackageName(), opened.getStringExtra("android.provider.extra.APP_PACKAGE"));

        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        shadowOf(prompt).receiveResult(opened, Activity.RESULT_CANCELED, null);
        idle(500);

        assertTrue(prompt.isFinishing());
        assertTrue(FloatingWindowManager.getInstance(app).isCenterShowing());
    }

    @Test
    public void withoutASettingsPageTheGuideShowsInstead() {
        RequestNotificationPermissionActivity prompt = openPromptAndConfirm(
                app.getString(R.string.durec_allow_notification_permission_prompt, app.getString(R.string.app_name)));

        assertTrue(prompt.isFinishing());
        assertEquals(RequestPermissionFailureActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppSettings.isAddSettingNotifyPageGuide());
    }

    private RequestNotificationPermissionActivity openPromptAndConfirm(String message) {
        // The splash or welcome screen asks.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(NotificationPermissionChecker.requestNotificationPermission(host));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(RequestNotificationPermissionActivity.class.getName(), intent.getComponent().getClassName());
        RequestNotificationPermissionActivity prompt =
                Robolectric.buildActivity(RequestNotificationPermissionActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.emoji_message)).getText().toString());
        dialog.findViewById(R.id.pos_btn).performClick();
        return prompt;
    }
}
