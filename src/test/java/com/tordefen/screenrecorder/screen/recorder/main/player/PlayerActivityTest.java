package com.tordefen.screenrecorder.screen.recorder.main.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.VideoView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Playing a local video: the player hands the file to the system's video view (its decoding is
 * the device's), and its share and delete buttons act on that file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private PlayerActivity play(File video) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerActivity.launch(app, video.getAbsolutePath(), "localVideo");
        final PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final VideoView view = activity.findViewById(R.id.local_player_video_view);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(view).getVideoPath() != null;
            }
        });
        return activity;
    }

    @Test
    public void playsTheGivenFileAndSharesIt() throws Exception {
        File video = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "clip.mp4", 100);
        PlayerActivity activity = play(video);
        ShadowVideoView view = shadowOf((VideoView) activity.findViewById(R.id.local_player_video_view));
        assertEquals(video.getAbsolutePath(), view.getVideoPath());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        activity.findViewById(R.id.media_controller_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertNotNull(share.findViewById(R.id.durec_share_list_recycle_view));
    }

    @Test
    public void deletingThePlayedVideoClosesThePlayer() throws Exception {
        final File video = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "clip.mp4", 100);
        final PlayerActivity activity = play(video);
        activity.findViewById(R.id.media_controller_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.pos_btn).performClick();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertFalse(video.exists());
    }
}
