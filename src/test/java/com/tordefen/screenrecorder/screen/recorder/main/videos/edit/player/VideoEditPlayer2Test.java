package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editor's player, which plays the video with its edits. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditPlayer2Test {

    @Test
    public void aVideoPreparedBeforeItsEditsAreSetStaysAtTheStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditPreviewPlayer player = new VideoEditPreviewPlayer(activity);
        activity.setContentView(player);
        player.reset();
        EditTestSupport.prepare(player, EditTestSupport.videoFile(), 10000, 1280, 720);
        assertEquals(0, player.getCurrentPosition());
    }
}
