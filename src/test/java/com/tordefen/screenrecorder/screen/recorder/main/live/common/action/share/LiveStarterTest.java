package com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.LiveGuideActivity;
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
 * Google account and opens the YouTube create-live screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStarterTest {

    @After
    public void tearDown() {
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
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
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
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
}
