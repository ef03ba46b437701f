package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.AddCaptionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.crop.CropVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.AddIntroOrOutroActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music.AddBGMusicActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.picture.AddBGPictureActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed.SpeedVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.CircleProgressView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    private VideoEditActivity open(String path) {
        Application app = RuntimeEnvironment.getApplication();
        VideoEditActivity.launchForVideo(app, path, "test");
        Intent launch = shadowOf(app).getNextStartedActivity();
        // Android starts only activities that the manifest declares
        assertNotNull(app.getPackageManager().resolveActivity(launch, 0));
        return Robolectric.buildActivity(VideoEditActivity.class, launch).setup().get();
    }

    @Test
    public void editorStartsFreshEditsAndOpensEachTool() throws Exception {
        VideoEditInfo old = new VideoEditInfo();
        old.rotateInfo = new VideoEditInfo.RotateInfo();
        EditInfoHolder.setEditInfo(old);
        String path = EditTestSupport.videoFile();
        VideoEditActivity activity = open(path);
        VideoEditInfo info = EditInfoHolder.getEditInfo();
        assertEquals(path, info.videoPath);
        assertNull(info.rotateInfo);

        Class<?>[] tools = {TrimVideoActivity.class, TrimVideoActivity.class, AddBGMusicActivity.class,
                AddCaptionActivity.class, AddIntroOrOutroActivity.class, AddBGPictureActivity.class,
                CropVideoActivity.class, SpeedVideoActivity.class, RotateVideoActivity.class};
        RecyclerView list = activity.findViewById(R.id.edit_video_tools);
        for (int i = 0; i < tools.length; i++) {
            EditTestSupport.tapItem(list, i, 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(tools[i].getName(), started.getComponent().getClassName());
            assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
            assertEquals(path, started.getStringExtra("extra_video_path"));
            if (i < 2) {
                assertEquals(i == 0 ? 1 : 0, started.getIntExtra("mode", -1));
            }
        }
    }

    @Test
    public void savingAnUnreadableVideoFailsAndStays() throws Exception {
        VideoEditActivity activity = open(EditTestSupport.videoFile());
        activity.findViewById(R.id.durec_save).performClick();

        assertEquals(activity.getString(R.string.durec_failed_to_edit_video), EditTestSupport.toastText());
        assertFalse(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the caption's text is measured and drawn as on a device
    public void savingATrimAndACaptionWritesTheVideo() throws Exception {
        String recording = RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 3000).getPath();
        VideoEditActivity activity = open(recording);
        EditTestSupport.settle();
        // the player prepared the video on the GL view's surface
        assertEquals(View.GONE, activity.findViewById(R.id.edit_video_loading).getVisibility());
        VideoEditInfo info = EditInfoHolder.getEditInfo();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = 1000;
        info.trimRange.end = 2000;
        VideoEditInfo.CaptionItem caption = new VideoEditInfo.CaptionItem();
        caption.text = "Hello";
        caption.endTime = 3000;
        caption.textSizeRatio = 0.05f;
        caption.centerX = 0.5f;
        caption.centerY = 0.5f;
        info.captionInfo = new VideoEditInfo.ProjectCaptions();
        info.captionInfo.captions = Collections.singletonList(caption);
        EditInfoHolder.setEditInfo(info);
        activity.findViewById(R.id.durec_save).performClick();
        VideoEditProgressView progress = EditTestSupport.find(activity.getWindow().getDecorView(),
                VideoEditProgressView.class);
        assertEquals(View.VISIBLE, progress.getVisibility());
        for (int i = 0; i < 10 && EditTestSupport.toastText() == null; i++) {
            EditTestSupport.settle();
        }
        assertEquals(activity.getString(R.string.durec_cut_toast_success), EditTestSupport.toastText());
        Intent result = shadowOf(activity).getNextStartedActivity();
        // the recording's frames of 1-2 s, from time 0
        long[] kept = Arrays.stream(RecorderTestSupport.videoTimes(recording)).filter(t -> t >= 1000000 && t < 2000000).toArray();
        long[] saved = RecorderTestSupport.videoTimes(result.getStringExtra("extra_video_path"));
        assertEquals(kept.length, saved.length);
        for (int i = 0; i < saved.length; i++) {
            assertEquals(kept[i] - kept[0], saved[i], 1000);
        }
    }

    @Test
    public void savingShowsThePercentageOfTheProgressRing() throws Exception {
        VideoEditActivity activity = open(EditTestSupport.recording());
        activity.findViewById(R.id.durec_save).performClick();
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        CircleProgressView ring = activity.findViewById(R.id.share_cutting_progress);
        assertEquals("0%", ((TextView) ring.getChildAt(0)).getText().toString());
    }

    @Test
    public void openingWithoutVideoCloses() {
        VideoEditActivity activity = open(null);
        assertEquals(activity.getString(R.string.durec_failed_to_edit_video), EditTestSupport.toastText());
        assertEquals(true, activity.isFinishing());
    }
}
