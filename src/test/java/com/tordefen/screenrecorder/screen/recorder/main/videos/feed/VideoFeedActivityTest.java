package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend.waitFor;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;



/**
 * The video feed: its labels become tabs, each showing the videos of its label; a video's user row
 * opens that user's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFeedActivityTest {
    @Rule
    public final PortalBackend portal = new PortalBackend();

    private static JSONObject video(int id, int labelId, int status) throws Exception {
        return new JSONObject().put("id", id).put("labelId", labelId).put("status", status)
                .put("author", "author" + id).put("name", "Video " + id)
                .put("videoUrl", "https://www.youtube.com/watch?v=v" + id).put("imgUrl", "");
    }

    @Test
    public void labelsBecomeTabsInSeqOrderWithTheirVideos() throws Exception {
        portal.server().addLabel(new JSONObject().put("id", 1).put("name", "Games").put("seq", 2).put("status", 1));
        portal.server().addLabel(new JSONObject().put("id", 2).put("name", "Music").put("seq", 1).put("status", 1));
        portal.server().addLabel(new JSONObject().put("id", 3).put("name", "Hidden").put("seq", 0).put("status", 0));
        portal.server().addVideo(video(10, 2, 1));
        portal.server().addVideo(video(11, 2, 1));
        portal.server().addVideo(video(12, 2, 0));
        portal.server().addVideo(video(13, 1, 1));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFeedActivity.start(host, "homePage");
        VideoFeedActivity activity = Robolectric.buildActivity(VideoFeedActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        TabLayout tabs = activity.findViewById(R.id.feed_tab_layout);
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Music", tabs.getTabAt(0).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.feed_empty_view).getVisibility());

        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            list[0] = activity.findViewById(R.id.video_feed_recycle_view);
            return list[0] != null && list[0].getAdapter() != null;
        });
        // the hidden (status 0) video of the label is left out
        assertEquals(2, list[0].getAdapter().getItemCount());

        // without a behavior set by the data pipe, a video opens in the YouTube app
        waitFor(() -> list[0].getChildCount() > 0);
        list[0].getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.youtube.com/watch?v=v10", open.getDataString());
    }

    @Test
    public void onlyHiddenLabelsShowTheEmptyState() throws Exception {
        portal.server().addLabel(new JSONObject().put("id", 1).put("name", "Hidden").put("seq", 1).put("status", 0));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFeedActivity.start(host, "homePage");
        VideoFeedActivity activity = Robolectric.buildActivity(VideoFeedActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        View empty = activity.findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.feed_tab_layout)).getTabCount());
    }

    @Test
    public void aVideosUserRowOpensThatUsersScreen() throws Exception {
        portal.server().addLabel(new JSONObject().put("id", 1).put("name", "Games").put("seq", 1).put("status", 1));
        JSONObject ann = new JSONObject().put("id", 7).put("name", "Ann").put("avatarUrl", "");
        portal.server().addVideo(video(20, 1, 1).put("userInfo", ann));
        portal.server().addVideo(video(21, 1, 1).put("userInfo", new JSONObject(ann.toString())));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFeedActivity.start(host, "homePage");
        VideoFeedActivity activity = Robolectric.buildActivity(VideoFeedActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> {
            list[0] = activity.findViewById(R.id.video_feed_recycle_view);
            return list[0] != null && list[0].getChildCount() > 0;
        });
        View user = list[0].getChildAt(0).findViewById(R.id.video_feed_user_info_layout);
        assertEquals(View.VISIBLE, user.getVisibility());
        user.performClick();

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserVideoActivity.class.getName(), open.getComponent().getClassName());
        UserVideoActivity screen = Robolectric.buildActivity(UserVideoActivity.class, open).setup().get();
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        assertEquals(7, open.getIntExtra("userId", 0));
        assertEquals(2, open.getIntExtra("videoCount", 0));
    }
}
