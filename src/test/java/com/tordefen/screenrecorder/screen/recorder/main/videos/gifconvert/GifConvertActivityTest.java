package com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.GLRenderer;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Converting a video to GIF: the screen opens the video in its player, then reads its frames
 * with the device's extractor (where a file without tracks stops it).
 */
@RunWith(RobolectricTestRunner.class)
public class GifConvertActivityTest {

    @Test
    public void opensTheVideoThenReadsItsFrames() throws Exception {
        File video = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "clip.mp4", 100);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MediaNavigator.convertGif(home, video.getAbsolutePath());
        GifConvertActivity activity = Robolectric.buildActivity(GifConvertActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gif_convert_loading).getVisibility());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        DuExoGLVideoView view = EditTestSupport.find(activity.getWindow().getDecorView(), DuExoGLVideoView.class);
        Field field = DuExoGLVideoView.class.getDeclaredField("rendererCallback");
        field.setAccessible(true);
        ((GLRenderer.RendererCallback) field.get(view)).onSurfaceAvailable(new Surface(new SurfaceTexture(0)));
        EditTestSupport.settle();
        // the player prepared it; its frames are read by the device's extractor, which finds no
        // track in this file and the screen closes with the playback error
        assertEquals(View.GONE, activity.findViewById(R.id.gif_convert_loading).getVisibility());
        assertEquals(activity.getString(android.R.string.VideoView_error_text_unknown), EditTestSupport.toastText());
        assertTrue(activity.isFinishing());
    }
}
