package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeAuthorizationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The authorization screen that the YouTube live asks for when the API wants the account's
 * consent: it runs the consent screen of the request it got and answers its caller with a local
 * LIVE_AUTH broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeAuthorizationTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
