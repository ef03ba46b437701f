package com.tordefen.screenrecorder.screen.recorder.main.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.activity.GoalSettingActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The live goals screen: turning each goal on and setting its target. */
@RunWith(RobolectricTestRunner.class)
public class GoalSettingActivityTest {

    @After
    public void signOut() {
        LiveToolsPreferences.clearAccessToken();
    }

    private GoalSettingActivity open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GoalSettingActivity.start(host);
        return Robolectric.buildActivity(GoalSettingActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    private static boolean submit(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_editor)).setText(text);
        dialog.findViewById(R.id.send_btn).performClick();
        return !dialog.isShowing();
    }

    @Test
    public void subscriberGoalIsTurnedOnAndGivenATarget() {
        LiveToolsPreferences.setSubGoalEnabled(false);
        GoalSettingActivity activity = open();
        activity.findViewById(R.id.subscribe_enable_switch_area).performClick();
        assertTrue(LiveToolsPreferences.isSubGoalEnabled());
        View target = activity.findViewById(R.id.subscribe_goal_target_area);
        assertEquals(View.VISIBLE, target.getVisibility());

        target.performClick();
        assertTrue(submit("007"));
        assertEquals(7, LiveToolsPreferences.getSubGoalAmount());
        assertEquals("7", ((TextView) activity.findViewById(R.id.subscribe_goal_target_area_summary)).getText().toString());

        target.performClick();
        assertFalse(submit("10000000"));
        assertFalse(submit("0"));
        assertEquals(7, LiveToolsPreferences.getSubGoalAmount());
    }

    @Test
    public void donationGoalWaitsForAPayPalAccountAndRoundsItsTargetToCents() {
        LiveToolsPreferences.setDonationGoalEnabled(false);
        LiveToolsPreferences.clearAccessToken();
        GoalSettingActivity activity = open();
        activity.findViewById(R.id.donation_enable_switch_area).performClick();
        // no account: the tip leads to setting one up, and the goal stays off
        assertFalse(LiveToolsPreferences.isDonationGoalEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();

        UserInfo user = new UserInfo();
        user.email = "paypal_account";
        LiveToolsPreferences.saveLiveAccount(user);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveToolsPreferences.isDonationGoalEnabled());
        View target = activity.findViewById(R.id.donation_goal_target_area);
        assertEquals(View.VISIBLE, target.getVisibility());

        target.performClick();
        assertTrue(submit("12.346"));
        assertEquals(12.35f, LiveToolsPreferences.getDonationGoalAmount(), 0.0001f);
        assertEquals("$12.35", ((TextView) activity.findViewById(R.id.donation_goal_target_area_summary)).getText().toString());
    }
}
