package com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoGLVideoPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Converting a video to GIF: the screen opens the video in its player, reads thumbnails of its
 * frames with the device's extractor and decoder, and saves the chosen range as a GIF.
 */
@RunWith(RobolectricTestRunner.class)
public class GifConvertActivityTest {

    private static GifConvertActivity open(File video) throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MediaNavigator.convertGif(home, video.getAbsolutePath());
        GifConvertActivity activity = Robolectric.buildActivity(GifConvertActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditTestSupport.settle();
        return activity;
    }

    @Test
    public void aFileWithoutTracksClosesTheScreen() throws Exception {
        File clip = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "clip.mp4", 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        GifConvertActivity activity = open(clip);
        // the player prepared it; the thumbnails' reader finds no track in this file and the
        // screen closes with the playback error
        assertEquals(View.GONE, activity.findViewById(R.id.gif_convert_loading).getVisibility());
        assertEquals(activity.getString(android.R.string.VideoView_error_text_unknown), EditTestSupport.toastText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesTheChosenRangeAsAGif() throws Exception {
        GifConvertActivity activity = open(RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 3000));
        // played to its end, the video plays again from its start at one tap on play
        ExoGLVideoPlayer player = activity.findViewById(R.id.gif_converter_player);
        ImageView play = activity.findViewById(R.id.exo_gl_controller_play_btn);
        RecorderTestSupport.idle(1000); // the controls fade in
        play.performClick();
        RecorderTestSupport.idle(4000);
        assertFalse(player.isPlaying());
        play.performClick();
        RecorderTestSupport.idle(1000);
        int position = player.getCurrentPosition();
        assertTrue("position " + position + " a second after the replay", position >= 900 && position < 2000);
        assertEquals("the play button's picture", R.drawable.durec_video_edit_controller_pause_selector,
                shadowOf(play.getDrawable()).getCreatedFromResId());
        // the range bar takes the video's length when it is drawn
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        RangeSeekBar bar = activity.findViewById(R.id.gif_convert_range_seek_bar);
        bar.setRightCursorValue(2000);
        bar.setLeftCursorValue(1000);
        activity.findViewById(R.id.gif_convert_btn).performClick();
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            EditTestSupport.settle();
        }
        Intent result = shadowOf(activity).getNextStartedActivity();
        ImageReader gif = ImageIO.getImageReadersByFormatName("gif").next();
        gif.setInput(ImageIO.createImageInputStream(new File(result.getStringExtra("extra_video_path"))));
        // the recording's frames of that second, one every 160 ms (the GIF's frame time) at most
        int frames = gif.getNumImages(true);
        assertTrue(frames + " frames", frames > 1 && frames <= 7);
    }
}
