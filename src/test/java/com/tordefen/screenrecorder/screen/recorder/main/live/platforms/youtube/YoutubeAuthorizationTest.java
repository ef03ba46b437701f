package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import static com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeLiveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeAuthorizationActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.rtmp.RtmpIngestServer;
import standin.youtube.YouTubeApiServer;

/**
 * The authorization screen that the YouTube live asks for when the API wants the account's
 * consent: it runs the consent screen of the request it got and answers its caller with a local
 * LIVE_AUTH broadcast, on which the create-live screen starts the live again (against the YouTube
 * API and RTMP ingest stand-ins). A class of its own, so that its process has not granted the
 * screen capture nor created a broadcast before (YoutubeLiveTest's live does).
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeAuthorizationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theCreateScreenGoesLiveWithTheChosenLatencyOnceTheAccountConsented() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
        YouTubeApiServer youtube = new YouTubeApiServer(0, "rtmp://127.0.0.1:" + ingest.start(0) + "/live2", "yt-key");
        youtube.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + youtube.getListeningPort() + "/");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
        YoutubeSettings.getInstance().setLivePreset("low");
        try {
            YoutubeLiveTest.signIn(app);
            YoutubeCreateLiveActivity create = Robolectric.buildActivity(YoutubeCreateLiveActivity.class,
                    new Intent(app, YoutubeCreateLiveActivity.class)).setup().get();
            // the API asked for the account's consent (as a start does on its need-auth error)
            YoutubeAuthorizationActivity.start(create, new Intent("consent"), "live_stream_create");
            ActivityController<YoutubeAuthorizationActivity> auth = Robolectric.buildActivity(
                    YoutubeAuthorizationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            shadowOf(auth.get()).receiveResult(shadowOf(auth.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
            auth.pause().stop().destroy();
            RecorderTestSupport.answerPrompt(RecorderTestSupport.openPrompt(app), true);
            waitFor(() -> ingest.getStream("yt-key") != null);
            assertNotNull(ingest.getStream("yt-key"));
            assertTrue(LiveStreamManager.getInstance(app).isLive());
            assertEquals("low", youtube.getBroadcast().getJSONObject("contentDetails").optString("latencyPreference"));
        } finally {
            LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
            LiveStreamManager.getInstance(app).release();
            YoutubeSettings.getInstance().setLivePreset("normal");
            PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
            System.clearProperty("youtube.api.root");
            ingest.stop();
            youtube.stop();
        }
    }

    @Test
    public void aNewRequestReachingTheOpenScreenIsRunAndAnsweredForItsCaller() {
        List<String> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("from"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("LIVE_AUTH"));
        YoutubeAuthorizationActivity.start(app, new Intent("first.consent"), "avatar_manager");
        Intent first = shadowOf(app).getNextStartedActivity();
        YoutubeAuthorizationActivity.start(app, new Intent("second.consent"), "live_stream_create");
        Intent second = shadowOf(app).getNextStartedActivity();
        ActivityController<YoutubeAuthorizationActivity> auth =
                Robolectric.buildActivity(YoutubeAuthorizationActivity.class, first).setup();
        assertEquals("first.consent", shadowOf(auth.get()).getNextStartedActivityForResult().intent.getAction());

        // the second request reaches the open screen: it is the one run and answered
        auth.newIntent(second);
        Intent consent = shadowOf(auth.get()).getNextStartedActivityForResult().intent;
        assertEquals("second.consent", consent.getAction());
        shadowOf(auth.get()).receiveResult(consent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        auth.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(Collections.singletonList("live_stream_create"), answers);
    }
}
