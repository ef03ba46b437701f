package com.tordefen.screenrecorder.screen.recorder.main.athena.personal;

import static com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend.BDUSS;
import static com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaSettings;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.AthenaLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import standin.youtube.YouTubeApiServer;

/** The quiz's personal page (the next quiz, the balance, extra lives, invite codes), its settings and how to play. */
@RunWith(RobolectricTestRunner.class)
public class AthenaPersonalActivityTest {
    @Rule
    public final QuizBackend backend = new QuizBackend(300);

    private AthenaPersonalActivity open() {
        return Robolectric.buildActivity(AthenaPersonalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AthenaPersonalActivity.class)).setup().get();
    }

    private void nextQuiz(boolean started, String language) {
        backend.server.setNextActivity("Evening quiz", "video-1", 1_700_000_000_000L, started,
                Collections.singletonList(language), "http://127.0.0.1/quiz.png", 1280, 720);
    }

    private static String text(AthenaPersonalActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInPageShowsTheNextQuizBalanceAndExtraLives() throws Exception {
        backend.server.setReviveCards(BDUSS, 2);
        nextQuiz(false, RuntimeEnvironment.getApplication().getString(R.string.durec_current_language));
        AthenaPersonalActivity page = open();

        waitFor(() -> page.findViewById(R.id.athena_user_enter_room).getVisibility() == View.INVISIBLE
                && text(page, R.id.athena_user_revive_count).equals(page.getString(R.string.athena_revive_cards, 2)));
        assertEquals("$10", text(page, R.id.athena_user_forecast_bonus));
        assertEquals(AthenaUtils.formatTime(1_700_000_000_000L), text(page, R.id.athena_user_forecast_time));
        assertEquals(View.VISIBLE, page.findViewById(R.id.athena_user_forecast).getVisibility());
        assertEquals("$0", text(page, R.id.athena_user_balance_value));
        assertEquals(View.VISIBLE, page.findViewById(R.id.athena_user_refcode).getVisibility());
    }

    @Test
    public void aStartedQuizOpensTheLiveRoomAndAnotherLanguagesQuizIsNotShown() throws Exception {
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        nextQuiz(true, RuntimeEnvironment.getApplication().getString(R.string.durec_current_language));
        AthenaPersonalActivity page = open();
        waitFor(() -> page.findViewById(R.id.athena_user_no_activity).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.athena_user_enter_room).getVisibility());
        Intent live = shadowOf(page).getNextStartedActivity();
        assertEquals(AthenaLiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("video-1", live.getStringExtra("videoId"));
        // The room's window is sized so that the full-height player, scaled to the stream's 16:9,
        // covers the screen: on a portrait screen that is the screen itself.
        AthenaLiveActivity room = Robolectric.buildActivity(AthenaLiveActivity.class, live).setup().get();
        DisplayMetrics screen = room.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams window = room.getWindow().getDecorView().getLayoutParams();
        waitFor(() -> window.width == screen.widthPixels && window.height == screen.heightPixels);

        nextQuiz(true, "xx");
        AthenaPersonalActivity other = open();
        waitFor(() -> other.findViewById(R.id.athena_user_enter_room).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, other.findViewById(R.id.athena_user_no_activity).getVisibility());
    }

    @Test
    public void aNewUserSignsInFromTheLoginDialogAndSignsOutInSettings() throws Exception {
        YouTubeApiServer youtube = new YouTubeApiServer(0, "rtmp://127.0.0.1:1935/live", "key");
        youtube.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + youtube.getListeningPort() + "/");
        try {
            YoutubeSettings.getInstance().clearAccount();
            LiveToolsPreferences.setSessionUserName("");
            backend.server.setWithdrawRules(550, 1);
            AthenaPersonalActivity page = open();
            ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
            waitFor(() -> page.findViewById(R.id.athena_user_name).getVisibility() == View.VISIBLE
                    && AthenaSettings.getMinWithdrawAmount() == 550);
            assertEquals("Local Test Channel", text(page, R.id.athena_user_name));
            assertEquals(View.GONE, page.findViewById(R.id.athena_login).getVisibility());
            assertTrue(AthenaLoginManager.getInstance().isLoggedIn(page));

            page.findViewById(R.id.athena_user_more).performClick();
            AthenaPersonalSettingActivity settings = Robolectric.buildActivity(AthenaPersonalSettingActivity.class,
                    shadowOf(page).getNextStartedActivity()).setup().get();
            settings.findViewById(R.id.athena_setting_signout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, page.findViewById(R.id.athena_user_name).getVisibility());
            assertEquals(View.VISIBLE, page.findViewById(R.id.athena_login).getVisibility());
        } finally {
            youtube.stop();
        }
    }

    @Test
    public void signedOutPageAsksToLogIn() {
        LiveToolsPreferences.setSessionUserName("");
        AthenaPersonalActivity page = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(page.getString(R.string.durec_log_in_with_youtube).equalsIgnoreCase(
                ((TextView) dialog.findViewById(R.id.pos_btn)).getText().toString()));
        assertEquals(page.getString(R.string.athena_revive_cards, 0), text(page, R.id.athena_user_revive_count));
        assertEquals(View.VISIBLE, page.findViewById(R.id.athena_login).getVisibility());
    }

    @Test
    public void inviteCodeOfAnotherUserGivesALifeAndOwnCodeIsRefused() throws Exception {
        backend.server.setReviveCards("other-user", 0);   // the first account: code 100000
        backend.server.setReviveCards(BDUSS, 3);          // this user: code 100001
        AthenaPersonalActivity page = open();
        waitFor(() -> text(page, R.id.athena_user_revive_count).equals(page.getString(R.string.athena_revive_cards, 3)));

        enterInviteCode(page, "100001");
        assertEquals(page.getString(R.string.durec_invitation_self_failed), toast());

        enterInviteCode(page, "100000");
        waitFor(() -> text(page, R.id.athena_user_revive_count).equals(page.getString(R.string.athena_revive_cards, 4)));
        assertEquals(page.getString(R.string.durec_invite_success_to_get_revive_card), toast());
    }

    @Test
    public void howToPlayStatesTheWithdrawMinimumThePageLoaded() throws Exception {
        backend.server.setWithdrawRules(550, 1);
        AthenaPersonalActivity page = open();
        waitFor(() -> AthenaSettings.getMinWithdrawAmount() == 550);
        page.findViewById(R.id.athena_user_question).performClick();
        AthenaHowToPlayActivity howTo = Robolectric.buildActivity(AthenaHowToPlayActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        RecyclerView list = howTo.findViewById(R.id.athena_howtoplay_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        List<String> details = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView detail = list.getChildAt(i).findViewById(R.id.athena_howtoplay_item_desc);
            if (detail != null) {
                details.add(detail.getText().toString());
            }
        }
        assertTrue(details.toString(), details.contains(howTo.getString(R.string.durec_withdrawals_paypal_detail, "5.5")));
    }

    @Test
    public void settingsTurnTheNoticeOffOnlyAfterConfirmingAndSignOut() {
        AthenaPersonalActivity page = open();
        page.findViewById(R.id.athena_user_more).performClick();
        AthenaPersonalSettingActivity settings = Robolectric.buildActivity(AthenaPersonalSettingActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        DuSwitchButton notice = settings.findViewById(R.id.athena_setting_notify_switcher);
        assertTrue(notice.getCheckStatus());

        settings.findViewById(R.id.athena_setting_notify).performClick();
        assertTrue(AthenaSettings.isSanEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        assertFalse(notice.getCheckStatus());
        assertFalse(AthenaSettings.isSanEnabled());

        settings.findViewById(R.id.athena_setting_signout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(AthenaLoginManager.getInstance().isLoggedIn(settings));
    }

    private static void enterInviteCode(AthenaPersonalActivity page, String code) {
        page.findViewById(R.id.athena_user_refcode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_code)).setText(code);
        dialog.findViewById(R.id.pos_btn).performClick();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg)).getText().toString();
    }
}
