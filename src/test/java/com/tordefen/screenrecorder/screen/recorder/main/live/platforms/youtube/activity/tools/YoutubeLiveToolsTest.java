package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The YouTube live tools screen: each tool row opens its screen (rewards, chat robot, layout of
 * the live components); rewards open the reward guide while no donation account is linked, and
 * the guide goes on to linking the PayPal account; the chat robot edits its custom reply.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.setting_item_title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Clicks the view, and starts the screen it opens as Android would. */
    private static Activity open(Activity from, View view, Class<? extends Activity> expected) {
        view.performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void toolRowsOpenTheirScreens() {
        YoutubeLiveToolActivity tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class,
                new Intent(app, YoutubeLiveToolActivity.class)).setup().get();
        RecyclerView list = tools.findViewById(R.id.recycleview);

        Activity guide = open(tools, row(list, app.getString(R.string.donation_info_setting)),
                YoutubeLiveRewardGuideActivity.class);
        open(guide, guide.findViewById(R.id.live_start_setting_button), PaypalAccountEditActivity.class);
        Activity robot = open(tools, row(list, app.getString(R.string.durec_message_robot)), MessageRobotActivity.class);
        open(robot, robot.findViewById(R.id.custom_reply_content_container), CustomReplyEditActivity.class);
        open(tools, row(list, app.getString(R.string.durec_donation_leader_board)), DonationListActivity.class);
        list.findViewById(R.id.screen_position_horizontal).performClick();
        Intent layout = shadowOf(tools).getNextStartedActivity();
        assertEquals(LiveComponentLocationActivity.class.getName(), layout.getComponent().getClassName());
        Robolectric.buildActivity(LiveComponentLocationActivity.class, layout).setup();
    }
}
