package com.tordefen.screenrecorder.screen.recorder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Home asks for a rating on every second launch until the user likes the app. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<HomeActivity> launchHome() {
        ShadowDialog.reset();
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("key_tab", "localVideos")).setup();
    }

    /** The rate dialog on screen, or null. */
    private static Dialog rateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.bt_like) != null) {
                return dialog;
            }
        }
        return null;
    }

    private boolean rated() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_user_rated", false);
    }

    @Test
    public void everySecondLaunchAsksUntilTheUserLikesTheApp() {
        launchHome();
        assertNull(rateDialog());
        launchHome();
        Dialog dialog = rateDialog();
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());

        shadowOf(app).clearNextStartedActivities();
        dialog.findViewById(R.id.bt_like).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(rated());
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());

        launchHome();
        launchHome();
        assertNull(rateDialog());
    }

    @Test
    public void dislikeOnlyHidesItSoItComesBackTwoLaunchesLater() {
        launchHome();
        launchHome();
        rateDialog().findViewById(R.id.bt_dislike).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rateDialog());
        assertFalse(rated());

        launchHome();
        assertNull(rateDialog());
        launchHome();
        assertNotNull(rateDialog());
    }

    @Test
    public void aShareResultAsksWhenHomeIsResumedAndOtherReasonsDoNot() {
        ActivityController<HomeActivity> home = launchHome();
        Intent trigger = new Intent(HomeActivity.HOME_ACTION_TRIGGER_RATE).putExtra("reason", "other");
        LocalBroadcastManager.getInstance(app).sendBroadcast(trigger);
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().resume();
        assertNull(rateDialog());

        LocalBroadcastManager.getInstance(app).sendBroadcast(trigger.putExtra("reason", "resultShare"));
        shadowOf(Looper.getMainLooper()).idle();
        home.pause().resume();
        assertNotNull(rateDialog());
    }
}
