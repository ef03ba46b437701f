package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The caption screen checks the video with the device's frame decoder when it resumes; the player
 * then opens the video as the screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCaptionActivityTest {

    private AddCaptionActivity open(VideoEditInfo info) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        AddCaptionActivity.launch(app, info.videoPath);
        AddCaptionActivity activity = Robolectric.buildActivity(AddCaptionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 1280, 720);
        return activity;
    }

    private static VideoEditInfo.CaptionItem caption(String text, long start, long end) {
        VideoEditInfo.CaptionItem item = new VideoEditInfo.CaptionItem();
        item.text = text;
        item.startTime = start;
        item.endTime = end;
        item.textSizeRatio = 0.05f;
        item.centerX = 0.5f;
        item.centerY = 0.5f;
        return item;
    }

    @Test
    public void addedCaptionIsStoredWithItsTimes() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        AddCaptionActivity activity = open(info);
        // the timeline's needle follows the player to 1s
        activity.<SnippetSeekBarContainer>findViewById(R.id.durec_caption_snippetbar_container)
                .setSnippetSeekBarCenterValue(1000);
        activity.findViewById(R.id.durec_caption_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.durec_caption_dialog_edittext)).setText("Hello");
        dialog.findViewById(R.id.content_panel).findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        List<VideoEditInfo.CaptionItem> saved = EditInfoHolder.getEditInfo().captionInfo.captions;
        assertEquals(1, saved.size());
        assertEquals("Hello", saved.get(0).text);
        assertEquals(1000, saved.get(0).startTime);
        assertEquals(3000, saved.get(0).endTime);
        assertTrue(activity.isFinishing());
    }

    private static void addCaption(AddCaptionActivity activity, long needle, String text) {
        activity.<SnippetSeekBarContainer>findViewById(R.id.durec_caption_snippetbar_container)
                .setSnippetSeekBarCenterValue(needle);
        activity.findViewById(R.id.durec_caption_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.durec_caption_dialog_edittext)).setText(text);
        dialog.findViewById(R.id.content_panel).findViewById(R.id.pos_btn).performClick();
    }

    @Test
    public void twoCaptionsAreAddedSideBySideOnATrimmedVideo() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = 1000;
        info.trimRange.end = 6000;
        AddCaptionActivity activity = open(info);
        // the bar shows the trimmed video, 0 to 5s
        addCaption(activity, 1500, "first");
        addCaption(activity, 3600, "second");
        activity.findViewById(R.id.durec_save).performClick();

        // stored in the time of the source video
        List<VideoEditInfo.CaptionItem> saved = EditInfoHolder.getEditInfo().captionInfo.captions;
        assertEquals(2, saved.size());
        assertEquals("first", saved.get(0).text);
        assertEquals(2500, saved.get(0).startTime);
        assertEquals(4500, saved.get(0).endTime);
        assertEquals("second", saved.get(1).text);
        assertEquals(4600, saved.get(1).startTime);
        assertEquals(6000, saved.get(1).endTime);
    }

    @Test
    public void editingTheCaptionUnderTheNeedleChangesItsText() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.captionInfo = new VideoEditInfo.ProjectCaptions();
        info.captionInfo.captions = new ArrayList<>();
        info.captionInfo.captions.add(caption("old", 2000, 5000));
        AddCaptionActivity activity = open(info);
        activity.<SnippetSeekBarContainer>findViewById(R.id.durec_caption_snippetbar_container)
                .setSnippetSeekBarCenterValue(3000);
        activity.findViewById(R.id.durec_caption_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.durec_caption_dialog_edittext);
        assertEquals("old", text.getText().toString());
        text.setText("new");
        dialog.findViewById(R.id.content_panel).findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        List<VideoEditInfo.CaptionItem> saved = EditInfoHolder.getEditInfo().captionInfo.captions;
        assertEquals(1, saved.size());
        assertEquals("new", saved.get(0).text);
        assertEquals(2000, saved.get(0).startTime);
        assertEquals(5000, saved.get(0).endTime);
    }

    @Test
    public void captionsOutsideTrimOrUnderASecondInItAreDropped() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = 1000;
        info.trimRange.end = 6000;
        info.captionInfo = new VideoEditInfo.ProjectCaptions();
        info.captionInfo.captions = new ArrayList<>();
        info.captionInfo.captions.add(caption("kept", 2000, 4000));
        info.captionInfo.captions.add(caption("short", 5500, 8000));
        info.captionInfo.captions.add(caption("after", 7000, 9000));
        AddCaptionActivity activity = open(info);
        activity.findViewById(R.id.durec_save).performClick();

        List<VideoEditInfo.CaptionItem> saved = EditInfoHolder.getEditInfo().captionInfo.captions;
        assertEquals(1, saved.size());
        assertEquals("kept", saved.get(0).text);
        assertEquals(2000, saved.get(0).startTime);
        assertEquals(4000, saved.get(0).endTime);
    }

    @Test
    public void captionsKeptOnATrimmedRecordingKeepTheirTextWhenShownAtTheNeedle() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 3000).getPath();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = 500;
        info.trimRange.end = 2800;
        info.captionInfo = new VideoEditInfo.ProjectCaptions();
        info.captionInfo.captions = new ArrayList<>();
        info.captionInfo.captions.add(caption("first", 500, 1500));
        info.captionInfo.captions.add(caption("second", 1700, 2800));
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        AddCaptionActivity.launch(app, info.videoPath);
        AddCaptionActivity activity = Robolectric.buildActivity(AddCaptionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 10 && activity.findViewById(R.id.edit_video_loading).getVisibility() != View.GONE; i++) {
            EditTestSupport.settle();
        }
        // the player showed the trim's first frame, under the first caption; the needle then enters the second
        activity.<SnippetSeekBarContainer>findViewById(R.id.durec_caption_snippetbar_container)
                .setSnippetSeekBarCenterValue(1700);
        activity.findViewById(R.id.durec_save).performClick();

        List<VideoEditInfo.CaptionItem> saved = EditInfoHolder.getEditInfo().captionInfo.captions;
        assertEquals(2, saved.size());
        assertEquals("first", saved.get(0).text);
        assertEquals("second", saved.get(1).text);
    }

    @Test
    public void previewShowsTheCaptions() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.captionInfo = new VideoEditInfo.ProjectCaptions();
        info.captionInfo.captions = new ArrayList<>();
        info.captionInfo.captions.add(caption("kept", 2000, 4000));
        AddCaptionActivity activity = open(info);
        activity.findViewById(R.id.durec_caption_preview).performClick();
        Activity preview = Robolectric.buildActivity(VideoEditPreviewActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        EditTestSupport.prepare(preview.findViewById(R.id.durec_video_edit_preview_player),
                info.videoPath, 10000, 1280, 720);

        assertEquals("kept", EditTestSupport.previewCaptionAt(preview, 2500));
    }
}
