package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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

import com.facebook.AccessToken;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share.LiveStarter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveBubble;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.LiveGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettingActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLoginActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.facebook.FacebookGraphServer;
import standin.rtmp.RtmpIngestServer;

/**
 * Facebook live against the local Graph API and RTMP ingest stand-ins: choosing Facebook signs in
 * the local test account and opens the create screen; a started live is created on the Graph API,
 * published to its stream address once the screen capture is granted, shows its comments and
 * viewers while live, and the user's stop ends it and shows its result. A start can also be
 * cancelled. A live can go out on one of the user's pages, chosen in the target dialog, which marks
 * it when opened again; the settings screen changes the resolution, shares the live and signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLiveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FacebookGraphServer server;
    private RtmpIngestServer ingest;
    private int ingestPort;

    @Before
    public void setUp() throws Exception {
        ingest = new RtmpIngestServer();
        ingestPort = ingest.start(0);
        server = new FacebookGraphServer(0, "rtmp://127.0.0.1:" + ingestPort + "/rtmp", "Local Tester");
        server.start();
        System.setProperty("facebook.graph.root", "http://127.0.0.1:" + server.getListeningPort() + "/");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void unselect() throws Exception {
        LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
        LiveStreamManager.getInstance(app).release();
        // the live bubble's own teardown, so the next test's screens build it on their app
        LiveFloatWindowManager.getInstance(app).destroy();
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
        AppSettings.setLoginPromptEnabled(true);
        FbLiveSettings.getInstance().setTarget(null);
        FbLiveSettings.getInstance().setSelectedLive(null);
        System.clearProperty("facebook.graph.root");
        server.stop();
        ingest.stop();
    }

    /** Waits while the device's clock passes (the pollers ask every 30 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen started of the given class, skipping others started meanwhile. */
    private Intent nextStarted(Class<?> screen) throws InterruptedException {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        assertEquals(screen.getName(), next[0] == null ? null : next[0].getComponent().getClassName());
        return next[0];
    }

    /** The app's capture prompt screen, once it opened. */
    private DuRecordPermissionPromptActivity capturePrompt() throws InterruptedException {
        return Robolectric.buildActivity(DuRecordPermissionPromptActivity.class,
                nextStarted(DuRecordPermissionPromptActivity.class)).setup().get();
    }

    /** Answers the system's screen capture prompt that the app's prompt screen opens after its guide. */
    private static void answer(DuRecordPermissionPromptActivity prompt, int result, Intent data) {
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing()) {
            guide.findViewById(R.id.pos_btn).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(prompt).receiveResult(shadowOf(prompt).getNextStartedActivityForResult().intent, result, data);
        // the prompt's answer goes out as a local broadcast: delivered here, not in the next test
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * From the app's live entry: the chooser's Facebook signs in the local test account and opens
     * the create screen.
     */
    private FacebookCreateLiveActivity openCreateScreen() throws InterruptedException {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LiveStarter.start(app);
        Robolectric.buildActivity(LiveGuideActivity.class, nextStarted(LiveGuideActivity.class)).setup().get()
                .findViewById(R.id.live_guide_start).performClick();
        Robolectric.buildActivity(DialogActivity.class, nextStarted(DialogActivity.class)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.durec_live_platform_facebook).performClick();
        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class,
                nextStarted(FacebookLoginActivity.class)).setup().get();
        assertTrue(login.isFinishing());
        assertEquals("Local Tester", AppSettings.getFacebookUserName());
        return Robolectric.buildActivity(FacebookCreateLiveActivity.class,
                nextStarted(FacebookCreateLiveActivity.class)).setup().get();
    }

    /** The row of the shown list whose name is the given text. */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.item_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void choosingFacebookSignsInAndTheLiveGoesOutWithItsCommentsViewersAndResult() throws Exception {
        FacebookCreateLiveActivity activity = openCreateScreen();
        EditText title = activity.findViewById(R.id.live_stream_name);
        TextView start = activity.findViewById(R.id.live_start_button);

        // with no title typed the live takes the hint's; the capture is refused, so it isn't published
        start.performClick();
        answer(capturePrompt(), Activity.RESULT_CANCELED, null);
        assertEquals(title.getHint().toString(), server.getLastLive().getString("title"));
        waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertFalse(LiveStreamManager.getInstance(app).isPrepared());

        title.setText("Morning ride");
        start.performClick();
        DuRecordPermissionPromptActivity prompt = capturePrompt();
        JSONObject live = server.getLastLive();
        assertEquals("Morning ride", live.getString("title"));

        // granted: the live is published to the stream address that Facebook gave it; the user
        // keeps its comments and live info windows on (the live bubble opens them once live)
        FbLiveSettings.getInstance().setNotifyScreen(true);
        FbLiveSettings.getInstance().setNotifyLive(true);
        Bundle grant = new Bundle();
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        answer(prompt, Activity.RESULT_OK, new Intent().putExtras(grant));
        String streamUrl = live.getString("stream_url");
        String key = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
        waitFor(() -> ingest.getStream(key) != null);
        assertEquals("rtmp", ingest.getStream(key).app);
        assertTrue(activity.isFinishing());

        // while live, its windows show its comments, the latest in the comment box and both
        // counted, and its viewers
        String id = live.getString("id");
        server.addComment(id, "Ann", "Looking good");
        server.addComment(id, "Bob", "Hello from Lyon");
        server.setViewers(id, 7);
        String counted = app.getString(R.string.durec_comment_counts, "2");
        waitFor(() -> LiveBubble.shownTexts(app).toString().contains("Hello from Lyon") && LiveBubble.shownTexts(app).contains(counted)
                && LiveBubble.shownTexts(app).contains("7"));
        assertTrue(LiveBubble.shownTexts(app).toString(), LiveBubble.shownTexts(app).toString().contains("Hello from Lyon"));
        assertTrue(LiveBubble.shownTexts(app).toString(), LiveBubble.shownTexts(app).contains(counted));
        assertTrue(LiveBubble.shownTexts(app).toString(), LiveBubble.shownTexts(app).contains("7"));
        assertTrue(LiveStreamManager.getInstance(app).isLive());

        // the user stops the live from the live bubble's menu and confirms; the live is ended on
        // Facebook and its result plays its share link
        LiveBubble.stopLive(app);
        Intent result = nextStarted(FacebookLiveResultActivity.class);
        assertEquals(live.getString("permalink_url"), result.getStringExtra("playUrl"));
        assertFalse(LiveStreamManager.getInstance(app).isLive());
        waitFor(() -> "VOD".equals(server.getLastLive().optString("status")));
        assertEquals("VOD", server.getLastLive().optString("status"));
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
        LiveManager.openLiveResult(app, "https://www.facebook.com/local/videos/1", "", 12, 3);
        Intent result = shadowOf(app).getNextStartedActivity();
        FacebookLiveResultActivity activity = Robolectric.buildActivity(FacebookLiveResultActivity.class,
                result).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12", ((TextView) dialog.findViewById(R.id.watch_count)).getText().toString());
        assertEquals("3", ((TextView) dialog.findViewById(R.id.comment_count)).getText().toString());
        // the thumbnail, the play button with its word and both counts show
        for (int id : new int[]{R.id.thumb, R.id.play_btn, R.id.watch_count, R.id.comment_count}) {
            View view = dialog.findViewById(id);
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
        assertEquals(app.getString(R.string.durec_common_watch), ((TextView) dialog.findViewById(R.id.play_btn)).getText());

        dialog.findViewById(R.id.play_btn).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://www.facebook.com/local/videos/1", play.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageChosenFromTheLoadedPagesGetsTheLiveWithItsTitleAsTyped() throws Exception {
        String pageId = server.addPage("Climbing Club");
        FacebookCreateLiveActivity activity = openCreateScreen();
        activity.findViewById(R.id.live_stream_target_container).performClick();
        Dialog targets = ShadowDialog.getLatestDialog();
        RecyclerView list = targets.findViewById(R.id.live_target_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        row(list, app.getString(R.string.durec_facebook_page)).performClick();
        waitFor(() -> row(list, "Climbing Club") != null);
        row(list, "Climbing Club").findViewById(R.id.item_container).performClick();
        assertFalse(targets.isShowing());
        assertEquals("Climbing Club", ((TextView) activity.findViewById(R.id.live_stream_target)).getText().toString());
        // the page's picture shows with its name beside it, not under it
        shadowOf(Looper.getMainLooper()).idle();
        View card = activity.findViewById(R.id.live_stream_target_avatar_container);
        View name = activity.findViewById(R.id.live_stream_target);
        assertTrue(card.isShown() && name.getWidth() > 0);
        assertTrue(name.getLeft() + " < " + card.getRight(), name.getLeft() >= card.getRight());

        // opened again, the dialog marks the chosen page, not "Public"
        activity.findViewById(R.id.live_stream_target_container).performClick();
        RecyclerView again = ShadowDialog.getLatestDialog().findViewById(R.id.live_target_recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        row(again, app.getString(R.string.durec_facebook_page)).performClick();
        waitFor(() -> row(again, "Climbing Club") != null);
        assertTrue(row(again, "Climbing Club").findViewById(R.id.item_selector_icon).isSelected());
        assertFalse(row(again, app.getString(R.string.durec_common_public)).findViewById(R.id.item_selector_icon).isSelected());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("Evening climb at Kolsås");
        activity.findViewById(R.id.live_start_button).performClick();
        answer(capturePrompt(), Activity.RESULT_CANCELED, null);
        JSONObject live = server.getLastLive();
        assertEquals("Evening climb at Kolsås", live.getString("title"));
        assertTrue(live.getString("permalink_url"), live.getString("permalink_url").contains("/" + pageId + "/videos/"));
    }

    @Test
    public void theSettingsScreenChangesTheResolutionSharesTheLiveAndSignsOut() throws Exception {
        FacebookCreateLiveActivity create = openCreateScreen();
        create.findViewById(R.id.live_settings).performClick();
        FacebookLiveSettingActivity settings = Robolectric.buildActivity(FacebookLiveSettingActivity.class,
                nextStarted(FacebookLiveSettingActivity.class)).setup().get();
        settings.findViewById(R.id.live_setting_item_video_resolution).performClick();
        assertEquals(app.getString(R.string.durec_live_resolution),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("480p", ((TextView) settings.findViewById(R.id.live_setting_item_video_resolution_summary)).getText());
        assertEquals("480p", FbLiveSettings.getInstance().getResolution());

        // share: a live is created for it and its link goes to the share dialog
        settings.findViewById(R.id.live_setting_item_share_video).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.durec_share_list_recycle_view) != null);
        assertEquals(server.getLastLive().getString("permalink_url"), FbLiveSettings.getInstance().getSelectedLive());
        ShadowDialog.getLatestDialog().dismiss();

        // log out, confirmed: the account is signed out and the live screens close
        settings.findViewById(R.id.live_setting_item_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(PlatformSelector.PlatformType.UNSELECTED, PlatformSelector.getSelected());
        assertTrue(settings.isFinishing());
        assertTrue(create.isFinishing());
    }

    @Test
    public void aStartAfterSharingFromTheSettingsStreamsOnTheSharedLiveWithTheTypedTitle() throws Exception {
        FacebookCreateLiveActivity create = openCreateScreen();
        create.findViewById(R.id.live_settings).performClick();
        Robolectric.buildActivity(FacebookLiveSettingActivity.class, nextStarted(FacebookLiveSettingActivity.class))
                .setup().get().findViewById(R.id.live_setting_item_share_video).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.durec_share_list_recycle_view) != null);
        ShadowDialog.getLatestDialog().dismiss();
        JSONObject shared = server.getLastLive();
        assertEquals(shared.getString("permalink_url"), FbLiveSettings.getInstance().getSelectedLive());

        ((EditText) create.findViewById(R.id.live_stream_name)).setText("Üben für Köln");
        create.findViewById(R.id.live_start_button).performClick();
        // the capture is asked for unless an earlier test's grant is still held, as in one process
        if (!ProjectionPermissionManager.hasProjection()) {
            Bundle grant = new Bundle();
            grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            answer(capturePrompt(), Activity.RESULT_OK, new Intent().putExtras(grant));
        }
        String streamUrl = shared.getString("stream_url");
        String key = streamUrl.substring(streamUrl.lastIndexOf('/') + 1);
        waitFor(() -> ingest.getStream(key) != null);
        assertTrue(ingest.getStream(key) != null);
        assertEquals(shared.getString("id"), server.getLastLive().getString("id"));
        assertEquals("Üben für Köln", shared.getString("title"));
    }
}
