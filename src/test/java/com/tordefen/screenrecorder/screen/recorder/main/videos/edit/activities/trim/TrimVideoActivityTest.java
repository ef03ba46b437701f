package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The trim screen reads the video's length and its thumbnails with the device's frame decoder when
 * it resumes; the player then opens the video as the screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimVideoActivityTest {

    private TrimVideoActivity open(VideoEditInfo info, int mode, int left, int right) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        TrimVideoActivity.start(app, info.videoPath, mode);
        TrimVideoActivity activity = Robolectric.buildActivity(TrimVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 1280, 720);
        RangeSeekBar bar = activity.findViewById(R.id.trim_range_seek_bar);
        // the bar places its cursors when it is first drawn
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        bar.setRightCursorValue(right);
        bar.setLeftCursorValue(left);
        return activity;
    }

    private static VideoEditInfo withMusic() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.musicInfo = new VideoEditInfo.MusicInfo();
        info.musicInfo.items = new ArrayList<>();
        VideoEditInfo.MusicItem item = new VideoEditInfo.MusicItem();
        item.startTime = 3000;
        item.endTime = 6000;
        info.musicInfo.items.add(item);
        return info;
    }

    @Test
    public void trimStoresKeptRangeAndMovesMusicWithTheVideo() throws Exception {
        TrimVideoActivity activity = open(withMusic(), 1, 2000, 8000);
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo saved = EditInfoHolder.getEditInfo();
        assertEquals(2000, saved.trimRange.start);
        assertEquals(8000, saved.trimRange.end);
        // music over 3000..6000 of the video now starts 2000 into the kept part
        assertEquals(1000, saved.musicInfo.items.get(0).startTime);
        assertEquals(4000, saved.musicInfo.items.get(0).endTime);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordingFromHomeLeavesLoadingOnceItsThumbnailsAreRead() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 3000).getPath();
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        TrimVideoActivity.start(app, info.videoPath, 1);
        TrimVideoActivity activity = Robolectric.buildActivity(TrimVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // the ten thumbnails are decoded one frame at a time before the player opens the video
        for (int i = 0; i < 10 && activity.findViewById(R.id.edit_video_loading).getVisibility() != View.GONE; i++) {
            EditTestSupport.settle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.edit_video_loading).getVisibility());
    }

    @Test
    public void removeMiddleStoresCutAndMovesLaterMusicForward() throws Exception {
        TrimVideoActivity activity = open(withMusic(), 0, 1000, 2500);
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo saved = EditInfoHolder.getEditInfo();
        assertNull(saved.trimRange);
        assertEquals(1000, saved.removeMidRange.start);
        assertEquals(2500, saved.removeMidRange.end);
        assertEquals(1500, saved.musicInfo.items.get(0).startTime);
        assertEquals(4500, saved.musicInfo.items.get(0).endTime);
    }

    @Test
    public void removeMiddleLeavingUnderASecondIsRefused() throws Exception {
        TrimVideoActivity activity = open(withMusic(), 0, 300, 9800);
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().removeMidRange);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.durec_subtitle_duration_limit_prompt),
                EditTestSupport.toastText());
    }

    @Test
    public void confirmedPreviewSavesTheTrim() throws Exception {
        TrimVideoActivity activity = open(withMusic(), 1, 2000, 8000);
        activity.findViewById(R.id.trim_preview_btn).performClick();
        // the preview shows the range without storing it yet
        assertNull(EditInfoHolder.getEditInfo().trimRange);

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        Activity preview = Robolectric.buildActivity(VideoEditPreviewActivity.class, request.intent).setup().get();
        preview.findViewById(R.id.media_controller_save).performClick();
        assertTrue(preview.isFinishing());
        ShadowActivity previewShadow = shadowOf(preview);
        assertEquals(Activity.RESULT_OK, previewShadow.getResultCode());
        assertTrue(previewShadow.getResultIntent().getBooleanExtra("save_completed", false));

        shadow.receiveResult(request.intent, previewShadow.getResultCode(), previewShadow.getResultIntent());
        assertEquals(2000, EditInfoHolder.getEditInfo().trimRange.start);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWithAChangedRangeAsksAndGivingUpStoresNothing() throws Exception {
        TrimVideoActivity activity = open(withMusic(), 1, 2000, 8000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_panel).findViewById(R.id.neg_btn).performClick();

        assertTrue(activity.isFinishing());
        assertNull(EditInfoHolder.getEditInfo().trimRange);
    }
}
