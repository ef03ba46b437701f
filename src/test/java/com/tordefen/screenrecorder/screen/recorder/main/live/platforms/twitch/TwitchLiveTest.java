package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share.LiveStarter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2.LivePanelManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.LiveGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.chat.ChatManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui.LiveToolsDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui.ViewerCountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity.TwitchCreateLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity.TwitchLiveSettingActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity.TwitchLoginActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login.TwitchLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;

import org.junit.After;
import org.junit.Before;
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

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.rtmp.RtmpIngestServer;
import standin.twitch.TwitchApiServer;

/**
 * Twitch login, set-up, creating a live on the signed-in channel, its chat and viewers, and its
 * end, against the Twitch stand-in; from the platform chooser through the screen capture grant,
 * the live is published to the ingest address that the stand-in hands out (RTMP stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitchLiveTest {
    private TwitchApiServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new TwitchApiServer(0, "rtmp://127.0.0.1:1935/app", "live_local_key");
        server.start();
        String root = "http://127.0.0.1:" + server.getListeningPort() + "/";
        System.setProperty("twitch.api.root", root);
        System.setProperty("twitch.tmi.root", root);
        app = RuntimeEnvironment.getApplication();
        LiveStreamManager.getInstance(app).setState(LiveStreamManager.StreamState.STOPPED);
        LiveStreamManager.getInstance(app).release();
    }

    @After
    public void stopServer() {
        System.clearProperty("twitch.api.root");
        System.clearProperty("twitch.tmi.root");
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TwitchCreateLiveActivity openCreate(String token) {
        PlatformSelector.setSelected(PlatformSelector.PlatformType.TWITCH);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TwitchLiveConfig config = new TwitchLiveConfig();
        config.setAccessToken(token);
        LiveStreamManager.getInstance(app).setLiveInfo(config);
        return Robolectric.buildActivity(TwitchCreateLiveActivity.class,
                new Intent(app, TwitchCreateLiveActivity.class)).setup().get();
    }

    @Test
    public void loginTakesTheTokenFromTheRedirectAndOpensCreateLive() throws Exception {
        // the create screen follows a login only while the floating window is up
        ((DuRecorderApplication) app).showFloatWindow(false, "live");
        PlatformSelector.setSelected(PlatformSelector.PlatformType.TWITCH);
        TwitchLoginManager.getInstance().onStart();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(TwitchLoginActivity.class.getName(), login.getComponent().getClassName());
        TwitchLoginActivity activity = Robolectric.buildActivity(TwitchLoginActivity.class, login).setup().get();
        LinearLayout container = activity.findViewById(R.id.durec_twitch_webview_layout);
        WebView web = (WebView) container.getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();

        // the browser follows the authorize page to its redirect
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);

        assertTrue(activity.isFinishing());
        assertTrue(TwitchLoginManager.getInstance().isActive());
        TwitchLiveConfig config = (TwitchLiveConfig) LiveStreamManager.getInstance(app).getLiveInfo();
        assertEquals(TwitchApiServer.ACCESS_TOKEN, config.getAccessToken());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TwitchCreateLiveActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startWritesTheTitleToTheChannelAndTakesTheIngestAddress() throws Exception {
        TwitchCreateLiveActivity activity = openCreate(TwitchApiServer.ACCESS_TOKEN);
        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("Evening run");
        activity.findViewById(R.id.live_start_button).performClick();
        assertTrue(LiveStreamManager.getInstance(app).isPrepared());

        waitFor(() -> "Evening run".equals(server.getChannel().optString("status")));
        assertEquals("Evening run", server.getChannel().optString("status"));
        TwitchLiveConfig config = (TwitchLiveConfig) LiveStreamManager.getInstance(app).getLiveInfo();
        assertEquals("rtmp://127.0.0.1:1935/app", config.getRtmpServerUrl());
        assertTrue(config.getPublishUrl().endsWith("/live_local_key"));
        assertTrue(LiveStreamManager.getInstance(app).isPrepared());
    }

    @Test
    public void rejectedTokenEndsTheStartAsNeedingLogin() throws Exception {
        TwitchCreateLiveActivity activity = openCreate("expired_token");
        activity.findViewById(R.id.live_start_button).performClick();

        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertFalse(LiveStreamManager.getInstance(app).isPrepared());
        assertEquals(PlatformSelector.PlatformType.UNSELECTED, PlatformSelector.getSelected());
    }

    /** The first view of that id in the windows added to the window manager, or null. */
    private View inWindows(int id) {
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void liveInfoTurnedOnInTheLiveToolsShowsTheLivePanel() throws Exception {
        TwitchLiveSettings.getInstance().setLiveNotifySlideEnabled(false);
        openCreate(TwitchApiServer.ACCESS_TOKEN).findViewById(R.id.live_start_button).performClick();
        assertTrue(LiveStreamManager.getInstance(app).isPrepared());
        LiveToolsDialog.show(app);
        try {
            inWindows(R.id.live_tools_item_live_info).performClick();
            assertTrue(TwitchLiveSettings.getInstance().isLiveNotifySlideEnabled());
            assertNotNull(inWindows(R.id.live_audience_text));
        } finally {
            LivePanelManager.getInstance().hide(app);
            LiveToolsDialog.dismiss();
            // the panel's viewer and chat polling end with it
            LiveManager.resume();
            LiveManager.stop();
        }
    }

    @Test
    public void settingsShareFetchesTheChannelLinkAndLogoutSignsOut() throws Exception {
        TwitchLiveSettings.getInstance().setStreamLink(null);
        openCreate(TwitchApiServer.ACCESS_TOKEN);
        TwitchLiveSettingActivity settings = Robolectric.buildActivity(TwitchLiveSettingActivity.class,
                new Intent(app, TwitchLiveSettingActivity.class)).setup().get();
        settings.findViewById(R.id.live_setting_item_share_video).performClick();

        String link = server.getChannel().getString("url");
        waitFor(() -> link.equals(TwitchLiveSettings.getInstance().getStreamLink()));
        assertEquals(link, TwitchLiveSettings.getInstance().getStreamLink());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        settings.findViewById(R.id.live_setting_item_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(null, TwitchLiveSettings.getInstance().getStreamLink());
        assertEquals(PlatformSelector.PlatformType.UNSELECTED, PlatformSelector.getSelected());
    }

    @Test
    public void chatDuringTheLiveBringsOnlyMessagesSentAfterItStarted() throws Exception {
        server.addChatMessage("Ann", "before the live");
        TwitchLiveConfig config = new TwitchLiveConfig();
        config.setStreamKey(TwitchApiServer.CHANNEL_ID);
        LiveStreamManager.getInstance(app).setLiveInfo(config);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.TWITCH);
        List<String> shown = new ArrayList<>();
        int[] count = {-1};
        LiveManager.setPollCallback(new PollCallback() {
            @Override
            public void onCount(int currentCount) {
                count[0] = currentCount;
            }

            @Override
            public void onItems(List<PollItem> items) {
                for (PollItem item : items) {
                    shown.add(item.id + ": " + item.title);
                }
            }

            @Override
            public void onInterval(int intervalMs) {
            }
        });
        try {
            waitFor(() -> count[0] == 0);
            Thread.sleep(5);
            server.addChatMessage("Bob", "hello");
            ChatManager.getInstance().poke();
            waitFor(() -> count[0] == 1);
            assertEquals(1, count[0]);
            assertEquals(Collections.singletonList("Bob: hello"), shown);
            assertEquals(1, config.getChatCount());
        } finally {
            LiveManager.stop();
        }
    }

    @Test
    public void aCategoryFoundBySearchIsKeptForTheNextLive() throws Exception {
        TwitchLiveSettings.getInstance().setCategory(null);
        TwitchCreateLiveActivity activity = openCreate(TwitchApiServer.ACCESS_TOKEN);
        TextView category = activity.findViewById(R.id.live_stream_category_tv);
        assertEquals(activity.getString(R.string.durec_live_choose_category), category.getText().toString());
        activity.findViewById(R.id.live_stream_category_container).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.add_group_edit_text)).setText("craft");
        search.findViewById(R.id.add_group_search).performClick();
        RecyclerView results = search.findViewById(R.id.add_group_recycler_view);
        waitFor(() -> results.getAdapter() != null);
        assertEquals(1, results.getAdapter().getItemCount());
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 720);
        results.getChildAt(0).findViewById(R.id.search_category_container).performClick();
        assertEquals("Minecraft", category.getText().toString());

        TwitchCreateLiveActivity next = openCreate(TwitchApiServer.ACCESS_TOKEN);
        assertEquals("Minecraft", ((TextView) next.findViewById(R.id.live_stream_category_tv)).getText().toString());
    }

    @Test
    public void viewerCountFollowsTheStreamAndReadsZeroOnceItIsOffline() throws Exception {
        server.setViewers(42);
        TwitchLiveConfig config = new TwitchLiveConfig();
        config.setStreamKey(TwitchApiServer.CHANNEL_ID);
        LiveStreamManager.getInstance(app).setLiveInfo(config);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.TWITCH);
        int[] viewers = {-1};
        LiveManager.setStatusCallback(count -> viewers[0] = count);
        try {
            waitFor(() -> viewers[0] == 42);
            assertEquals(42, viewers[0]);
            assertEquals(42, config.getViewerCount());

            server.setViewers(-1);
            ViewerCountManager.getInstance().poke();
            waitFor(() -> viewers[0] == 0);
            assertEquals(0, viewers[0]);
        } finally {
            LiveManager.pause();
            LiveManager.resume();
        }
    }

    @Test
    public void endOfTheLiveTellsThatItEnded() {
        PlatformSelector.setSelected(PlatformSelector.PlatformType.TWITCH);
        LiveManager.openLiveResult(app, "https://www.twitch.tv/local_test", "", 12, 3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(app.getString(R.string.durec_live_ended), toast.getText().toString());
    }

    @Test
    public void deniedOrAbandonedLoginLeavesNoToken() {
        PlatformSelector.setSelected(PlatformSelector.PlatformType.TWITCH);
        TwitchLoginActivity.start(app, null);
        TwitchLoginActivity denied = Robolectric.buildActivity(TwitchLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView web = (WebView) ((LinearLayout) denied.findViewById(R.id.durec_twitch_webview_layout)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "http://localhost/?error=access_denied&error_description=The+user+denied+you+access", null);
        assertTrue(denied.isFinishing());
        assertFalse(TwitchLoginManager.getInstance().isActive());

        TwitchLoginActivity.start(app, null);
        Robolectric.buildActivity(TwitchLoginActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().pause().stop().destroy();
        assertFalse(TwitchLoginManager.getInstance().isActive());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(app.getString(R.string.durec_need_login_twitch), toast.getText().toString());
    }

    private static View rowNamed(View root, String name) {
        TextView label = root.findViewById(R.id.item_name);
        if (label != null && name.equals(label.getText().toString()) && root.getId() >= 0) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowNamed(((ViewGroup) root).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aResolutionPickedInSettingsIsTheOneTheLiveEncodes() {
        openCreate(TwitchApiServer.ACCESS_TOKEN);
        TwitchLiveSettingActivity settings = Robolectric.buildActivity(TwitchLiveSettingActivity.class,
                new Intent(app, TwitchLiveSettingActivity.class)).setup().get();
        settings.findViewById(R.id.live_setting_item_video_resolution).performClick();
        rowNamed(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "480p").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("480p", ((TextView) settings.findViewById(R.id.live_setting_item_video_resolution_summary))
                .getText().toString());
        assertEquals("480p", LiveManager.getResolutionName());
    }

    /** The next screen that the app starts, as Android would start it. */
    private Intent nextStarted() throws InterruptedException {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    @Test
    public void chosenFromTheChooserTheLiveIsPublishedToTheIngestOnceTheCaptureIsGranted() throws Exception {
        RtmpIngestServer ingest = new RtmpIngestServer();
        int ingestPort = ingest.start(0);
        TwitchApiServer twitch = new TwitchApiServer(0, "rtmp://127.0.0.1:" + ingestPort + "/app", "live_local_key");
        twitch.start();
        System.setProperty("twitch.api.root", "http://127.0.0.1:" + twitch.getListeningPort() + "/");
        try {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            LiveStarter.start(app);
            Intent next = nextStarted();
            assertEquals(LiveGuideActivity.class.getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(LiveGuideActivity.class, next).setup().get()
                    .findViewById(R.id.live_guide_start).performClick();
            next = nextStarted();
            Robolectric.buildActivity(DialogActivity.class, next).setup();
            ShadowDialog.getLatestDialog().findViewById(R.id.durec_live_platform_twitch).performClick();

            // the login page redirects at once with the account's token
            TwitchLoginActivity login = Robolectric.buildActivity(TwitchLoginActivity.class, nextStarted()).setup().get();
            WebView web = (WebView) ((LinearLayout) login.findViewById(R.id.durec_twitch_webview_layout)).getChildAt(0);
            HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            connection.setInstanceFollowRedirects(false);
            String redirect = connection.getHeaderField("Location");
            connection.disconnect();
            shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);

            Intent createIntent = nextStarted();
            assertEquals(TwitchCreateLiveActivity.class.getName(), createIntent.getComponent().getClassName());
            TwitchCreateLiveActivity create = Robolectric.buildActivity(TwitchCreateLiveActivity.class, createIntent).setup().get();
            ((EditText) create.findViewById(R.id.live_stream_name)).setText("Evening run");
            create.findViewById(R.id.live_start_button).performClick();

            Intent promptIntent = nextStarted();
            assertEquals(DuRecordPermissionPromptActivity.class.getName(), promptIntent.getComponent().getClassName());
            DuRecordPermissionPromptActivity prompt = Robolectric.buildActivity(DuRecordPermissionPromptActivity.class,
                    promptIntent).setup().get();
            Dialog guide = ShadowDialog.getLatestDialog();
            if (guide != null && guide.isShowing()) {
                guide.findViewById(R.id.pos_btn).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Bundle grant = new Bundle();
            grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
            shadowOf(prompt).receiveResult(shadowOf(prompt).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtras(grant));

            waitFor(() -> ingest.getStream("live_local_key") != null);
            RtmpIngestServer.StreamStats stream = ingest.getStream("live_local_key");
            assertNotNull(stream);
            assertEquals("app", stream.app);
            assertTrue(create.isFinishing()); // the live began
            assertEquals("Evening run", twitch.getChannel().optString("status"));

            // the screen and the (silent) sound go out, each after its codec header
            for (int i = 0; i < 500 && (stream.videoMessages.get() < 10 || stream.audioMessages.get() < 10); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the capture's clock
                Thread.sleep(20);
            }
            assertTrue(stream.videoHeader && stream.audioHeader);
            assertTrue(stream.videoMessages + " video frames", stream.videoMessages.get() >= 10);
            assertTrue(stream.audioMessages + " audio frames", stream.audioMessages.get() >= 10);
            assertTrue(LiveStreamManager.getInstance(app).isLive());
        } finally {
            twitch.stop();
            ingest.stop();
        }
    }
}
