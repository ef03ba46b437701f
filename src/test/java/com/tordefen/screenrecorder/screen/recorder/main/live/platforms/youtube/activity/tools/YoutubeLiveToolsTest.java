package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.ChatRobotHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.quiz.QuizServer;
import standin.rtmp.RtmpIngestServer;
import standin.youtube.YouTubeApiServer;

/**
 * The YouTube live tools screen: each tool row opens its screen (rewards, chat robot, layout of
 * the live components); rewards open the reward guide while no donation account is linked, and
 * the guide goes on to linking the PayPal account; the chat robot edits its custom reply, and
 * loads its settings; the account server (quiz stand-in) saves the account, the reply and the
 * robot's settings, unlinks the account, and gives the donation settings their reward range.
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
        // the switch takes its own width, so its row's label shows beside it
        assertTrue(((ViewGroup) robot.findViewById(R.id.message_robot_switch_container)).getChildAt(0).getWidth() > 0);
        open(robot, robot.findViewById(R.id.custom_reply_content_container), CustomReplyEditActivity.class);
        open(tools, row(list, app.getString(R.string.durec_donation_leader_board)), DonationListActivity.class);
        list.findViewById(R.id.screen_position_horizontal).performClick();
        Intent layout = shadowOf(tools).getNextStartedActivity();
        assertEquals(LiveComponentLocationActivity.class.getName(), layout.getComponent().getClassName());
        Robolectric.buildActivity(LiveComponentLocationActivity.class, layout).setup();
    }

    /** With the leaderboard on, each location entry places its preview (sides unset) on the screen. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // 720 x 1280
    public void theLeaderboardPreviewOfEitherLocationEntryIsOnTheScreen() {
        UserInfo account = new UserInfo();
        account.email = "streamer@example.com"; // a linked account: the leaderboard is on
        LiveToolsPreferences.saveLiveAccount(account);
        try {
            YoutubeLiveToolActivity tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class,
                    new Intent(app, YoutubeLiveToolActivity.class)).setup().get();
            RecyclerView list = tools.findViewById(R.id.recycleview);
            row(list, app.getString(R.string.durec_message_robot)); // lays the rows out
            for (int entry : new int[] {R.id.screen_position_horizontal, R.id.screen_position_vertical}) {
                list.findViewById(entry).performClick();
                View rank = Robolectric.buildActivity(LiveComponentLocationActivity.class,
                        shadowOf(tools).getNextStartedActivity()).setup().get().findViewById(R.id.component_container)
                        .findViewWithTag(2);
                assertEquals(View.VISIBLE, rank.getVisibility());
                String box = rank.getLeft() + "," + rank.getTop() + "-" + rank.getRight() + "," + rank.getBottom();
                assertTrue(box, rank.getLeft() >= 0 && rank.getTop() >= 0 && rank.getRight() <= 720
                        && rank.getBottom() <= 1280 && rank.getWidth() > 0);
            }
        } finally {
            LiveToolsPreferences.clearAccessToken();
        }
    }

    /** Signed out of YouTube, the layout's tool switches show off and a tap asks to sign in, whatever the live tools kept. */
    @Test
    public void signedOutTheLayoutsToolSwitchesStayOffAndATapPromptsInsteadOfToggling() {
        UserInfo account = new UserInfo();
        account.email = "streamer@example.com";
        account.donateUrl = "http://127.0.0.1/donate/1";
        LiveToolsPreferences.saveLiveAccount(account); // the live tools' session of before the sign-out
        LiveToolsPreferences.setSessionUserName("bduss-1");
        YouTubeLoginManager.getInstance(app).logout(true);
        boolean news = LiveToolsPreferences.isReminderEnabled();
        try {
            YoutubeLiveToolActivity tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class,
                    new Intent(app, YoutubeLiveToolActivity.class)).setup().get();
            RecyclerView list = tools.findViewById(R.id.recycleview);
            row(list, app.getString(R.string.durec_message_robot)); // lays the rows out
            list.findViewById(R.id.screen_position_horizontal).performClick();
            Activity layout = Robolectric.buildActivity(LiveComponentLocationActivity.class,
                    shadowOf(tools).getNextStartedActivity()).setup().get();
            layout.findViewById(R.id.btn_tools).performClick();
            RecyclerView switches = ShadowDialog.getLatestDialog().findViewById(R.id.live_switch_recyclerview);
            switches.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            switches.layout(0, 0, 720, 2000);
            View newsRow = switches.getChildAt(0);
            assertFalse(((DuSwitchButton) newsRow.findViewById(R.id.switchbtn)).getCheckStatus());
            newsRow.performClick();
            assertEquals(news, LiveToolsPreferences.isReminderEnabled());
            assertEquals(YoutubeLiveRewardGuideActivity.class.getName(),
                    shadowOf(layout).getNextStartedActivity().getComponent().getClassName());
        } finally {
            LiveToolsPreferences.setReminderEnabled(news);
            LiveToolsPreferences.setSessionUserName("");
            LiveToolsPreferences.saveLiveAccount(new UserInfo());
        }
    }

    /** The account server's stand-in, and a returning streamer signed in with its session stored. */
    private static QuizServer startBackend() throws Exception {
        QuizServer backend = new QuizServer(0, "quiz-1", Collections.emptyList(), 0, 0, 0);
        backend.start();
        System.setProperty("backend.api.root", "http://127.0.0.1:" + backend.getListeningPort() + "/");
        YoutubeSettings.getInstance().setAccountId("tester@localhost");
        YoutubeSettings.getInstance().setLiveChannelId("UC-tester");
        LiveToolsPreferences.setOpenId("tester@localhost");
        LiveToolsPreferences.setChannelId("UC-tester");
        LiveToolsPreferences.setSessionUserName("bduss-1");
        return backend;
    }

    /** The answers come on the main thread, as on a device. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the message robot from the tools and waits for its settings from the account server. */
    private static ActivityController<MessageRobotActivity> openRobot(Activity tools) throws Exception {
        row(tools.findViewById(R.id.recycleview), tools.getString(R.string.durec_message_robot)).performClick();
        ActivityController<MessageRobotActivity> robot = Robolectric.buildActivity(MessageRobotActivity.class,
                shadowOf(tools).getNextStartedActivity()).setup();
        View loading = robot.get().findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
        return robot;
    }

    @Test
    public void theMessageRobotSavesACustomReplyAndItsSettingsAndLoadsThemBack() throws Exception {
        QuizServer backend = startBackend();
        try {
            Activity tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class,
                    new Intent(app, YoutubeLiveToolActivity.class)).setup().get();
            ActivityController<MessageRobotActivity> robot = openRobot(tools);
            robot.get().findViewById(R.id.custom_reply_content_container).performClick();
            Intent toEditor = shadowOf(robot.get()).getNextStartedActivityForResult().intent;
            robot.pause().stop();
            Activity edit = Robolectric.buildActivity(CustomReplyEditActivity.class, toEditor).setup().get();
            ((EditText) edit.findViewById(R.id.textInputView)).setText("Thanks for watching!");
            edit.findViewById(R.id.durec_save).performClick();
            waitFor(edit::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode()); // saved on the account server
            shadowOf(robot.get()).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
            robot.restart().resume();

            // the welcome message off; leaving the screen saves the settings
            robot.get().findViewById(R.id.welcome_msg_switch_container).performClick();
            robot.pause().stop();
            waitFor(() -> !LiveToolsPreferences.isRobotSendWelcomeMsg());
            assertFalse(LiveToolsPreferences.isRobotSendWelcomeMsg());

            // with this device's settings back to the defaults, the screen shows the account's
            ChatRobotHelper.resetRobotSettings();
            MessageRobotActivity again = openRobot(tools).get();
            assertFalse(((DuSwitchButton) again.findViewById(R.id.welcome_msg_switch)).getCheckStatus());
            assertEquals("Thanks for watching!",
                    ((TextView) again.findViewById(R.id.custom_reply_content_subtitle)).getText().toString());
        } finally {
            System.clearProperty("backend.api.root");
            backend.stop();
        }
    }

    @Test
    public void theDonationSettingsRewardBarSpansTheAccountServersRange() throws Exception {
        QuizServer backend = startBackend();
        backend.setDonateScope(20, 300);
        try {
            Activity settings = Robolectric.buildActivity(DonationSettingActivity.class,
                    new Intent(app, DonationSettingActivity.class)).setup().get();
            View loading = settings.findViewById(R.id.loading_view);
            waitFor(() -> loading.getVisibility() != View.VISIBLE);
            assertEquals("$0.2", ((TextView) settings.findViewById(R.id.min_value)).getText().toString());
            assertEquals("$3.0", ((TextView) settings.findViewById(R.id.max_value)).getText().toString());
            assertEquals(28, ((SeekBar) settings.findViewById(R.id.seekbar)).getMax()); // steps of $0.1
            assertNull(ShadowToast.getLatestToast());
        } finally {
            System.clearProperty("backend.api.root");
            backend.stop();
        }
    }

    @Test
    public void aRewardLinkTurnedOffForTheLiveDescriptionIsLeftOutOfTheLivesDescription() throws Exception {
        QuizServer backend = startBackend();
        RtmpIngestServer ingest = new RtmpIngestServer();
        YouTubeApiServer youtube = new YouTubeApiServer(0, "rtmp://127.0.0.1:" + ingest.start(0) + "/live2", "yt-key");
        youtube.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + youtube.getListeningPort() + "/");
        YoutubeSettings.getInstance().setAppAccessToken("tester@localhost");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
        UserInfo account = new UserInfo(); // a linked donation account
        account.userId = "user-1";
        account.status = 1;
        account.donateUrl = "http://127.0.0.1:" + backend.getListeningPort() + "/donate/UC-tester";
        LiveToolsPreferences.saveLiveAccount(account);
        try {
            // the donation settings show the link; the streamer keeps it out of the live description
            Activity settings = Robolectric.buildActivity(DonationSettingActivity.class,
                    new Intent(app, DonationSettingActivity.class)).setup().get();
            String link = ((TextView) settings.findViewById(R.id.tv_live_reward_url)).getText().toString();
            assertEquals(account.donateUrl, link);
            settings.findViewById(R.id.attach_to_live_desc).performClick();

            Robolectric.buildActivity(YoutubeCreateLiveActivity.class, new Intent(app, YoutubeCreateLiveActivity.class))
                    .setup().get().findViewById(R.id.live_start_button).performClick();
            RecorderTestSupport.answerPrompt(RecorderTestSupport.openPrompt(app), false); // the broadcast is made first
            String description = youtube.getBroadcast().getJSONObject("snippet").getString("description");
            assertFalse(description, description.contains(link));
        } finally {
            LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
            LiveStreamManager.getInstance(app).release();
            PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
            System.clearProperty("backend.api.root");
            System.clearProperty("youtube.api.root");
            youtube.stop();
            ingest.stop();
            backend.stop();
        }
    }

    @Test
    public void aPaypalAccountSavedFromTheRewardGuideBecomesTheLivesAccountUntilUnbound() throws Exception {
        QuizServer backend = startBackend();
        // a streamer not yet signed in to the account server: saving signs in first
        YouTubeApiServer youtube = new YouTubeApiServer(0, "rtmp://127.0.0.1:1935/live", "key");
        youtube.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + youtube.getListeningPort() + "/");
        YoutubeSettings.getInstance().setAppAccessToken("tester@localhost");
        LiveToolsPreferences.setSessionUserName("");
        try {
            YoutubeLiveToolActivity tools = Robolectric.buildActivity(YoutubeLiveToolActivity.class,
                    new Intent(app, YoutubeLiveToolActivity.class)).setup().get();
            Activity guide = open(tools, row(tools.findViewById(R.id.recycleview),
                    app.getString(R.string.donation_info_setting)), YoutubeLiveRewardGuideActivity.class);
            Activity edit = open(guide, guide.findViewById(R.id.live_start_setting_button), PaypalAccountEditActivity.class);
            ((EditText) edit.findViewById(R.id.et_paypal_account)).setText("streamer@example.com");
            edit.findViewById(R.id.btn_account_commit).performClick();

            // saved, then the donation settings
            waitFor(edit::isFinishing);
            assertTrue(edit.isFinishing());
            assertEquals(DonationSettingActivity.class.getName(),
                    shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
            assertEquals("streamer@example.com", LiveToolsPreferences.getAccessToken());
            assertEquals("streamer@example.com", backend.getDonationAccount(LiveToolsPreferences.getSessionUserName())
                    .get("email").getAsString());
            TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
            assertEquals(app.getString(R.string.paypal_account_save_success), toast.getText().toString());

            // the donation settings show the donation link that the sign-in gave, and copy it
            Activity settings = Robolectric.buildActivity(DonationSettingActivity.class,
                    new Intent(app, DonationSettingActivity.class)).setup().get();
            String link = ((TextView) settings.findViewById(R.id.tv_live_reward_url)).getText().toString();
            assertTrue(link, link.startsWith("http://127.0.0.1:" + backend.getListeningPort() + "/donate/"));
            settings.findViewById(R.id.btn_copy).performClick();
            assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString());

            // unbound from the settings' account row: both screens close, the account server has no PayPal
            Activity account = open(settings, settings.findViewById(R.id.rl_paypal_account), PaypalAccountEditActivity.class);
            account.findViewById(R.id.unbind).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
            waitFor(account::isFinishing);
            assertTrue(settings.isFinishing());
            assertEquals("", LiveToolsPreferences.getAccessToken());
            assertFalse(backend.getDonationAccount(LiveToolsPreferences.getSessionUserName()).has("email"));
        } finally {
            System.clearProperty("backend.api.root");
            System.clearProperty("youtube.api.root");
            youtube.stop();
            backend.stop();
        }
    }
}
