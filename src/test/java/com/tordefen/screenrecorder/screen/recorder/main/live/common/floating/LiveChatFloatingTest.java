package com.tordefen.screenrecorder.screen.recorder.main.live.common.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveBubble;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.chat.LiveChatPoller;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.BroadcastState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.youtube.YouTubeApiServer;

/**
 * The live chat floating windows during a YouTube live: the comment box shows the viewers' chat
 * messages polled from the live chat (local YouTube API stand-in), one row each, and the panel
 * counts them.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatFloatingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private YouTubeApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new YouTubeApiServer(0, "rtmp://127.0.0.1:1935/live2", "key");
        server.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/");
    }

    @After
    public void tearDown() {
        LiveChatFloatingManager.getInstance().hide(app);
        System.clearProperty("youtube.api.root");
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() throws InterruptedException {
        boolean[] signedIn = {false};
        YouTubeLoginManager.getInstance(app).requestLogin(new CountCallback() {
            @Override
            public void onReset() {
                signedIn[0] = true;
            }

            @Override
            public void onCount(int count) {
            }
        });
        waitFor(() -> signedIn[0]);
        YouTubeApi.refreshService();
    }

    @Test
    public void commentBoxShowsTheLiveChatAndThePanelCountsIt() throws Exception {
        signIn();
        BroadcastState live = new BroadcastState();
        live.setLiveChatId(YouTubeApiServer.CHAT_ID);
        LiveStreamManager.getInstance(app).setLiveInfo(live);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
        server.addChatMessage("bob", "first!");
        server.addChatMessage("alice", "hello from the chat");

        LiveChatFloatingManager.getInstance().show(app);
        assertTrue(LiveChatFloatingManager.getInstance().isShowing());
        String counted = app.getString(R.string.durec_comment_counts, "2");
        waitFor(() -> LiveBubble.shownTexts(app).contains("alice : hello from the chat") && LiveBubble.shownTexts(app).contains(counted));
        // two messages, two rows: the box is tall enough for both
        assertTrue(LiveBubble.shownTexts(app).toString(), LiveBubble.shownTexts(app).contains("bob : first!"));
        assertTrue(LiveBubble.shownTexts(app).toString(), LiveBubble.shownTexts(app).contains("alice : hello from the chat"));
        assertTrue(LiveBubble.shownTexts(app).toString(), LiveBubble.shownTexts(app).contains(counted));

        LiveChatFloatingManager.getInstance().hide(app);
        assertFalse(LiveChatFloatingManager.getInstance().isShowing());
    }

    @Test
    public void theCommentPanelHasItsBackgroundAgainWhenOpenedAfterFolding() {
        LiveChatFloatingManager.reset();
        LiveChatFloatingManager.getInstance().show(app);
        View panel = null;
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            panel = panel != null ? panel : root.findViewById(R.id.live_historical_comment_display_panel_horizontal);
        }
        // the panel opens, folds to the edge by itself after 5 s, and the user taps it open again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        panel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(panel.getBackground());
        LiveChatFloatingManager.getInstance().hide(app);
        LiveChatFloatingManager.reset();
    }

    @Test
    public void aFailedChatPollNeitherRepeatsNorRecountsTheChat() throws Exception {
        signIn();
        LiveChatPoller.getInstance().release();
        BroadcastState live = new BroadcastState();
        live.setLiveChatId(YouTubeApiServer.CHAT_ID);
        LiveStreamManager.getInstance(app).setLiveInfo(live);
        PlatformSelector.setSelected(PlatformSelector.PlatformType.YOUTUBE);
        server.addChatMessage("bob", "first!");
        server.addChatMessage("alice", "hello from the chat");
        try {
            LiveChatFloatingManager.getInstance().show(app);
            waitFor(() -> LiveBubble.shownTexts(app).contains(app.getString(R.string.durec_comment_counts, "2")));

            // one poll fails (the API is gone for a moment), the next one gets the new message only
            System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/gone/");
            YouTubeApi.refreshService();
            LiveChatPoller.getInstance().poke();
            long until = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > until);
            System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/");
            YouTubeApi.refreshService();
            server.addChatMessage("carol", "hi");
            LiveChatPoller.getInstance().poke();
            String counted = app.getString(R.string.durec_comment_counts, "3");
            waitFor(() -> LiveBubble.shownTexts(app).contains(counted));
            assertTrue(LiveBubble.shownTexts(app).toString(), LiveBubble.shownTexts(app).contains(counted));
        } finally {
            LiveChatPoller.getInstance().release();
        }
    }
}
