package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import static com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.LiveDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.quiz.QuizServer;

/**
 * The verified-streamer request, sent from the form that the YouTube create screen opens, against
 * the account server's stand-in: the game is searched by name, the request is stored for the
 * channel, and the channel's status is then "in review" (2).
 */
@RunWith(RobolectricTestRunner.class)
public class RequestVipTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The answers come on the main thread, as on a device. */
    private Activity next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the create screen and waits for the channel's status from the account server. */
    private YoutubeCreateLiveActivity openCreateScreen() throws InterruptedException {
        YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
        View loading = create.findViewById(R.id.loading_ui);
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
        return create;
    }

    private static void enter(Activity form, int row, String text) {
        form.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_editor)).setText(text);
        dialog.findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void aRequestSentFromTheCreateScreenIsStoredAndInReview() throws Exception {
        QuizServer backend = new QuizServer(0, "quiz-1", Collections.emptyList(), 0, 0, 0);
        Map<String, String> games = new LinkedHashMap<>();
        games.put("g-7", "Mobile Legends");
        games.put("g-8", "Minecraft");
        backend.setGames(games);
        backend.start();
        System.setProperty("backend.api.root", "http://127.0.0.1:" + backend.getListeningPort() + "/");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
        // a returning streamer, signed in with its session stored
        YoutubeSettings.getInstance().setAccountId("tester@localhost");
        YoutubeSettings.getInstance().setAppAccessToken("tester@localhost");
        YoutubeSettings.getInstance().setLiveChannelId("UC-tester");
        LiveToolsPreferences.setOpenId("tester@localhost");
        LiveToolsPreferences.setChannelId("UC-tester");
        LiveToolsPreferences.setSessionUserName("bduss-1");
        try {
            YoutubeCreateLiveActivity create = openCreateScreen();
            assertEquals(1, LiveToolsPreferences.getVipStatus());
            create.findViewById(R.id.live_vip_host).performClick();
            next().findViewById(R.id.request_vip_guide_apply).performClick();
            Activity form = next();

            form.findViewById(R.id.item_edit_often_play).performClick();
            Dialog search = ShadowDialog.getLatestDialog();
            ((EditText) search.findViewById(R.id.add_group_edit_text)).setText("legends");
            search.findViewById(R.id.add_group_search).performClick();
            RecyclerView found = search.findViewById(R.id.add_group_recycler_view);
            waitFor(() -> found.getChildCount() > 0);
            assertEquals(1, found.getAdapter().getItemCount());
            found.getChildAt(0).findViewById(R.id.search_category_container).performClick();
            enter(form, R.id.item_edit_mail, "streamer@example.com");
            enter(form, R.id.item_edit_fb_account, "streamer.fb");
            ((EditText) form.findViewById(R.id.edit_notes)).setText("Every night");
            form.findViewById(R.id.submit).performClick();

            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.emoji_message) != null);
            assertEquals(app.getString(R.string.submit_success_dialog_detail), ((TextView) ShadowDialog
                    .getLatestDialog().findViewById(R.id.emoji_message)).getText().toString());
            JsonObject request = backend.getVipRequest("UC-tester");
            assertEquals("g-7", request.get("gameId").getAsString());
            assertEquals("streamer@example.com", request.get("email").getAsString());
            assertEquals("streamer.fb", request.get("fbAccount").getAsString());
            assertEquals("Every night", request.get("reason").getAsString());

            // on another device (no status kept), the create screen learns it from the server
            LiveToolsPreferences.setVipStatus(1);
            openCreateScreen();
            assertEquals(2, LiveToolsPreferences.getVipStatus());
        } finally {
            System.clearProperty("backend.api.root");
            PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
            backend.stop();
        }
    }
}
