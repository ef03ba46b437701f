package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import static com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeLiveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

import standin.quiz.QuizServer;
import standin.rtmp.RtmpIngestServer;
import standin.youtube.YouTubeApiServer;

/**
 * A YouTube live's subscription goal, shown over other apps: it starts from the channel's count
 * on the account server's stand-in, and its poll brings the subscribe reports made during the
 * live. Against the YouTube API and RTMP ingest stand-ins too; a class of its own, so that its
 * process has not granted the screen capture before (YoutubeLiveTest's live does).
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveGoalTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSubscriptionGoalCountsTheChannelsSubscribeReports() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
        YouTubeApiServer youtube = new YouTubeApiServer(0, "rtmp://127.0.0.1:" + ingest.start(0) + "/live2", "yt-key");
        youtube.start();
        QuizServer backend = new QuizServer(0, "quiz-1", Collections.emptyList(), 0, 0, 0);
        backend.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + youtube.getListeningPort() + "/");
        System.setProperty("backend.api.root", "http://127.0.0.1:" + backend.getListeningPort() + "/");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
        LiveToolsPreferences.setSubGoalEnabled(true);
        LiveToolsPreferences.setSubscriptionOverScreen(true);
        LiveToolsPreferences.setSubGoalAmount(5);
        DonateApi viewers = ApiClient.getService(DonateApi.class);
        try {
            YoutubeLiveTest.signIn(app);
            viewers.subscribe("Ann", YouTubeApiServer.CHANNEL_ID).execute(); // before the live
            YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                    new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
            View loading = create.findViewById(R.id.loading_ui); // the streamer's sign-in to the account server
            waitFor(() -> loading.getVisibility() != View.VISIBLE);
            create.findViewById(R.id.live_start_button).performClick();
            RecorderTestSupport.answerPrompt(RecorderTestSupport.openPrompt(app), true);
            waitFor(() -> RecorderTestSupport.showsWindowView(app, R.id.sub_goal_progress));
            TextView goal = RecorderTestSupport.findWindowView(app, R.id.sub_goal_progress).findViewById(R.id.goal_value);
            waitFor(() -> "1/6".equals(goal.getText().toString()));
            assertEquals("1/6", goal.getText().toString());

            // the goal's poll, every 8 s, brings the reports made during the live
            viewers.subscribe("Bob", YouTubeApiServer.CHANNEL_ID).execute();
            viewers.subscribe("Cid", YouTubeApiServer.CHANNEL_ID).execute();
            waitFor(() -> "3/6".equals(goal.getText().toString()));
            assertEquals("3/6", goal.getText().toString());
        } finally {
            LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
            LiveStreamManager.getInstance(app).release();
            System.clearProperty("youtube.api.root");
            System.clearProperty("backend.api.root");
            ingest.stop();
            youtube.stop();
            backend.stop();
        }
    }
}
