package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveResultActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Facebook live as the first commit holds it: it has no sign-in or Graph API calls, so a started
 * live is prepared with its title and waits; it can be cancelled, and the end of a live shows its
 * result.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLiveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unselect() {
        LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
        LiveStreamManager.getInstance(app).release();
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
    }

    @Test
    public void startPreparesTheLiveWithTheFilteredTitleAndCloseCancelsIt() {
        LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
        LiveStreamManager.getInstance(app).release();
        PlatformSelector.setSelected(PlatformSelector.PlatformType.FACEBOOK);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        FacebookCreateLiveActivity activity = Robolectric.buildActivity(FacebookCreateLiveActivity.class,
                new Intent(app, FacebookCreateLiveActivity.class)).setup().get();
        EditText title = activity.findViewById(R.id.live_stream_name);
        title.setText("Night <b>ride");
        assertEquals("Night bride", title.getText().toString());

        TextView start = activity.findViewById(R.id.live_start_button);
        start.performClick();
        LiveStreamManager manager = LiveStreamManager.getInstance(app);
        assertTrue(manager.isPrepared());
        assertEquals("Night bride", manager.getLiveInfo().getTitle());
        assertEquals(View.INVISIBLE, start.getVisibility());

        activity.findViewById(R.id.live_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isPrepared());
        assertEquals(View.VISIBLE, start.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void endOfLiveShowsItsResultAndPlayOpensTheVideo() {
        PlatformSelector.setSelected(PlatformSelector.PlatformType.FACEBOOK);
        LiveManager.login(app, "https://www.facebook.com/local/videos/1", "", 12, 3);
        Intent result = shadowOf(app).getNextStartedActivity();
        FacebookLiveResultActivity activity = Robolectric.buildActivity(FacebookLiveResultActivity.class,
                result).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("12", ((TextView) dialog.findViewById(R.id.watch_count)).getText().toString());
        assertEquals("3", ((TextView) dialog.findViewById(R.id.comment_count)).getText().toString());

        dialog.findViewById(R.id.play_btn).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://www.facebook.com/local/videos/1", play.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
