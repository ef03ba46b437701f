package com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.LiveGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity.TwitchLoginActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Going live: the guide, then the platform dialog; choosing YouTube signs in the (local test)
 * Google account and opens the YouTube create-live screen, or drops the choice with no account.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStarterTest {

    @After
    public void tearDown() {
        System.clearProperty("youtube.test.account");
        AppSettings.setLoginPromptEnabled(true);
        AppSettings.setRatingEnabled(true);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
    }

    private static void connect(Application app) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Intent nextStarted(Application app) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(next);
        return next;
    }

    @Test
    public void choosingYoutubeSignsInAndOpensCreateLive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connect(app);
        LiveStarter.start(app);

        Intent guide = nextStarted(app);
        assertEquals(LiveGuideActivity.class.getName(), guide.getComponent().getClassName());
        Robolectric.buildActivity(LiveGuideActivity.class, guide).setup().get()
                .findViewById(R.id.live_guide_start).performClick();

        Intent chooser = nextStarted(app);
        assertEquals(DialogActivity.class.getName(), chooser.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, chooser).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.durec_live_platform_youtube).performClick();
        assertEquals(PlatformSelector.PlatformType.YOUTUBE, PlatformSelector.getSelected());

        Intent create = nextStarted(app);
        assertEquals(YoutubeCreateLiveActivity.class.getName(), create.getComponent().getClassName());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void choosingYoutubeWithNoGoogleAccountLeavesNoPlatformChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connect(app);
        System.setProperty("youtube.test.account", "");
        AppSettings.setLoginPromptEnabled(false);
        LiveStarter.start(app);
        Robolectric.buildActivity(DialogActivity.class, nextStarted(app)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.durec_live_platform_youtube).performClick();
        assertEquals(PlatformSelector.PlatformType.YOUTUBE, PlatformSelector.getSelected());

        for (int i = 0; i < 200 && PlatformSelector.getSelected() != PlatformSelector.PlatformType.UNSELECTED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(PlatformSelector.PlatformType.UNSELECTED, PlatformSelector.getSelected());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void twitchFollowsItsOwnSwitchNotTheRatingSwitch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        connect(app);
        AppSettings.setLoginPromptEnabled(false);
        AppSettings.setTwitchLiveEnabled(true);
        AppSettings.setRatingEnabled(false);
        LiveStarter.start(app);
        Robolectric.buildActivity(DialogActivity.class, nextStarted(app)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.durec_live_platform_twitch).performClick();

        assertEquals(PlatformSelector.PlatformType.TWITCH, PlatformSelector.getSelected());
        assertEquals(TwitchLoginActivity.class.getName(), nextStarted(app).getComponent().getClassName());
    }
}
