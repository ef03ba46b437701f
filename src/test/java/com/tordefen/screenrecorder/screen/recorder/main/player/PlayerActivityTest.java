package com.tordefen.screenrecorder.screen.recorder.main.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Playing a local video: the player hands the file to the system's video view, which plays it
 * through the device's MediaPlayer, and its share and delete buttons act on that file.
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
                return view.isPlaying();
            }
        });
        return activity;
    }

    /**
     * The file's length is shown, the button shows pause while it plays, the position moves with
     * the clock, the controls hide 3 s after the play began and the end of playback comes.
     */
    @Test
    public void playsARecordingToItsEnd() throws Exception {
        File video = RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 4000);
        PlayerActivity activity = play(video);
        DuVideoView view = activity.findViewById(R.id.local_player_video_view);
        assertEquals(FileHelper.extractDuration(video.getPath()), view.getDuration());
        assertEquals("00:04", ((TextView) activity.findViewById(R.id.media_controller_total_time)).getText().toString());
        ImageView pause = activity.findViewById(R.id.media_controller_pause);
        assertEquals(R.drawable.durec_media_controller_pause_selector, shadowOf(pause.getDrawable()).getCreatedFromResId());
        int position = view.getCurrentPosition();
        RecorderTestSupport.idle(1000);
        assertEquals(position + 1000, view.getCurrentPosition());
        RecorderTestSupport.idle(2300);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.local_player_controller).getVisibility());
        RecorderTestSupport.idle(2000);
        assertTrue(view.isCompleted());
    }

    @Test
    public void playsTheGivenFileAndSharesIt() throws Exception {
        PlayerActivity activity = play(clip());
        assertEquals(5000, ((VideoView) activity.findViewById(R.id.local_player_video_view)).getDuration());

        activity.findViewById(R.id.media_controller_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertNotNull(share.findViewById(R.id.durec_share_list_recycle_view));
    }

    @Test
    public void deletingThePlayedVideoClosesThePlayer() throws Exception {
        final File video = clip();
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

    /** A video whose playback (5 s) is registered with Robolectric's MediaPlayer. */
    private static File clip() throws Exception {
        File video = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "clip.mp4", 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return video;
    }
}
