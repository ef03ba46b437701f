package com.tordefen.screenrecorder.screen.recorder.main;

import static com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeLiveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share.LiveStarter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveBubble;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.LiveGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;


import standin.rtmp.RtmpIngestServer;
import standin.youtube.YouTubeApiServer;

/**
 * Home's live button: on the videos tab it leads to the live chooser again once a live has ended
 * (the live guide and the heads-up prompt come only once), against the YouTube API and RTMP
 * ingest stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLiveButtonTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();
    private final Application app = RuntimeEnvironment.getApplication();
    private RtmpIngestServer ingest;
    private YouTubeApiServer server;

    @After
    public void tearDown() throws Exception {
        LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
        LiveStreamManager.getInstance(app).release();
        LiveManager.resume();
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
        System.clearProperty("youtube.api.root");
        ingest.stop();
        server.stop();
    }

    /** The next screen of this class that the app starts, passing over the others. */
    public static Intent started(Class<? extends Activity> type) throws InterruptedException {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        assertNotNull(type.getName(), next[0]);
        return next[0];
    }

    /** YouTube in the chooser, then a live with this title from the create screen. */
    private void goLive(String title) throws InterruptedException {
        Robolectric.buildActivity(DialogActivity.class, started(DialogActivity.class)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.durec_live_platform_youtube).performClick();
        YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                started(YoutubeCreateLiveActivity.class)).setup().get();
        ((EditText) create.findViewById(R.id.live_stream_name)).setText(title);
        create.findViewById(R.id.live_start_button).performClick();
    }

    @Test
    public void afterALiveEndsTheVideosTabsLiveButtonStartsTheNext() throws Exception {
        ingest = new RtmpIngestServer();
        server = new YouTubeApiServer(0, "rtmp://127.0.0.1:" + ingest.start(0) + "/live2", "yt-key");
        server.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        HomeActivity.start(app, HomeActivity.HOME_TAB_LOCAL_VIDEOS); // as the splash opens home
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started(HomeActivity.class)).setup().get();
        View button = home.findViewById(R.id.durec_live_feed_start_button);
        assertEquals(View.VISIBLE, button.getVisibility());

        // the first live, from the heads-up prompt's Live, through the live guide shown once
        LiveStarter.start(app);
        Robolectric.buildActivity(LiveGuideActivity.class, started(LiveGuideActivity.class)).setup().get()
                .findViewById(R.id.live_guide_start).performClick();
        goLive("First run");
        DuRecordPermissionPromptActivity prompt = Robolectric.buildActivity(DuRecordPermissionPromptActivity.class,
                started(DuRecordPermissionPromptActivity.class)).setup().get();
        if (ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        RecorderTestSupport.answerPrompt(prompt, true);
        // each live is stopped once its video flows, as the encoder has then started
        waitFor(() -> ingest.getStream("yt-key") != null && ingest.getStream("yt-key").videoMessages.get() > 0);
        RtmpIngestServer.StreamStats first = ingest.getStream("yt-key");
        assertNotNull(first);
        assertEquals(View.GONE, button.getVisibility());
        LiveBubble.stopLive(app);
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, button.getVisibility());

        // another tab hides it, the videos tab brings it back
        ViewPager pager = home.findViewById(R.id.durec_view_pager);
        pager.setCurrentItem(1);
        assertEquals(View.GONE, button.getVisibility());
        pager.setCurrentItem(0);
        assertEquals(View.VISIBLE, button.getVisibility());

        // the second live: straight to the chooser, and published under the capture granted before
        button.performClick();
        goLive("Second run");
        waitFor(() -> ingest.getStream("yt-key") != first && ingest.getStream("yt-key").videoMessages.get() > 0);
        assertNotSame(first, ingest.getStream("yt-key"));
        assertEquals("Second run", server.getBroadcast().getJSONObject("snippet").getString("title"));
        assertEquals(View.GONE, button.getVisibility());
    }
}
