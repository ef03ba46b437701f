package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RotateVideoActivityTest {

    private RotateVideoActivity open(VideoEditInfo info) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        RotateVideoActivity.start(app, info.videoPath);
        RotateVideoActivity activity = EditTestSupport.start(RotateVideoActivity.class,
                shadowOf(app).getNextStartedActivity());
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 1280, 720);
        return activity;
    }

    private static VideoEditInfo video() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        return info;
    }

    @Test
    public void rotatingTwiceAndSavingStoresHalfTurn() throws Exception {
        RotateVideoActivity activity = open(video());
        activity.findViewById(R.id.rotate_btn).performClick();
        activity.findViewById(R.id.rotate_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        assertEquals(180, EditInfoHolder.getEditInfo().rotateInfo.rotation);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningToPortraitKeepsBackgroundAndItsLandscapeIntro() throws Exception {
        VideoEditInfo info = video();
        info.introOutroInfo = new VideoEditInfo.IntroOutroInfo();
        info.introOutroInfo.intro = new VideoEditInfo.ClipInfo();
        info.introOutroInfo.intro.vertical = false;
        info.background = new VideoEditInfo.BackgroundConfig();
        info.background.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        RotateVideoActivity activity = open(info);
        activity.findViewById(R.id.rotate_btn).performClick();
        // the view lays the turned video out upright
        EditTestSupport.resize(activity.getPlayer(), 720, 1280);
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo saved = EditInfoHolder.getEditInfo();
        assertEquals(90, saved.rotateInfo.rotation);
        assertNotNull(saved.background);
        // a background makes the output landscape, so a landscape intro still fits
        assertNotNull(saved.introOutroInfo);
    }

    @Test
    public void turningToPortraitWithoutBackgroundRemovesLandscapeIntro() throws Exception {
        VideoEditInfo info = video();
        info.introOutroInfo = new VideoEditInfo.IntroOutroInfo();
        info.introOutroInfo.outro = new VideoEditInfo.ClipInfo();
        info.introOutroInfo.outro.vertical = false;
        RotateVideoActivity activity = open(info);
        activity.findViewById(R.id.rotate_btn).performClick();
        EditTestSupport.resize(activity.getPlayer(), 720, 1280);
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().introOutroInfo);
        assertNotNull(IntroOutroManager.getInstance().getCurrentInfo());
    }

    @Test
    public void backToUnrotatedStoresNoRotation() throws Exception {
        VideoEditInfo info = video();
        info.rotateInfo = new VideoEditInfo.RotateInfo();
        info.rotateInfo.rotation = 270;
        RotateVideoActivity activity = open(info);
        activity.findViewById(R.id.rotate_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().rotateInfo);
    }

    @Test
    public void previewOfQuarterTurnedLandscapeVideoIsUpright() throws Exception {
        VideoEditInfo info = video();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(info.videoPath),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(info.videoPath),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(info.videoPath),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        RotateVideoActivity activity = open(info);
        activity.findViewById(R.id.rotate_btn).performClick();
        activity.findViewById(R.id.preview_btn).performClick();
        Activity preview = Robolectric.buildActivity(VideoEditPreviewActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, preview.getRequestedOrientation());
        // previewing stores nothing
        assertNull(EditInfoHolder.getEditInfo().rotateInfo);
    }
}
