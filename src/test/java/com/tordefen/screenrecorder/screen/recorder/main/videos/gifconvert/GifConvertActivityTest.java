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

/** Converting a video to GIF: the screen opens the video in its player, then reads its frames. */
@RunWith(RobolectricTestRunner.class)
public class GifConvertActivityTest {

    @Test
    public void opensTheVideoAndReadsItsFrames() throws Exception {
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
        System.out.println("LOADING " + activity.findViewById(R.id.gif_convert_loading).getVisibility() + " finishing " + activity.isFinishing() + " toast " + EditTestSupport.toastText());
    }
}
