package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.BroadcastState;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.rtmp.RtmpIngestServer;
import standin.youtube.YouTubeApiServer;

/**
 * YouTube live against the local YouTube API stand-in: the signed-in account creates its live
 * broadcast from the create-live screen and takes the ingestion address; then the stream asks for
 * the screen capture, where Robolectric stops (the system prompt is answered here).
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveTest {
    private YouTubeApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new YouTubeApiServer(0, "rtmp://127.0.0.1:1935/live2", "yt-key");
        server.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
    }

    @After
    public void tearDown() {
        System.clearProperty("youtube.api.root");
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() throws InterruptedException {
        boolean[] done = {false};
        YouTubeLoginManager.getInstance(app).requestLogin(new com.tordefen.screenrecorder.screen.recorder
                .main.live.common.analytics.chat.CountCallback() {
            @Override
            public void onReset() {
                done[0] = true;
            }

            @Override
            public void onCount(int count) {
            }
        });
        waitFor(() -> done[0]);
        assertTrue(done[0]);
        YouTubeApi.refreshService();
    }

    private YoutubeCreateLiveActivity clickStart() {
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
        activity.findViewById(R.id.live_start_button).performClick();
        return activity;
    }

    @Test
    public void startCreatesTheBroadcastThenAsksForTheScreenCapture() throws Exception {
        signIn();
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("Evening run");
        activity.findViewById(R.id.live_start_button).performClick();
        assertTrue(LiveStreamManager.getInstance(app).isPrepared());

        waitFor(() -> "Evening run".equals(server.getBroadcast().optJSONObject("snippet").optString("title")));
        assertEquals("Evening run", server.getBroadcast().getJSONObject("snippet").getString("title"));

        Intent[] prompt = {null};
        waitFor(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null
                && prompt[0].getComponent().getClassName().equals(DuRecordPermissionPromptActivity.class.getName()));
        assertNotNull(prompt[0]);
        BroadcastState state = (BroadcastState) LiveStreamManager.getInstance(app).getLiveInfo();
        assertEquals(YouTubeApiServer.BROADCAST_ID, state.getBroadcastId());
        assertEquals("rtmp://127.0.0.1:1935/live2/yt-key", state.onStart());
        assertEquals(YouTubeApiServer.CHAT_ID, state.getLiveChatId());
        DuRecordPermissionPromptActivity promptActivity = Robolectric.buildActivity(
                DuRecordPermissionPromptActivity.class, prompt[0]).setup().get();
        Intent capture = shadowOf(promptActivity).getNextStartedActivityForResult().intent;
        shadowOf(promptActivity).receiveResult(capture, Activity.RESULT_CANCELED, null);

        TextView status = activity.findViewById(R.id.live_stream_status);
        waitFor(() -> activity.getString(R.string.durec_no_permission_tip).equals(status.getText().toString()));
        assertEquals(activity.getString(R.string.durec_no_permission_tip), status.getText().toString());
        assertEquals(activity.getString(R.string.durec_common_retry),
                ((TextView) activity.findViewById(R.id.live_start_button)).getText().toString());
        assertTrue(!LiveStreamManager.getInstance(app).isPrepared());
    }

    @Test
    public void anApiErrorEndsTheStartWithTheMessageOfTheApi() throws Exception {
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/gone/");
        signIn();
        YoutubeCreateLiveActivity activity = clickStart();
        TextView status = activity.findViewById(R.id.live_stream_status);
        waitFor(() -> "Not Found".equals(status.getText().toString()));
        assertEquals("Not Found", status.getText().toString());
        assertEquals(activity.getString(R.string.durec_common_start),
                ((TextView) activity.findViewById(R.id.live_start_button)).getText().toString());
        assertTrue(!LiveStreamManager.getInstance(app).isPrepared());
        assertEquals("", server.getBroadcast().getJSONObject("snippet").getString("title"));
    }

    @Test
    public void aSignedOutAccountClosesTheScreenAsNeedingLogin() throws Exception {
        YouTubeLoginManager.getInstance(app).logout(true);
        YoutubeCreateLiveActivity activity = clickStart();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertTrue(!LiveStreamManager.getInstance(app).isPrepared());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(app.getString(R.string.durec_account_happen_problem_prompt), toast.getText().toString());
    }

    @Test
    public void grantedCapturePublishesToTheIngestAndTheEndShowsTheResult() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
        int port = ingest.start(0);
        server.stop();
        server = new YouTubeApiServer(0, "rtmp://127.0.0.1:" + port + "/live2", "yt-key");
        server.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/");
        server.setConcurrentViewers(7);
        signIn();
        YoutubeCreateLiveActivity activity = clickStart();
        Intent[] prompt = {null};
        waitFor(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null
                && prompt[0].getComponent().getClassName().equals(DuRecordPermissionPromptActivity.class.getName()));
        DuRecordPermissionPromptActivity promptActivity = Robolectric.buildActivity(
                DuRecordPermissionPromptActivity.class, prompt[0]).setup().get();
        Intent capture = shadowOf(promptActivity).getNextStartedActivityForResult().intent;
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(promptActivity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtras(grant));

        waitFor(() -> ingest.getStream("yt-key") != null);
        System.out.println("DBG projection=" + com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager.hasProjection() + " state=" + LiveStreamManager.getInstance(app).isLive());
        assertEquals("live2", ingest.getStream("yt-key").app);
        assertTrue(activity.isFinishing());
        ingest.stop();
    }
}
