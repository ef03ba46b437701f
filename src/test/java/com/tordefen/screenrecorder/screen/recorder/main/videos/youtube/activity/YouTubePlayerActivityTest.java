package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.FeedVideo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.VideoListCache;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.DuYouTubePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The YouTube player screen opened from the video feed with its playlist, as the feed opens it.
 * The player is the stand-in for the YouTube player library.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubePlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void wifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static FeedVideo video(int id) {
        FeedVideo video = new FeedVideo();
        video.videoId = id;
        video.name = "Video " + id;
        video.videoUrl = "https://www.youtube.com/watch?v=v" + id;
        video.imageUrl = "";
        return video;
    }

    private Intent feedIntent() {
        ArrayList<FeedVideo> list = new ArrayList<>();
        list.add(video(1));
        list.add(video(2));
        list.add(video(3));
        return new Intent("com.tordefen.screenrecorder.editor.VIEW_YOUTUBE_VIDEO",
                Uri.parse("https://www.youtube.com/watch?v=v2"), app, YouTubePlayerActivity.class)
                .putExtra("from", "videoFeed").putExtra("labelName", "Games").putExtra("video_id", 2)
                .putExtra("playlist_key", VideoListCache.putList(list)).putExtra("play_index", 1);
    }

    private View find(YouTubePlayerActivity activity, int id) {
        View view = activity.findViewById(id);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view == null) {
                view = window.findViewById(id);
            }
        }
        return view;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void installYouTube() {
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
    }

    @Test
    public void playsThePickedFeedVideoAndNextMovesOnThroughThePlaylist() {
        installYouTube();
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class,
                feedIntent()).setup().get();
        idle();
        TextView title = activity.findViewById(R.id.youtube_video_title);
        assertEquals("Video 2", title.getText().toString());
        DuYouTubePlayer player = activity.findViewById(R.id.durec_youtube_player);
        assertTrue(player.isPlaying());

        View next = find(activity, R.id.media_controller_next);
        assertNotNull(next);
        next.performClick();
        idle();
        assertEquals("Video 3", title.getText().toString());
        assertTrue(player.isPlaying());
    }

    @Test
    public void withoutTheYouTubeAppTheVideoIsHandedToAnotherApp() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "com.android.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/watch?v=v2")), browser);
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class,
                feedIntent()).create().get();
        assertTrue(activity.isFinishing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=v2", open.getDataString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aCardsVideoPlaysInAVideoShapedAreaAboveItsTitleAndFillsTheScreenInFullScreen() {
        installYouTube();
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class,
                new Intent("com.tordefen.screenrecorder.editor.VIEW_YOUTUBE_VIDEO",
                        Uri.parse("https://www.youtube.com/watch?v=c1"), app, YouTubePlayerActivity.class)).setup().get();
        idle();
        View player = activity.findViewById(R.id.durec_youtube_player);
        assertEquals(720, player.getWidth());
        assertEquals(405, player.getHeight());
        assertEquals(405, activity.findViewById(R.id.durec_youtube_content).getTop());

        find(activity, R.id.media_controller_full_screen).performClick();
        idle();
        assertEquals(activity.getWindow().getDecorView().getHeight(), player.getHeight());
    }

    @Test
    public void onlyAUsersVideoShowsTheUserCardWithTheNameAndCount() {
        installYouTube();
        Intent card = new Intent("com.tordefen.screenrecorder.editor.VIEW_YOUTUBE_VIDEO",
                Uri.parse("https://www.youtube.com/watch?v=c1"), app, YouTubePlayerActivity.class)
                .putExtra("title", "Ferry").putExtra("description", "Over the fjord");
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class,
                new Intent(card)).setup().get();
        assertEquals("Ferry", ((TextView) activity.findViewById(R.id.youtube_video_title)).getText().toString());
        assertEquals("Over the fjord", ((TextView) activity.findViewById(R.id.youtube_video_desc)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.user_card).getVisibility());

        activity = Robolectric.buildActivity(YouTubePlayerActivity.class, card.putExtra("from", "userVideo")
                .putExtra("userName", "Ada").putExtra("videoCount", 7)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_card).getVisibility());
        assertEquals("Ada", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        assertEquals("7 videos", ((TextView) activity.findViewById(R.id.user_video_count)).getText().toString());
    }
}
