package com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend.waitFor;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.ChannelInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;



/** A channel's page lists that channel's past lives from the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelVideosActivityTest {
    @Rule
    public final PortalBackend portal = new PortalBackend();

    private static JSONObject live(String channelId, String videoId) throws Exception {
        return new JSONObject().put("channelId", channelId).put("channelName", "Name " + channelId)
                .put("channelAvatarUrl", "").put("videoId", videoId).put("videoTitle", "Past " + videoId)
                .put("platform", 1).put("living", 0).put("gameId", 3);
    }

    public static ChannelVideosActivity open(String channelId) {
        ChannelInfo info = new ChannelInfo();
        info.channelId = channelId;
        info.channelName = "Name " + channelId;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChannelVideosActivity.start(host, info);
        return Robolectric.buildActivity(ChannelVideosActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void listsThePastLivesOfTheChannel() throws Exception {
        portal.server().addLive(live("chA", "a1"));
        portal.server().addLive(live("chB", "b1"));
        portal.server().addLive(live("chA", "a2"));
        ChannelVideosActivity activity = open("chA");
        RecyclerView list = activity.findViewById(R.id.channel_feed_recycle_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.channel_feed_empty_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channel_info).getVisibility());
    }

    @Test
    public void channelWithoutLivesShowsTheEmptyTip() throws Exception {
        portal.server().addLive(live("chB", "b1"));
        ChannelVideosActivity activity = open("chA");
        View empty = activity.findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channel_feed_empty_view).getVisibility());
    }
}
