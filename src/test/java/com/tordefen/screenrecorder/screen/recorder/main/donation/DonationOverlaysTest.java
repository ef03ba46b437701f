package com.tordefen.screenrecorder.screen.recorder.main.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationGoalManager;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationRankManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;

/**
 * The donation overlays a live shows over other apps: the rank of donors, the goal progress and
 * the popup for each donation. They are fed as the live's floating window manager feeds them.
 */
@RunWith(RobolectricTestRunner.class)
public class DonationOverlaysTest {
    private WindowManager windows;

    @Before
    public void signIn() {
        ShadowSettings.setCanDrawOverlays(true);
        UserInfo user = new UserInfo();
        user.email = "live_tools_token";
        LiveToolsPreferences.saveLiveAccount(user);
        LiveToolsPreferences.setShowRankToAnchor(true);
        LiveToolsPreferences.setDonationOverScreen(true);
        windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    }

    @After
    public void closeOverlays() {
        DonationRankManager.dismiss();
        DonationGoalManager.getInstance().dismiss();
        LiveToolsPreferences.clearAccessToken();
    }

    private static DonationInfo donation(String name, float amount, int type) {
        DonationInfo info = new DonationInfo();
        info.setName(name);
        info.setAmount(amount);
        info.setType(type);
        return info;
    }

    private <T extends View> T shown(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            View view = window.findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }

    @Test
    public void rankKeepsTheFirstLargestDonationOnTopAndSkipsSubscriptions() {
        DonationRankManager.show();
        DonationRankManager.update(donation("Ann", 5f, 0));
        DonationRankManager.update(donation("Bob", 12345f, 0));
        DonationRankManager.update(donation("Cid", 12345f, 0));
        DonationRankManager.update(donation("Dan", 99999f, 1));

        TextView name = shown(R.id.name_text);
        assertNotNull(name);
        assertEquals("Bob", name.getText().toString());
        assertEquals("$12.3K", ((TextView) shown(R.id.money_text)).getText().toString());
    }

    @Test
    public void goalShowsProgressOnlyForTheEnabledOverlay() {
        LiveToolsPreferences.setSubscriptionOverScreen(false);
        DonationGoalManager.getInstance().show();
        DonationGoalManager.getInstance().update(0, "100", "30", 30);
        DonationGoalManager.getInstance().update(1, "50", "10", 20);

        View goal = shown(R.id.donation_goal_progress);
        assertNotNull(goal);
        assertEquals(View.VISIBLE, goal.getVisibility());
        assertEquals("30/100", ((TextView) goal.findViewById(R.id.goal_value)).getText().toString());
        assertEquals(View.INVISIBLE, ((View) shown(R.id.sub_goal_progress)).getVisibility());
    }

    @Test
    public void eachDonationPopsUpWithItsNameAndAmount() throws Exception {
        // shown for 10 s, long enough to be seen however slow the first inflation is
        LiveToolsPreferences.setDisplayDuration(10);
        DonationInfoManager.enqueue(donation("Eve", 7.5f, 0));
        TextView name = null;
        for (int i = 0; i < 300 && name == null; i++) {
            Thread.sleep(20);
            name = shown(R.id.user_name);
        }
        assertNotNull(name);
        assertEquals("Eve", name.getText().toString());
        assertEquals("donated 7.5", ((TextView) shown(R.id.action_info)).getText().toString());
    }
}
