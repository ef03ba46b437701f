package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend.waitFor;

import android.support.v4.app.FragmentActivity;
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
 * The live feed (categories, then the lives of the selected one) against the portal stand-in.
 * Nothing in the app hosts this fragment yet, so the test hosts it in a plain activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoFragmentTest {
    @Rule
    public final PortalBackend portal = new PortalBackend();
    private View root;

    private void open() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LiveVideoFragment fragment = LiveVideoFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        root = fragment.getView();
    }

    private RecyclerView list(int id) {
        return root.findViewById(id);
    }

    private static int count(RecyclerView view) {
        return view.getAdapter() == null ? -1 : view.getAdapter().getItemCount();
    }

    private static JSONObject live(int gameId, String videoId) throws Exception {
        return new JSONObject().put("gameId", gameId).put("videoId", videoId).put("platform", 1)
                .put("videoTitle", "Live " + videoId).put("living", 1).put("channelId", "ch" + videoId)
                .put("channelName", "Channel " + videoId);
    }

    @Test
    public void showsCategoriesByOrderAndLivesOfTheSelectedOne() throws Exception {
        portal.server().addGame(new JSONObject().put("id", 7).put("name", "Shooter").put("order", 2));
        portal.server().addGame(new JSONObject().put("id", 3).put("name", "Puzzle").put("order", 1));
        portal.server().addLive(live(3, "a"));
        portal.server().addLive(live(3, "b"));
        portal.server().addLive(live(7, "c"));
        open();
        RecyclerView videos = list(R.id.durec_live_video_recycle_view);
        RecyclerView categories = list(R.id.durec_live_video_category_recycle_view);
        waitFor(() -> count(videos) == 2);

        assertEquals(2, count(videos));
        assertEquals(View.VISIBLE, videos.getVisibility());
        assertEquals(2, count(categories));
        TextView first = categories.getChildAt(0).findViewById(R.id.category_name_item);
        assertEquals("Puzzle", first.getText().toString());

        categories.getChildAt(1).findViewById(R.id.category_name_item).performClick();
        waitFor(() -> count(videos) == 1);
        assertEquals(1, count(videos));
        assertEquals(View.VISIBLE, videos.getVisibility());
    }

    @Test
    public void failedLoadShowsRetryAndRetryLoadsAgain() throws Exception {
        portal.server().stop();
        open();
        View retry = root.findViewById(R.id.try_view);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());

        portal.restart();
        portal.server().addGame(new JSONObject().put("id", 3).put("name", "Puzzle").put("order", 1));
        portal.server().addLive(live(3, "a"));
        RecyclerView videos = list(R.id.durec_live_video_recycle_view);
        retry.findViewById(R.id.refresh).performClick();
        waitFor(() -> count(videos) == 1);
        assertEquals(1, count(videos));
        assertTrue(root.findViewById(R.id.live_video_empty_view).getVisibility() != View.VISIBLE);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        portal.server().addGame(new JSONObject().put("id", 3).put("name", "Puzzle").put("order", 1));
        for (int i = 0; i < 12; i++) {
            portal.server().addLive(live(3, "v" + i));
        }
        open();
        RecyclerView videos = list(R.id.durec_live_video_recycle_view);
        waitFor(() -> count(videos) == 10);
        assertEquals(10, count(videos));

        videos.scrollBy(0, 100000);
        waitFor(() -> count(videos) == 12);
        assertEquals(12, count(videos));
    }
}
