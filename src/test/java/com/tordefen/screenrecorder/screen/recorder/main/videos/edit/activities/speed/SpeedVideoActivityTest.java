package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.SeekBar;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The speed screen checks the video with the device's frame decoder when it resumes; the player
 * then opens the video as the screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedVideoActivityTest {

    private SpeedVideoActivity open(VideoEditInfo info) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        SpeedVideoActivity.start(app, info.videoPath);
        SpeedVideoActivity activity = Robolectric.buildActivity(SpeedVideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 1280, 720);
        return activity;
    }

    @Test
    public void doubleSpeedIsStoredAndMusicFollowsTheFasterVideo() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.musicInfo = new VideoEditInfo.MusicInfo();
        info.musicInfo.items = new ArrayList<>();
        VideoEditInfo.MusicItem music = new VideoEditInfo.MusicItem();
        music.startTime = 6000;
        music.endTime = 8000;
        info.musicInfo.items.add(music);
        SpeedVideoActivity activity = open(info);
        // the timeline's needle follows the player to the start
        activity.<SnippetSeekBarContainer>findViewById(R.id.durec_speed_snippetbar_container)
                .setSnippetSeekBarCenterValue(0);
        activity.findViewById(R.id.left_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.speed_seek_bar)).setProgress(100);
        dialog.findViewById(R.id.content_panel).findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo saved = EditInfoHolder.getEditInfo();
        VideoEditInfo.MusicClip clip = saved.speedInfo.speedList.get(0);
        assertEquals(2f, clip.speed, 0f);
        // a new stretch runs from the needle to the end of the video
        assertEquals(0, clip.start);
        assertEquals(10000, clip.end);
        assertEquals(3000, saved.musicInfo.items.get(0).startTime);
        assertEquals(4000, saved.musicInfo.items.get(0).endTime);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingTheStretchUnderTheNeedleKeepsTheOthers() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.speedInfo = new VideoEditInfo.SpeedInfo();
        info.speedInfo.speedList = new ArrayList<>();
        info.speedInfo.speedList.add(stretch(1000, 3000, 0.5f));
        info.speedInfo.speedList.add(stretch(5000, 8000, 2f));
        SpeedVideoActivity activity = open(info);
        activity.<SnippetSeekBarContainer>findViewById(R.id.durec_speed_snippetbar_container)
                .setSnippetSeekBarCenterValue(6000);
        activity.findViewById(R.id.add_speed_delete).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo.MusicClip kept = EditInfoHolder.getEditInfo().speedInfo.speedList.get(0);
        assertEquals(1, EditInfoHolder.getEditInfo().speedInfo.speedList.size());
        assertEquals(1000, kept.start);
        assertEquals(3000, kept.end);
        assertEquals(0.5f, kept.speed, 0f);
    }

    @Test
    public void confirmingAnUnchangedHalfSpeedKeepsIt() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.speedInfo = new VideoEditInfo.SpeedInfo();
        info.speedInfo.speedList = new ArrayList<>();
        info.speedInfo.speedList.add(stretch(1000, 3000, 0.5f));
        SpeedVideoActivity activity = open(info);
        activity.<SnippetSeekBarContainer>findViewById(R.id.durec_speed_snippetbar_container)
                .setSnippetSeekBarCenterValue(2000);
        activity.findViewById(R.id.left_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.content_panel).findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        assertEquals(0.5f, EditInfoHolder.getEditInfo().speedInfo.speedList.get(0).speed, 0f);
    }

    private static VideoEditInfo.MusicClip stretch(long start, long end, float speed) {
        VideoEditInfo.MusicClip clip = new VideoEditInfo.MusicClip();
        clip.start = start;
        clip.end = end;
        clip.speed = speed;
        return clip;
    }

    @Test
    public void speedOutsideTheTrimIsDropped() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = 0;
        info.trimRange.end = 4000;
        info.speedInfo = new VideoEditInfo.SpeedInfo();
        info.speedInfo.speedList = new ArrayList<>();
        info.speedInfo.speedList.add(stretch(6000, 9000, 2f));
        SpeedVideoActivity activity = open(info);
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().speedInfo);
    }

    @Test
    public void previewHidesCaptionLeftShorterThanASecondByTheTrim() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.end = 6000;
        info.captionInfo = new VideoEditInfo.ProjectCaptions();
        info.captionInfo.captions = new ArrayList<>();
        info.captionInfo.captions.add(caption("cut short", 5500, 8000));
        info.captionInfo.captions.add(caption("whole", 1000, 3000));
        SpeedVideoActivity activity = open(info);
        activity.findViewById(R.id.right_btn).performClick();
        Activity preview = Robolectric.buildActivity(VideoEditPreviewActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        EditTestSupport.prepare(preview.findViewById(R.id.durec_video_edit_preview_player),
                info.videoPath, 10000, 1280, 720);

        assertNull(EditTestSupport.previewCaptionAt(preview, 5700));
        assertEquals("whole", EditTestSupport.previewCaptionAt(preview, 2000));
    }

    private static VideoEditInfo.CaptionItem caption(String text, long start, long end) {
        VideoEditInfo.CaptionItem item = new VideoEditInfo.CaptionItem();
        item.text = text;
        item.startTime = start;
        item.endTime = end;
        item.textSizeRatio = 0.05f;
        return item;
    }
}
