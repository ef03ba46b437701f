/*
 * Lets the user choose a time range on a video with a two-cursor range bar over thumbnails, either
 * keeping that range (mode 1, trim) or cutting it out (mode 0, remove middle). checkIntent reads
 * the mode. isVideoValid reads the duration, places the starting cursors from any saved range and
 * loads the thumbnails. Cursor moves then seek the player. Preview writes the range into the
 * shared edit info and opens the preview screen with request code 1. An OK result from preview, or
 * the save button, runs saveAndFinish, which checks the kept length, remaps music through
 * TrimHelper, stores the range and finishes.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.trim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.media.ThumbnailGrabber;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import java.io.IOException;

public class TrimVideoActivity extends BaseVideoEditActivity implements View.OnClickListener,
        RangeSeekBar.RangeChangeListener {

    private long videoDuration = 0;
    /**
     * True until the first finished touch on the bar in this instance; showPreciseCutTipOnce
     * clears it, so the precise-cut tip is considered only once.
     */
    private boolean cutTipPending = true;
    private TextView previewButton;
    private VideoEditInfo videoEditInfo;
    private View infoBar;
    private RangeSeekBarContainer rangeSeekBarContainer;
    private RangeSeekBar rangeSeekBar;
    // 1: trim, 0: remove middle
    private int mode = 1;
    private ThumbnailGrabber thumbGrabber;
    /**
     * Starting cursor positions that hasChanges compares against; initialLeft stays 0 when no
     * saved range exists.
     */
    private int initialLeft = 0;
    private int initialRight;
    /**
     * Enabled on the player here; also passed to the preview for a mode other than 0 or 1.
     */
    private String[] renderers = new String[] {"CropRender", "RotateRender"};

    // tip
    private View tipView;
    private TextView tipText;
    /**
     * Shared by both tips; scheduleTipHide posts it 5000 ms after a tip appears.
     */
    private Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            tipView.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if super.onCreate already finished the activity, so no views are set up for
        // it.
        if (isFinishing()) {
            return;
        }
        setToolLayout(R.layout.durec_video_edit_trim_layout);
        initViews();
        videoEditInfo = EditInfoHolder.getEditInfo();
    }

    @Override
    protected void attachPlayer(VideoEditPlayer player) {
        // Only crop and rotate rendering are enabled while the range is being picked.
        player.enableRenderers(renderers);
    }

    private void initViews() {
        rangeSeekBarContainer = findViewById(R.id.trim_range_seek_bar_container);
        rangeSeekBarContainer.setRangeSeekBarContainerListener(new RangeSeekBarContainer.ContainerListener() {
            @Override
            public void onCursorSelected(boolean isClicked) {
                TrimReport.reportSliderClick();
            }

            @Override
            public void onTimeSelected(boolean isClicked, int time) {
            }
        });
        rangeSeekBar = findViewById(R.id.trim_range_seek_bar);
        rangeSeekBar.setMaskMode(mode);
        rangeSeekBar.addRangeListener(this);
        rangeSeekBar.setInteraction(new RangeSeekBar.InteractionListener() {
            @Override
            public void onTouchFinished() {
                TrimReport.reportSlider();
                // The precise-cut tip is tied to the end of a drag on the bar.
                showPreciseCutTipOnce();
            }
        });
        infoBar = findViewById(R.id.cut_seekbar_infobar);
        previewButton = findViewById(R.id.trim_preview_btn);
        previewButton.setOnClickListener(this);
    }

    @Override
    protected boolean checkIntent(Intent intent) {
        // A missing extra means trim; any value other than 1 or 0 makes the intent invalid.
        mode = intent.getIntExtra("mode", 1);
        return mode == 1 || mode == 0;
    }

    @Override
    protected boolean isVideoValid(String path) {
        // Used below as the default right cursor and, in loadThumbnails, as the bar's maximum.
        videoDuration = FileHelper.extractDuration(path);
        // The initial cursors come from the saved range for the current mode, else span the whole
        // video; hasChanges compares against these values.
        if (mode == 1) {
            if (videoEditInfo.trimRange != null) {
                initialLeft = (int)videoEditInfo.trimRange.start;
                initialRight = (int)videoEditInfo.trimRange.end;
            } else {
                initialRight = (int) videoDuration;
            }
        } else if (mode == 0) {
            if (videoEditInfo.removeMidRange != null) {
                initialLeft = (int)videoEditInfo.removeMidRange.start;
                initialRight = (int)videoEditInfo.removeMidRange.end;
            } else {
                initialRight = (int) videoDuration;
            }
        }
        boolean valid;
        try {
            initRenderer(path);
            loadThumbnails();
            valid = true;
            // The first-run tip appears only after the grabber and thumbnails are set up, that is,
            // only for an accepted video.
            showFirstRunTip();
        } catch (IOException e) {
            // Only an IOException from setting up the grabber marks the video invalid.
            valid = false;
        }
        return valid;
    }

    @Override
    protected void initTimeRenderFlags() {
        VideoEditPlayer player = getPlayer();
        // Time flags are 0 in this editor; openPreview passes 2 for trim and 4 for remove middle.
        player.setTimeRenderFlags(0);
    }

    private void initRenderer(String path) throws IOException {
        thumbGrabber = new ThumbnailGrabber();
        int maxSnippetWidth = getResources().getDimensionPixelOffset(R.dimen.durec_trim_snippet_min_side_max_width);
        thumbGrabber.setGrabMaxSmallWidth(maxSnippetWidth);
        thumbGrabber.setVideoPath(path);
    }

    private void loadThumbnails() {
        rangeSeekBar.setMax((int)videoDuration);
        rangeSeekBar.setPendingValues(initialLeft, initialRight);
        rangeSeekBar.clearThumbnails();
        // ten thumbnails over the whole video, timestamps in microseconds
        for (long i = 0; i < videoDuration * 1000; i += videoDuration * 1000 / 10) {
            Bitmap bitmap = thumbGrabber.getThumbnailBitmapAt(i, false);
            rangeSeekBar.addThumbnail(bitmap);
        }
        if (thumbGrabber != null) {
            thumbGrabber.releaseThumbGrabber();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            openPreview();
        }
    }

    private void openPreview() {
        int timeRenderFlags = 2;
        // The kept length is checked before anything is written, so a cut that fails the check
        // never reaches the preview.
        if (!isKeptLengthValid()) {
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        // The range is written straight into the edit info without TrimHelper; music is remapped
        // only in applyRangeToEditInfo on save.
        VideoEditInfo editInfo = EditInfoHolder.getEditInfo();
        editInfo.videoPath = getVideoPath();
        String[] pendingRenderers;
        int startValue = rangeSeekBar.getLeftCursorValue();
        int endValue = rangeSeekBar.getRightCursorValue();
        String modeTag;
        String trackEvent;
        if (this.mode == 0) {
            pendingRenderers = new String[] {"CropRender", "RotateRender"};
            if (editInfo.removeMidRange == null) {
                editInfo.removeMidRange = new VideoEditInfo.CutRange();
            }
            editInfo.removeMidRange.start = startValue;
            editInfo.removeMidRange.end = endValue;
            modeTag = "removeMid";
            // 4 marks remove middle; trim keeps the default of 2 set above.
            timeRenderFlags = 4;
            trackEvent = "removemid";
        } else if (this.mode == 1) {
            pendingRenderers = new String[] {"CropRender", "RotateRender"};
            if (editInfo.trimRange == null) {
                editInfo.trimRange = new VideoEditInfo.TimeRange();
            }
            editInfo.trimRange.start = startValue;
            editInfo.trimRange.end = endValue;
            modeTag = "trim";
            trackEvent = "trim";
        } else {
            pendingRenderers = renderers;
            timeRenderFlags = 0;
            modeTag = "";
            trackEvent = "";
        }
        // result with request code 1 arrives in onActivityResult
        VideoEditPreviewActivity.launch(this, editInfo, pendingRenderers, 1, modeTag, timeRenderFlags);
        TrimReport.reportPreviewVideo(trackEvent);
    }

    @Override
    protected void onSaveClicked() {
        saveAndFinish();
        if (mode == 1) {
            TrimReport.reportConfirmVideo("trim_edit");
        } else if (mode == 0) {
            TrimReport.reportConfirmVideo("removemid_edit");
        }
    }

    private void saveAndFinish() {
        // The same check as in preview; on failure the toast shows and the activity stays open.
        if (!isKeptLengthValid()) {
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        VideoEditInfo result = applyRangeToEditInfo();
        EditInfoHolder.setEditInfo(result);
        finish();
    }

    private boolean isKeptLengthValid() {
        // In remove-middle mode the kept length is the part before the left cursor plus the part
        // after the right one. With max 10000, left 500 and right 9800, it keeps 500 + 200 = 700,
        // which is under 1000, so the check fails. Trim mode is never rejected here.
        int max = rangeSeekBar.getMax();
        int trimmedTimePre = rangeSeekBar.getLeftCursorValue();
        int trimmedTimeLast = rangeSeekBar.getRightCursorValue();
        // removing the middle must leave at least one second
        if (mode == 0 && (max - trimmedTimeLast + trimmedTimePre < 1000)) {
            return false;
        }
        return true;
    }

    private VideoEditInfo applyRangeToEditInfo() {
        // Works on the instance fetched in onCreate and changes it in place before saveAndFinish
        // hands it to EditInfoHolder.
        VideoEditInfo result = videoEditInfo;
        int startValue = rangeSeekBar.getLeftCursorValue();
        int endValue = rangeSeekBar.getRightCursorValue();
        if (mode == 1) {
            if (result.trimRange == null) {
                result.trimRange = new VideoEditInfo.TimeRange();
            }
            // Must run before the new cursors are written, because TrimHelper reads the old
            // trimRange as the starting point for moving music.
            TrimHelper.applyTrim(result, startValue, endValue);
            // A range covering the whole video, 0 to videoDuration, is stored as no trim at all.
            if (startValue != 0 || endValue != videoDuration) {
                result.trimRange.start = startValue;
                result.trimRange.end = endValue;
            } else {
                result.trimRange = null;
            }
        } else if (mode == 0) {
            if (result.removeMidRange == null) {
                result.removeMidRange = new VideoEditInfo.CutRange();
            }
            // Same ordering as trim: music moves from the old section before the new one is
            // stored. Unlike trim, the section is kept even when it spans the whole video.
            TrimHelper.applyRemoveMiddle(result, startValue, endValue);
            result.removeMidRange.start = startValue;
            result.removeMidRange.end = endValue;
        }
        return result;
    }

    @Override
    protected boolean hasChanges() {
        return rangeSeekBar.getLeftCursorValue() != initialLeft
                || rangeSeekBar.getRightCursorValue() != initialRight;
    }

    @Override
    public void onLeftChanged(RangeSeekBar rangeSeekBar, long left, boolean finished) {
        VideoEditPlayer player = getPlayer();
        // The player frame follows whichever cursor is dragged; finished is not checked, so seeks
        // also happen mid-drag.
        player.seekTo((int)left);
    }

    @Override
    public void onRightChanged(RangeSeekBar rangeSeekBar, long right, boolean finished) {
        VideoEditPlayer player = getPlayer();
        player.seekTo((int)right);
    }

    private void showPreciseCutTipOnce() {
        // The flag is cleared before the settings check, so later drags never reconsider the tip.
        // Marking the tutorial completed keeps the tip from showing in later sessions.
        if (cutTipPending) {
            cutTipPending = false;
            if (AppSettings.isTutorialPageCompleted()) {
                return;
            }
            AppSettings.markTutorialPageCompleted();
            showPreciseCutTip();
        }
    }

    /**
     * Picks the setting and tip text for the current mode; the tip shows only when that setting's
     * consume call returns true.
     */
    public void showFirstRunTip() {
        boolean showTip = false;
        int tipId = 0;
        if (mode == 0) {
            showTip = AppSettings.consumeRemoveVideoFirstRun();
            tipId = R.string.durec_guide_remove_middle_video_slider;
        } else if (mode == 1) {
            showTip = AppSettings.consumeTutorialVideoFirstRun();
            tipId = R.string.durec_guide_cut_video_slider;
        }

        if (showTip) {
            final int tipTextRes = tipId;
            // View changes go through runOnUiThread, so they run on the UI thread whichever thread
            // calls this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tipView == null) {
                        // A ViewStub inflates only once, so the inflated view is kept in tipView
                        // and reused by both tips.
                        final ViewStub tipViewStub = findViewById(R.id.trim_view_tip);
                        tipView = tipViewStub.inflate();
                        tipText = tipView.findViewById(R.id.durec_guidance_cut_text);
                    }
                    tipText.setText(tipTextRes);
                    // adjust tipView position
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tipView.getLayoutParams();
                    // The top margin is set to the range bar's bottom edge, so the tip sits below
                    // the bar.
                    mlp.topMargin = rangeSeekBar.getBottom();
                    ((ViewGroup)tipView.getParent()).updateViewLayout(tipView, mlp);
                    scheduleTipHide();
                }
            });
        }
    }

    private void showPreciseCutTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tipView == null) {
                    final ViewStub tipViewStub = findViewById(R.id.trim_view_tip);
                    tipView = tipViewStub.inflate();
                    tipText = tipView.findViewById(R.id.durec_guidance_cut_text);
                }
                tipText.setText(R.string.durec_precise_cut_tip);
                // adjust tipView position
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tipView.getLayoutParams();
                // The precise-cut tip sits below the info bar instead.
                mlp.topMargin = infoBar.getBottom();
                ((ViewGroup)tipView.getParent()).updateViewLayout(tipView, mlp);
                scheduleTipHide();
            }
        });
    }

    private void scheduleTipHide() {
        // Removing the pending hide first gives a newly shown tip its full 5000 ms, even while an
        // earlier tip is still visible.
        tipView.removeCallbacks(hideTipRunnable);
        tipView.setVisibility(View.VISIBLE);
        tipView.postDelayed(hideTipRunnable, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (thumbGrabber != null) {
            // Grabber resources are released whenever the screen leaves the foreground.
            thumbGrabber.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rangeSeekBar != null) {
            rangeSeekBar.clearThumbnails();
        }
        if (thumbGrabber != null) {
            thumbGrabber.releaseThumbGrabber();
        }
    }

    @Override
    protected int getTitleResId() {
        // Any mode other than 1 shows the remove-middle title.
        return mode == 1 ?
                R.string.durec_common_trim : R.string.durec_remove_middle;
    }

    @Override
    protected int getSaveButtonTextResId() {
        return R.string.durec_common_ok;
    }

    @Override
    public String getActivityAlias2() {
        return "视频裁切页面";
    }

    public static void start(Context context, String videoPath, int mode) {
        Intent intent = new Intent(context, TrimVideoActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.putExtra("mode", mode);
        // NEW_TASK lets a non-activity context start this screen; CLEAR_TOP finishes activities
        // above an existing instance in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the preview that openPreview launched saves; any other result
        // leaves the user here to keep editing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveAndFinish();
        }
    }
}
