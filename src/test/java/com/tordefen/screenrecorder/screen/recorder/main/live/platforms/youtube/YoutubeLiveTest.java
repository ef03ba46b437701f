package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveBubble;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2.LivePanelManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeLiveResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.BroadcastState;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream.ViewerPollController;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.ChannelVideosActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.function.BooleanSupplier;

import standin.rtmp.RtmpIngestServer;
import standin.youtube.YouTubeApiServer;

/**
 * YouTube live against the local YouTube API and RTMP ingest stand-ins: the signed-in account
 * creates its live broadcast from the create-live screen, the stream asks for the screen capture
 * (the system prompt is answered here) and is published to the broadcast's ingestion address.
 * The user's stop ends the live: its result shows the peak of the viewers polled during it. While
 * it runs, the app's portal (its stand-in) lists it on its channel.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeLiveTest {
    @Rule
    public final PortalBackend portal = new PortalBackend();
    private YouTubeApiServer server;
    private RtmpIngestServer ingest;
    private int ingestPort;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ingest = new RtmpIngestServer();
        ingestPort = ingest.start(0);
        server = new YouTubeApiServer(0, "rtmp://127.0.0.1:" + ingestPort + "/live2", "yt-key");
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
    public void tearDown() throws Exception {
        LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
        LiveStreamManager.getInstance(app).release();
        LiveManager.resume(); // ends the viewer polling, as the end of a live does
        ingest.stop();
        System.clearProperty("youtube.api.root");
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
        server.stop();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void signIn(Application app) throws InterruptedException {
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

    private DuRecordPermissionPromptActivity waitForCapturePrompt() throws InterruptedException {
        Intent[] prompt = {null};
        waitFor(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null
                && prompt[0].getComponent().getClassName().equals(DuRecordPermissionPromptActivity.class.getName()));
        assertNotNull(prompt[0]);
        return Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt[0]).setup().get();
    }

    /** The system's screen capture prompt that the app's prompt screen opens after its guide. */
    private static Intent screenCapturePrompt(Activity promptActivity) {
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing()) {
            guide.findViewById(R.id.pos_btn).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(promptActivity).getNextStartedActivityForResult().intent;
    }

    private YoutubeCreateLiveActivity clickStart() {
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
        activity.findViewById(R.id.live_start_button).performClick();
        return activity;
    }

    @Test
    public void startCreatesTheBroadcastAndGoesLiveOnTheIngestOnceTheCaptureIsGranted() throws Exception {
        signIn(app);
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("Evening run");
        TextView start = activity.findViewById(R.id.live_start_button);
        start.performClick();
        assertTrue(LiveStreamManager.getInstance(app).isPrepared());

        // the capture is refused first: the screen offers a retry
        DuRecordPermissionPromptActivity prompt = waitForCapturePrompt();
        assertEquals("Evening run", server.getBroadcast().getJSONObject("snippet").getString("title"));
        BroadcastState state = (BroadcastState) LiveStreamManager.getInstance(app).getLiveInfo();
        assertEquals(YouTubeApiServer.BROADCAST_ID, state.getBroadcastId());
        assertEquals("rtmp://127.0.0.1:" + ingestPort + "/live2/yt-key", state.getPublishUrl());
        assertEquals(YouTubeApiServer.CHAT_ID, state.getLiveChatId());
        shadowOf(prompt).receiveResult(screenCapturePrompt(prompt), Activity.RESULT_CANCELED, null);
        TextView status = activity.findViewById(R.id.live_stream_status);
        waitFor(() -> activity.getString(R.string.durec_no_permission_tip).equals(status.getText().toString()));
        assertEquals(activity.getString(R.string.durec_no_permission_tip), status.getText().toString());
        assertEquals(activity.getString(R.string.durec_common_retry), start.getText().toString());
        assertFalse(LiveStreamManager.getInstance(app).isPrepared());
        assertNull(ingest.getStream("yt-key"));

        // retried and granted: the live begins and is published to the ingestion address
        start.performClick();
        prompt = waitForCapturePrompt();
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(prompt).receiveResult(screenCapturePrompt(prompt), Activity.RESULT_OK, new Intent().putExtras(grant));
        waitFor(() -> ingest.getStream("yt-key") != null);
        assertEquals("live2", ingest.getStream("yt-key").app);
        assertTrue(LiveStreamManager.getInstance(app).isLive());
        assertTrue(activity.isFinishing());
        // the microphone's sound is streamed with the screen
        RtmpIngestServer.StreamStats stream = ingest.getStream("yt-key");
        waitFor(() -> stream.audioMessages.get() > 0);
        assertTrue(stream.audioMessages.get() > 0);
        assertFalse(ShadowToast.showedCustomToast(app.getString(R.string.durec_microphone_permission_error),
                R.id.durec_toast_msg));

        // during the live the viewers are polled
        BroadcastState live = (BroadcastState) LiveStreamManager.getInstance(app).getLiveInfo();
        for (int viewers : new int[] {7, 3}) {
            server.setConcurrentViewers(viewers);
            for (int i = 0; i < 100 && live.getViewerCount() != viewers; i++) {
                ViewerPollController.getInstance().poke();
                Thread.sleep(100);
            }
            assertEquals(viewers, live.getViewerCount());
        }
        // the live's start report puts it on its channel's page
        waitFor(() -> portal.server().getLives().size() == 1);
        RecyclerView lives = ChannelVideosActivityTest.open(YouTubeApiServer.CHANNEL_ID)
                .findViewById(R.id.channel_feed_recycle_view);
        waitFor(() -> lives.getAdapter().getItemCount() == 1);
        assertEquals(1, lives.getAdapter().getItemCount());
        // the user stops the live from the live bubble: its result shows the peak, and its stop
        // report takes it off the portal
        LiveBubble.stopLive(app);
        waitFor(() -> portal.server().getLives().isEmpty());
        assertTrue(portal.server().getLives().isEmpty());
        Intent[] result = {null};
        waitFor(() -> (result[0] = shadowOf(app).getNextStartedActivity()) != null
                && result[0].getComponent().getClassName().equals(YoutubeLiveResultActivity.class.getName()));
        assertNotNull(result[0]);
        Robolectric.buildActivity(YoutubeLiveResultActivity.class, result[0]).setup();
        TextView watched = ShadowDialog.getLatestDialog().findViewById(R.id.watch_count);
        assertEquals("7", watched.getText().toString());
    }

    @Test
    public void anApiErrorEndsTheStartWithTheMessageOfTheApi() throws Exception {
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/gone/");
        signIn(app);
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
    public void theLiveStatusChoiceDialogShowsItsTitle() {
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
        activity.findViewById(R.id.live_stream_target_container).performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(app.getString(R.string.durec_live_status), title.getText().toString());
    }

    @Test
    public void theLivePanelShowsTheViewersPolledDuringTheLiveAndThePeakIsKept() throws Exception {
        BroadcastState live = new BroadcastState();
        TextView shown = showLivePanelWithSevenViewers(live);
        ViewerPollController controller = ViewerPollController.getInstance();
        try {
            waitFor(() -> "7".equals(shown.getText().toString()));
            assertEquals("7", shown.getText().toString());
            server.setConcurrentViewers(3);
            controller.poke();
            waitFor(() -> "3".equals(shown.getText().toString()));
            assertEquals("3", shown.getText().toString());
            assertEquals(3, live.getViewerCount());
            assertEquals(7, live.getLiveWatcher());
        } finally {
            LivePanelManager.getInstance().hide(app);
        }
    }

    @Test
    public void aFailedViewerPollKeepsTheLastCountOnThePanel() throws Exception {
        TextView shown = showLivePanelWithSevenViewers(new BroadcastState());
        ViewerPollController controller = ViewerPollController.getInstance();
        try {
            waitFor(() -> "7".equals(shown.getText().toString()));
            // the API fails for one poll: the panel keeps the viewers it showed
            System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/gone/");
            YouTubeApi.refreshService();
            controller.poke();
            long until = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > until);
            assertEquals("7", shown.getText().toString());
        } finally {
            LivePanelManager.getInstance().hide(app);
        }
    }

    @Test
    public void aHiddenLivePanelGetsNoMoreViewersWhileTheLiveKeepsPolling() throws Exception {
        BroadcastState live = new BroadcastState();
        TextView shown = showLivePanelWithSevenViewers(live);
        waitFor(() -> "7".equals(shown.getText().toString()));
        LivePanelManager.getInstance().hide(app);
        server.setConcurrentViewers(3);
        for (int i = 0; i < 100 && live.getViewerCount() != 3; i++) {
            ViewerPollController.getInstance().poke();
            Thread.sleep(100);
        }
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(3, live.getViewerCount());
        assertEquals("7", shown.getText().toString());
    }

    /** Signs in, sets the live with 7 viewers and shows its panel; returns the panel's audience text. */
    private TextView showLivePanelWithSevenViewers(BroadcastState live) throws InterruptedException {
        signIn(app);
        live.setVideoId(YouTubeApiServer.BROADCAST_ID);
        LiveStreamManager.getInstance(app).setLiveInfo(live);
        server.setConcurrentViewers(7);
        // the live began: its floating window starts the viewer polling, then the panel shows
        ViewerPollController.getInstance().start(null);
        LivePanelManager.getInstance().show(app);
        TextView audience = null;
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (root.findViewById(R.id.live_audience_text) != null) {
                audience = root.findViewById(R.id.live_audience_text);
            }
        }
        return audience;
    }
}
