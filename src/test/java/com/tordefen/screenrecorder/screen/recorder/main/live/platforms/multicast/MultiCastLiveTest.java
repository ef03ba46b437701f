package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.activity.MultiCastCreateLiveActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Multicast: the chosen multicast platform opens its create-live screen; on mobile data the start
 * asks first, and once confirmed the live is prepared with its title.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiCastLiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
        LiveStreamManager.getInstance(app).release();
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
    }

    @Test
    public void startOnMobileDataAsksThenPreparesTheLiveWithItsTitle() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PlatformSelector.setSelected(PlatformSelector.PlatformType.MULTICAST);
        LiveManager.openCreateLive(app);
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiCastCreateLiveActivity.class.getName(), create.getComponent().getClassName());
        MultiCastCreateLiveActivity activity = Robolectric.buildActivity(MultiCastCreateLiveActivity.class, create)
                .setup().get();
        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("Three at once");

        activity.findViewById(R.id.live_start_button).performClick();
        assertFalse(LiveStreamManager.getInstance(app).isPrepared());
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        assertTrue(LiveStreamManager.getInstance(app).isPrepared());
        assertEquals("Three at once", LiveStreamManager.getInstance(app).getLiveInfo().getTitle());
    }
}
