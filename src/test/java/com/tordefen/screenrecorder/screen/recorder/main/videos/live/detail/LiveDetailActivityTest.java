package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.HomeLiveButtonTest;
import com.tordefen.screenrecorder.screen.recorder.main.homepage.HomePagePrefs;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.PromotionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.ChannelInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import master.flame.danmaku.ui.widget.DanmakuView;
import standin.youtube.YouTubeApiServer;

/**
 * Watching a live: its page shows the live's chat, sends to it and deletes its own messages from
 * it, its viewers and its channel's subscribers, subscribes to its channel, and the page of its
 * recording shows its views and lists and posts comments, through the YouTube API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDetailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One server for the class: the YouTube clients keep the root they were first built with.
     * Its chat keeps the messages of earlier tests.
     */
    private static YouTubeApiServer server;
    /** The page that open() built last. */
    private ActivityController<LiveDetailActivity> page;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new YouTubeApiServer(0, "rtmp://127.0.0.1:1935/live", "key");
        server.start();
        System.setProperty("youtube.api.root", "http://127.0.0.1:" + server.getListeningPort() + "/");
        // the page's other https calls (the donation back end) stay on this machine and fail there
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getListeningPort()));
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("youtube.api.root");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop();
    }

    @Before
    public void wifiAndYouTubeApp() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
    }

    @After
    public void signOut() {
        // the page signs in to send; the app's own sign-out leaves the next tests signed out
        YouTubeLoginManager.getInstance(app).logout(true);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LiveDetailActivity openLive() {
        return open(YouTubeApiServer.BROADCAST_ID, true, YouTubeApiServer.CHANNEL_ID);
    }

    /** The page of a video, a live or (isLiving false) a live's recording, on a channel. */
    private LiveDetailActivity open(String videoId, boolean isLiving, String channelId) {
        LiveVideoInfo live = new LiveVideoInfo();
        live.videoId = videoId;
        live.videoTitle = "Evening run";
        live.isLiving = isLiving;
        live.extraInfo = YouTubeApiServer.CHAT_ID;
        live.channelInfo = new ChannelInfo();
        live.channelInfo.channelId = channelId;
        live.channelInfo.channelName = "Local Test Channel";
        Bundle bundle = new Bundle();
        bundle.putParcelable("liveInfo", live);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LiveDetailActivity.start(host, bundle);
        page = Robolectric.buildActivity(LiveDetailActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        return page.get();
    }

    @Test
    public void closingALivePageEndsTheDrawingOfItsScrollingChat() {
        openLive();
        DanmakuView comments = null;
        // the player's controls lie over it in a panel window of their own
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.findViewById(R.id.media_controller_comment_panel) != null) {
                comments = window.findViewById(R.id.media_controller_comment_panel);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(comments.getCurrentTime() > 0);
        page.pause().stop().destroy();
        assertEquals(0, comments.getCurrentTime());
    }

    @Test
    public void aLiveShowsItsTitleChannelAndChat() throws Exception {
        server.addChatMessage("Ann", "hello");
        server.addChatMessage("Bob", "nice run");
        LiveDetailActivity activity = openLive();

        assertEquals("Evening run", ((TextView) activity.findViewById(R.id.live_detail_title)).getText().toString());
        assertEquals("Local Test Channel",
                ((TextView) activity.findViewById(R.id.live_detail_author_name)).getText().toString());
        RecyclerView chat = activity.findViewById(R.id.durec_live_chat_list);
        int messages = server.getChat().size();
        waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() > messages);
        // the chat's header, then the messages
        assertEquals(messages + 1, chat.getAdapter().getItemCount());
        // the channel's name and the comment box take room beside their buttons
        assertTrue(activity.findViewById(R.id.live_detail_author_name).getWidth() > 0);
        assertTrue(activity.findViewById(R.id.comment_edittext).getWidth() > 0);
    }

    @Test
    public void aMessageSentFromThePageSignsInAndReachesTheLiveChat() throws Exception {
        LiveDetailActivity activity = openLive();
        int before = server.getChat().size();
        ((EditText) activity.findViewById(R.id.comment_edittext)).setText("  go go  ");
        activity.findViewById(R.id.comment_send_btn).performClick();

        waitFor(() -> server.getChat().size() == before + 1);
        assertEquals(before + 1, server.getChat().size());
        assertEquals("go go", server.getChat().get(before).getJSONObject("snippet").getString("displayMessage"));
        assertEquals("", ((EditText) activity.findViewById(R.id.comment_edittext)).getText().toString());
    }

    /** The chat's row that shows this message, or null. */
    private static View chatRow(RecyclerView chat, String text) {
        laidOut(chat);
        for (int i = 0; i < chat.getChildCount(); i++) {
            TextView message = chat.getChildAt(i).findViewById(R.id.message);
            if (message != null && message.getText().toString().endsWith(text)) {
                return chat.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aMessageSentFromThePageAndDeletedThereIsGoneFromTheLiveChat() throws Exception {
        server.addChatMessage("Ann", "hi all");
        LiveDetailActivity activity = openLive();
        int before = server.getChat().size();
        ((EditText) activity.findViewById(R.id.comment_edittext)).setText("wrong chat");
        activity.findViewById(R.id.comment_send_btn).performClick();
        RecyclerView chat = activity.findViewById(R.id.durec_live_chat_list);
        // once sent, the own message offers its delete
        waitFor(() -> chatRow(chat, "wrong chat") != null && chatRow(chat, "wrong chat").hasOnClickListeners());
        chatRow(chat, "wrong chat").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();

        String deleted = app.getString(R.string.durec_comment_delete);
        waitFor(() -> deleted.equals(RecorderTestSupport.latestToast()));
        assertEquals(deleted, RecorderTestSupport.latestToast());
        assertEquals(before, server.getChat().size());
        RecyclerView again = openLive().findViewById(R.id.durec_live_chat_list);
        waitFor(() -> chatRow(again, "hi all") != null);
        assertNull(chatRow(again, "wrong chat"));
    }

    private static String text(LiveDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aLiveShowsItsViewersAndSubscribersAndSubscribeSignsInAndSubscribes() throws Exception {
        server.addChannel("UC_other_channel", "Other Channel", 41);
        server.addVideo("other_live", "UC_other_channel", "Evening run", true, 900, 25);
        LiveDetailActivity activity = open("other_live", true, "UC_other_channel");
        TextView subscribe = activity.findViewById(R.id.live_detail_subscribe_btn);
        String watching = activity.getString(R.string.durec_number_watcher, "25");
        String subscribers = activity.getString(R.string.durec_number_subscriber, "41");
        waitFor(() -> subscribe.isEnabled() && watching.equals(text(activity, R.id.live_detail_number))
                && subscribers.equals(text(activity, R.id.live_detail_author_subscribe_number)));
        assertEquals(watching, text(activity, R.id.live_detail_number));
        assertEquals(subscribers, text(activity, R.id.live_detail_author_subscribe_number));
        assertEquals(activity.getString(R.string.durec_common_subscribe), subscribe.getText().toString());
        subscribe.performClick();

        String subscribed = activity.getString(R.string.durec_common_subscribed);
        waitFor(() -> subscribed.equals(subscribe.getText().toString()));
        assertEquals(subscribed, subscribe.getText().toString());
        assertEquals(1, server.getSubscriptions().size());
        assertEquals("UC_other_channel", server.getSubscriptions().get(0).getJSONObject("snippet")
                .getJSONObject("resourceId").getString("channelId"));
        String oneMore = activity.getString(R.string.durec_number_subscriber, "42");
        assertEquals(oneMore, text(activity, R.id.live_detail_author_subscribe_number));

        // the channel's count is the stand-in's: another visit shows the new subscriber
        LiveDetailActivity again = open("other_live", true, "UC_other_channel");
        waitFor(() -> oneMore.equals(text(again, R.id.live_detail_author_subscribe_number)));
        assertEquals(oneMore, text(again, R.id.live_detail_author_subscribe_number));
    }

    /** Lays the list out on a screen wide and tall enough for all its rows. */
    private static void laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }

    private static List<String> commentTexts(RecyclerView list) {
        laidOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.normal_item_comment_text);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theRecordingOfALiveListsItsCommentsAndACommentPostedFromThePage() throws Exception {
        server.addVideo("recorded_live", YouTubeApiServer.CHANNEL_ID, "Evening run", false, 1200, 0);
        server.addComment("recorded_live", null, "Ann", "what a run");
        LiveDetailActivity activity = open("recorded_live", false, YouTubeApiServer.CHANNEL_ID);
        RecyclerView comments = activity.findViewById(R.id.playback_comment_recycle_view);
        String views = activity.getString(R.string.durec_number_view, "1200");
        waitFor(() -> comments.getAdapter() != null && commentTexts(comments).contains("what a run")
                && views.equals(text(activity, R.id.live_detail_number)));
        assertEquals(Collections.singletonList("what a run"), commentTexts(comments));
        assertEquals(views, text(activity, R.id.live_detail_number));

        EditText edit = activity.findViewById(R.id.comment_edittext);
        edit.performClick(); // signs in to comment
        edit.setText("see you tomorrow");
        activity.findViewById(R.id.comment_send_btn).performClick();
        waitFor(() -> commentTexts(comments).contains("see you tomorrow"));
        assertEquals(Arrays.asList("see you tomorrow", "what a run"), commentTexts(comments));

        // the comments are the stand-in's: another visit lists both
        RecyclerView again = open("recorded_live", false, YouTubeApiServer.CHANNEL_ID).findViewById(R.id.playback_comment_recycle_view);
        waitFor(() -> again.getAdapter() != null && commentTexts(again).size() == 2);
        assertEquals(Arrays.asList("see you tomorrow", "what a run"), commentTexts(again));
    }

    @Test
    public void aCommentWhoseAuthorHasNoChannelIdIsListedOnTheRecordingsPage() throws Exception {
        server.addVideo("recorded_run", YouTubeApiServer.CHANNEL_ID, "Evening run", false, 300, 0);
        server.addComment("recorded_run", null, "Ann", "great pace").getJSONObject("snippet").remove("authorChannelId");
        LiveDetailActivity activity = open("recorded_run", false, YouTubeApiServer.CHANNEL_ID);
        RecyclerView comments = activity.findViewById(R.id.playback_comment_recycle_view);
        waitFor(() -> comments.getAdapter() != null && commentTexts(comments).contains("great pace"));
        assertEquals(Collections.singletonList("great pace"), commentTexts(comments));
    }

    @Test
    public void backWhileTheLiveLoadsOpensNoPageWhenItHasLoaded() throws Exception {
        server.addVideo("noon_live", YouTubeApiServer.CHANNEL_ID, "Noon run", true, 900, 25);
        Intent intent = new Intent(app, LiveDetailActivity2.class).putExtra("videoId", "noon_live");
        synchronized (server) { // the stand-in answers once the user has left the loading screen
            Robolectric.buildActivity(LiveDetailActivity2.class, intent).setup().get().onBackPressed();
        }
        long until = System.currentTimeMillis() + 3000;
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || System.currentTimeMillis() > until);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unsubscribingWhileAnotherChannelIsCheckedDeletesTheUnsubscribedChannelsSubscription() throws Exception {
        boolean[] in = {false};
        YouTubeLoginManager.getInstance(app).requestLogin(new CountCallback() {
            public void onReset() { in[0] = true; }
            public void onCount(int count) { }
        });
        waitFor(() -> in[0]);
        YouTubeApi.refreshService();
        SubscribeManager.SubscribeCallback none = new SubscribeManager.SubscribeCallback() {
            public void onSubscribed(String channelId) { }
            public void onResult(boolean ownChannel) { }
        };
        int before = server.getSubscriptions().size();
        SubscribeManager.subscribe("UC_left", none);
        waitFor(() -> server.getSubscriptions().size() == before + 1);
        SubscribeManager.subscribe("UC_kept", none);
        waitFor(() -> server.getSubscriptions().size() == before + 2);
        // the unsubscribe's check finds its channel's subscription, then another page's check
        // finds its own, both before the main thread takes their answers
        SubscribeManager.unsubscribe("UC_left", none);
        Thread.sleep(1000);
        SubscribeManager.checkOwnChannel("UC_kept", new SubscribeManager.CheckCallback() {
            public void onResult(boolean subscribed) { }
            public void onFailure() { }
        });
        Thread.sleep(1000);
        waitFor(() -> server.getSubscriptions().size() == before + 1);
        assertEquals("UC_kept", server.getSubscriptions().remove(before).getJSONObject("snippet")
                .getJSONObject("resourceId").getString("channelId"));
    }

    @Test
    public void unsubscribingWhenTheCheckFailsOnTheNetworkKeepsTheChannelSubscribed() throws Exception {
        server.addChannel("UC_flaky", "Flaky Channel", 3);
        server.addVideo("flaky_live", "UC_flaky", "Evening run", true, 900, 25);
        LiveDetailActivity activity = open("flaky_live", true, "UC_flaky");
        TextView subscribe = activity.findViewById(R.id.live_detail_subscribe_btn);
        waitFor(subscribe::isEnabled);
        subscribe.performClick();
        String subscribed = activity.getString(R.string.durec_common_subscribed);
        waitFor(() -> subscribed.equals(subscribe.getText().toString()));
        int before = server.getSubscriptions().size();
        openLive(); // another live page, opened over it and closed
        page.pause().stop().destroy();

        String root = System.getProperty("youtube.api.root");
        System.setProperty("youtube.api.root", "http://127.0.0.1:1/"); // the network fails
        YouTubeApi.refreshService();
        String failed = app.getString(R.string.durec_fail_to_cancel_subscribe);
        try {
            subscribe.performClick();
            waitFor(subscribe::isEnabled);
        } finally {
            System.setProperty("youtube.api.root", root);
            YouTubeApi.refreshService();
        }
        assertEquals(failed, RecorderTestSupport.latestToast());
        assertEquals(subscribed, subscribe.getText().toString());
        assertEquals(before, server.getSubscriptions().size());
    }

    /** Taps home's dialog of a new day, from these entries of the data pipe's type 21 (release id); what it starts. */
    private Intent tapHomeDialog(File pipe, String entries) throws Exception {
        Files.write(new File(pipe, "5ab4c2a084aed80b6b76b607").toPath(), entries.getBytes(StandardCharsets.UTF_8));
        HomePagePrefs.setLastShowTime(0); // last shown on another day
        Robolectric.buildActivity(HomeActivity.class).setup();
        Robolectric.buildActivity(DialogActivity.class, HomeLiveButtonTest.started(DialogActivity.class)).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.home_page_activity_image).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** A dialog entry for every user, with this picture, jumping to a screen of the app with these extras. */
    private String jumpEntry(File picture, String screen, String extras) {
        return "{\"imageUrl\":\"" + picture + "\",\"showTimes\":9,\"target\":3,\"action\":{\"jump\":{\"package\":\""
                + app.getPackageName() + "\",\"className\":\"" + screen + "\",\"extras\":[" + extras + "]}}}";
    }

    @Test
    public void homesDialogOpensTheAppsScreensItJumpsToAndDropsAScreenTheAppLacks() throws Exception {
        server.addVideo("morning_live", YouTubeApiServer.CHANNEL_ID, "Morning run", true, 900, 25);
        server.addChatMessage("Ann", "morning");
        File pipe = Files.createTempDirectory("datapipe").toFile();
        File picture = new File(pipe, "banner.png");
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", picture);
        System.setProperty("datapipe.dir", pipe.getPath());
        try {
            Robolectric.buildActivity(HomeActivity.class).setup(); // the first run shows no dialog
            Intent live = tapHomeDialog(pipe, "[" + jumpEntry(picture, LiveDetailActivity2.class.getName(),
                    "{\"key\":\"videoId\",\"type\":\"string\",\"value\":\"morning_live\"},{\"key\":\"liveChatId\","
                            + "\"type\":\"string\",\"value\":\"" + YouTubeApiServer.CHAT_ID + "\"}") + "]");
            assertEquals(new ComponentName(app, LiveDetailActivity2.class), live.getComponent());
            Robolectric.buildActivity(LiveDetailActivity2.class, live).setup();
            LiveDetailActivity page = Robolectric.buildActivity(LiveDetailActivity.class,
                    HomeLiveButtonTest.started(LiveDetailActivity.class)).setup().get();
            RecyclerView chat = page.findViewById(R.id.durec_live_chat_list);
            String watching = page.getString(R.string.durec_number_watcher, "25");
            int messages = server.getChat().size();
            waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getItemCount() > messages
                    && watching.equals(text(page, R.id.live_detail_number)));
            assertEquals("Morning run", text(page, R.id.live_detail_title));
            assertEquals(watching, text(page, R.id.live_detail_number));
            assertEquals(messages + 1, chat.getAdapter().getItemCount());

            // the next day an entry for a screen that the app lacks is dropped and the promotion's shows
            Intent promotion = tapHomeDialog(pipe, "[" + jumpEntry(picture, "com.tordefen.screenrecorder.NoSuchActivity", "")
                    + "," + jumpEntry(picture, PromotionActivity.class.getName(),
                    "{\"key\":\"promotion_name\",\"type\":\"string\",\"value\":\"summer\"}") + "]");
            assertEquals(new ComponentName(app, PromotionActivity.class), promotion.getComponent());
            Robolectric.buildActivity(PromotionActivity.class, promotion).setup();
        } finally {
            System.clearProperty("datapipe.dir");
        }
    }
}
