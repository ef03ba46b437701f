package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import static com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.chat.AthenaChatView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay.QuestionView;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import standin.chat.LiveChatServer;
import standin.quiz.QuizServer;
import standin.youtube.YouTubeApiServer;

/**
 * The live quiz room: over the quiz socket each question shows, the user's tap is sent, the answer
 * follows; a wrong answer with an extra life uses it up; the won amount goes to the balance; a
 * guest only watches; subscribing from the room's offer (YouTube API stand-in) gives an extra life;
 * the chat of a room the user left takes no more messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AthenaLiveActivityTest {
    @Rule
    public final QuizBackend backend = new QuizBackend(2500,
            new QuizServer.Question("2 + 2?", Arrays.asList("3", "4", "5"), 1),
            new QuizServer.Question("3 - 1?", Arrays.asList("1", "2"), 1));

    private final List<String> shown = new ArrayList<>();
    private final List<Long> balanceIncrements = new ArrayList<>();
    private final List<Integer> reviveCounts = new ArrayList<>();
    private final List<Long> questionMillis = new ArrayList<>();

    /** Opens the room, with the YouTube app installed, noting the broadcasts of the balance and lives. */
    private ActivityController<AthenaLiveActivity> open() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                balanceIncrements.add(intent.getLongExtra("extra_amount_increment", 0));
            }
        }, new IntentFilter("action_balance_summary_change"));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reviveCounts.add(intent.getIntExtra("extra_revive_count", -1));
            }
        }, new IntentFilter("action_revive_count_change"));

        Intent intent = new Intent(app, AthenaLiveActivity.class).putExtra("videoId", "video-1")
                .putExtra("videoWidth", 1280).putExtra("videoHeight", 720);
        return Robolectric.buildActivity(AthenaLiveActivity.class, intent).setup();
    }

    /**
     * Joins the quiz and taps picks[n] as question n shows (Robolectric runs its timer out at the
     * next frame); with no picks it notes whether the options can be tapped. Notes how long (by the
     * device's clock) each question shows.
     */
    private void join(int... picks) throws Exception {
        open();
        if (ShadowDialog.getLatestDialog() != null) {
            ShadowDialog.getLatestDialog().cancel(); // declines to log in: watches as a guest
        }
        waitFor(() -> audience() == 1);
        ((ViewGroup) room().findViewById(R.id.live_room_activity_content_container)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    int question;
                    long questionShownAt;

                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        shown.add(child.getClass().getSimpleName());
                        questionShownAt = SystemClock.uptimeMillis();
                        if (child instanceof QuestionView && picks.length > 0) {
                            ViewGroup options = child.findViewById(R.id.quiz_ll_option);
                            options.getChildAt(picks[question++]).performClick();
                        } else if (child instanceof QuestionView) {
                            ViewGroup options = child.findViewById(R.id.quiz_ll_option);
                            shown.add("clickable " + options.getChildAt(0).isClickable());
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        if (child instanceof QuestionView) {
                            questionMillis.add(SystemClock.uptimeMillis() - questionShownAt);
                        }
                    }
                });
        backend.server.runQuiz();
    }

    @Test
    public void rightAnswersWinThePrizeAndAddItToTheBalance() throws Exception {
        join(1, 1);
        waitFor(() -> shown.contains("TipWinView"));
        assertEquals(Arrays.asList("QuestionView", "AnswerView", "QuestionView", "AnswerView", "TipWinView"), shown);
        assertEquals(Arrays.asList(1000L), balanceIncrements);
    }

    @Test
    public void aWrongAnswerUsesTheExtraLifeAndTheGameGoesOn() throws Exception {
        backend.server.setReviveCards(QuizBackend.BDUSS, 1);
        join(0, 1);
        waitFor(() -> shown.contains("AnswerView"));
        // The answer shows for 10 s, then the revive panel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList("QuestionView", "AnswerView", "ProgressContinueView"), shown);
        assertEquals("0", ((TextView) room().findViewById(R.id.live_room_revive_count)).getText().toString());
        assertEquals(Arrays.asList(0), reviveCounts);

        waitFor(() -> shown.contains("TipWinView"));
        assertEquals(Arrays.asList(1000L), balanceIncrements);
    }

    @Test
    public void aViewerWhoDeclinesToLogInSeesTheQuestionsButCannotAnswer() throws Exception {
        LiveToolsPreferences.setSessionUserName("");
        join();
        waitFor(() -> shown.contains("FailureFrameView"));
        assertEquals(Arrays.asList("QuestionView", "clickable false", "AnswerView",
                "QuestionView", "clickable false", "AnswerView", "FailureFrameView"), shown);
        assertEquals(0, balanceIncrements.size());
    }

    @Test
    public void eachQuestionsTimerRunsForTheTimeTheQuestionGives() throws Exception {
        join();
        waitFor(() -> questionMillis.size() == 2);
        // the quiz gives 1.5 s a question: its timer counts the whole second down, then hides it
        assertEquals(1000, questionMillis.get(0), 100);
        assertEquals(1000, questionMillis.get(1), 100);
    }

    @Test
    public void subscribingFromTheRoomsOfferInsertsTheSubscriptionAndGivesAnExtraLife() throws Exception {
        YouTubeApiServer youtube = new YouTubeApiServer(0, "rtmp://127.0.0.1:1935/live", "key");
        youtube.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + youtube.getListeningPort() + "/");
        YouTubeApi.refreshService(); // the client keeps the root it was built with
        try {
            // the user's channel is the one that the YouTube stand-in signs in
            YoutubeSettings.getInstance().setLiveChannelId(YouTubeApiServer.CHANNEL_ID);
            LiveToolsPreferences.setChannelId(YouTubeApiServer.CHANNEL_ID);
            backend.server.setReviveCards(QuizBackend.BDUSS, 1);
            open();
            Application app = RuntimeEnvironment.getApplication();
            String offer = app.getString(R.string.durec_subscribe_recorder_to_get_extra_lives, app.getString(R.string.app_name));
            waitFor(() -> ShadowDialog.getLatestDialog() != null && offer.equals(((TextView) ShadowDialog
                    .getLatestDialog().findViewById(R.id.athena_dialog_message)).getText().toString()));
            ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();

            waitFor(() -> "2".equals(((TextView) room().findViewById(R.id.live_room_revive_count)).getText().toString()));
            assertEquals(1, youtube.getSubscriptions().size());
            assertEquals(app.getString(R.string.durec_success_subscribed_and_get_extra_lives), ((TextView) ShadowToast
                    .getLatestToast().getView().findViewById(R.id.durec_toast_msg)).getText().toString());
            assertEquals(Arrays.asList(2), reviveCounts);
        } finally {
            youtube.stop();
        }
    }

    @Test
    public void aRoomTheUserLeftTakesNoMoreChatMessages() throws Exception {
        LiveChatServer chat = new LiveChatServer(0);
        chat.start(5000, false);
        System.setProperty("live.chat.url", "ws://127.0.0.1:" + chat.getListeningPort() + "/chat");
        try {
            ActivityController<AthenaLiveActivity> first = open();
            RecyclerView left = room().findViewById(R.id.live_room_chat_recycle_view);
            waitFor(() -> chat.members("athena") == 1);
            first.pause().stop().destroy();
            waitFor(() -> chat.members("athena") == 0);
            open(); // the user comes back and comments
            waitFor(() -> ((AthenaChatView) room().findViewById(R.id.live_room_chat_view)).isJoined());
            ((EditText) room().findViewById(R.id.live_room_chat_input_box)).setText("hi");
            room().findViewById(R.id.live_room_chat_send_btn).performClick();
            RecyclerView shown = room().findViewById(R.id.live_room_chat_recycle_view);
            waitFor(() -> shown.getAdapter().getItemCount() == 1);
            assertEquals(0, left.getAdapter().getItemCount());
        } finally {
            System.clearProperty("live.chat.url");
            chat.stop();
        }
    }

    private static LiveRoomView room() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof LiveRoomView) {
                return (LiveRoomView) view;
            }
        }
        throw new AssertionError("no live room shown");
    }

    /** Players on the quiz socket, as the back end counts them. */
    private int audience() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                    + backend.server.getListeningPort() + "/api/activity/audience").openConnection();
            connection.setRequestProperty("bduss", QuizBackend.BDUSS);
            try (InputStream in = connection.getInputStream()) {
                String body = new String(in.readAllBytes(), "UTF-8");
                return body.contains("\"count\":1") ? 1 : 0;
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
