/*
 * Lets the user place timed text captions on an edited video and writes them back into the shared
 * edit project. Each caption is a snippet on the snippet bar, keyed by the snippet id, while
 * CaptionController holds its text and overlay. Bar times are output times of the edited video and
 * are converted to player (source) times through EditTimeUtils whenever they are seeked or stored.
 * When the player is first prepared, the output length is computed, thumbnails are requested on a
 * background HandlerThread, and the saved captions are loaded and clipped to the bar. Adding and
 * editing go through CaptionDialog, bounded by the neighbouring snippets. Saving, or a successful
 * preview result, collects the snippets, sorted by start time, into the project's caption list.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.FontFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetTimelineView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetTimelineView.Snippet;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.VideoThumbnailList;
import com.tordefen.screenrecorder.screen.recorder.media.ThumbnailGrabber;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddCaptionActivity extends BaseVideoEditActivity implements View.OnClickListener {

    /**
     * Renderers enabled in the editing player. openPreview appends "SubtitleRender" to a copy of
     * this array, so on this screen captions are shown only through the controller's overlay view.
     */
    private String[] renderNames = {"BGMRender", "BackgroundRender", "CropRender", "RotateRender"};

    /**
     * Project taken from EditInfoHolder. Its captions are read once by loadCaptions and replaced
     * by saveAndFinish.
     */
    private VideoEditInfo editProject;

    private ImageHandler imageHandler;
    private ThumbnailGrabber imageExtractor;

    private SnippetSeekBarContainer snippetBar;
    private CaptionController captionController;

    private TextView centerTimeText, leftTimeText, rightTimeText;
    private View previewButton;
    private TextView actionText;
    /**
     * Needle position in output time, refreshed by player progress. getNeighborBounds uses it when
     * no snippet is selected.
     */
    private long snippetCenterTime;
    /**
     * True while the needle is outside every snippet. The action text then adds a caption;
     * otherwise it edits the one under the needle.
     */
    private boolean isAddMode = true;

    /**
     * Set by the first rendered frame and cleared in onPause.
     */
    private boolean centerSnippetActive = false;
    /**
     * Makes the thumbnail setup and caption loading run only on the first onPlayerPrepared. Later
     * prepares only recompute the length and refresh the timeline.
     */
    private boolean needsInit = true;
    /**
     * Player duration in source milliseconds.
     */
    private long videoDuration = 0;
    /**
     * Output length derived from the project by EditTimeUtils. It is the range of the bar, the
     * needle clamp and the default upper bound in the dialogs.
     */
    private long videoLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setToolLayout(R.layout.durec_video_edit_add_caption_layout);
            initViews();
            initPlayer();
            // Assigned after the listeners are registered. Until then the time converters see a
            // null project and pass times through unchanged.
            editProject = EditInfoHolder.getEditInfo();
            // Guarantees a captions holder, so loadCaptions can read its list without a null check
            // on the holder.
            if (editProject.captionInfo == null) {
                editProject.captionInfo = new VideoEditInfo.ProjectCaptions();
            }
            setApplySpeedOnLoad(false);
        }
    }

    @Override
    protected void attachPlayer(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    private void initViews() {
        snippetBar = findViewById(R.id.durec_caption_snippetbar_container);
        // When the needle enters a snippet, its caption is selected only once a frame has been
        // rendered, but the mode switches to edit at once. Leaving the snippet deselects it and
        // returns to add mode.
        snippetBar.setCenterSnippetListener(new SnippetTimelineView.CenterSnippetListener() {
            @Override
            public void onSnippetEntered(Snippet snippet) {
                if (centerSnippetActive) {
                    captionController.selectCaption(snippet.snippetId);
                }
                isAddMode = false;
                actionText.setText(R.string.durec_edit_subtitle);
            }

            @Override
            public void onSnippetLeft(Snippet snippet) {
                captionController.deselectCaption(snippet.snippetId);
                isAddMode = true;
                actionText.setText(R.string.durec_add_subtitle);
            }
        });
        // A drag on the bar yields output time. It is converted to player time before the player
        // is paused and seeked, and the label keeps the output value.
        snippetBar.setCenterValueChangeListener(new SnippetTimelineView.CenterValueListener() {
            @Override
            public void onCenterValueChanged(long snippetCenterTime) {
                long playerTime = toPlayerTime(snippetCenterTime);
                pausePlayer();
                seekPlayer((int) playerTime);
                centerTimeText.setText(RangeSeekBarContainer.formatRange(snippetCenterTime, videoLength));
                captionController.setWallVisible(true);
            }
        });
        snippetBar.setSlideListener(new SnippetTimelineView.SlideListener() {
            // Throttle stamp: labels change at most once per 100 ms. It is reset in onSlideEnd so
            // the next drag updates immediately.
            private long lastUpdate = 0;

            @Override
            public void onSlideStart(int slideType) {

            }

            @Override
            public void onSlideProgress(int slideType, long value) {
                if (System.currentTimeMillis() - lastUpdate >= 100) {
                    lastUpdate = System.currentTimeMillis();
                    // Type 1 drives the left label and type 2 the right one. Any other type
                    // changes neither label.
                    if (slideType == 1) {
                        if (leftTimeText.getVisibility() == View.GONE) {
                            leftTimeText.setVisibility(View.VISIBLE);
                        }
                        leftTimeText.setText(RangeSeekBarContainer.formatRange(value, videoLength));
                    } else if (slideType == 2) {
                        if (rightTimeText.getVisibility() == View.GONE) {
                            rightTimeText.setVisibility(View.VISIBLE);
                        }
                        rightTimeText.setText(RangeSeekBarContainer.formatRange(value, videoLength));
                    }
                }
            }

            @Override
            public void onSlideEnd(int slideType) {
                // Type 0 is reported as a slider move. Every other type is reported as a boundary
                // adjustment.
                if (slideType == 0) {
                    TrimReport.reportSubtitleSlider();
                } else {
                    TrimReport.reportSubtitleAdjust();
                }
                // Both edge labels are hidden after every slide and reappear on the next progress
                // event.
                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);
                lastUpdate = 0;
            }
        });
        Resources res = DuRecorderApplication.getAppContext().getResources();
        snippetBar.layoutViews(res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_container_height),
                res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height),
                res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width));

        centerTimeText = findViewById(R.id.durec_caption_snippetbar_time);
        leftTimeText = findViewById(R.id.durec_caption_snippetbar_left_time);
        rightTimeText = findViewById(R.id.durec_caption_snippetbar_right_time);

        actionText = findViewById(R.id.durec_caption_add);
        actionText.setOnClickListener(this);
        previewButton = findViewById(R.id.durec_caption_preview);
        previewButton.setOnClickListener(this);

        // Selecting a caption in the overlay opens its edit dialog. A removal from the overlay
        // deletes the matching snippet from the bar.
        captionController = new CaptionController(this, new CaptionController.SelectionListener() {
            @Override
            public void onCaptionSelected(long snippetId) {
                showEditSubtitleDialog(snippetId);
            }

            @Override
            public void onCaptionRemoved(long snippetId) {
                snippetBar.removeSnippetById(snippetId);
                captionController.selectCaption(snippetId);
            }
        });
        captionController.attachTo(getRootView());
    }

    private void initPlayer() {
        VideoEditPlayer player = getPlayer();
        // Player position becomes output time clamped to 0..videoLength, so the needle never
        // leaves the bar. Moving the needle here is what triggers the snippet enter and leave
        // callbacks.
        player.addProgressListener((currentTime, totalTime) -> {
            snippetCenterTime = toSnippetTime(currentTime, true);
            centerTimeText.setText(RangeSeekBarContainer.formatRange(snippetCenterTime, videoLength));
            snippetBar.setSnippetSeekBarCenterValue(snippetCenterTime);
        });
        // The wall is hidden while playback is requested and shown in every other state.
        player.addStateListener(new ExoPlayerWrapper.PlayerStateListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int currentIndex) {
                if (playWhenReady) {
                    captionController.setWallVisible(false);
                } else {
                    captionController.setWallVisible(true);
                }
            }
        });
        player.addOverlayView(captionController.getView());
        player.addRenderedListener(new ExoPlayerWrapper.OnRenderedListener() {
            @Override
            public void onRenderedToSurface() {
                // The flag is cleared in onPause, so this runs once on the first rendered frame
                // after each resume. Until then, onSnippetEntered does not show the caption.
                if (!centerSnippetActive) {
                    centerSnippetActive = true;
                    Snippet snippet = snippetBar.getSnippetAtCenter();
                    if (snippet != null) {
                        captionController.selectCaption(snippet.snippetId);
                    }
                }
            }
        });
    }

    @Override
    protected boolean isVideoValid(String path) {
        try {
            prepareExtractor(path);
            if (imageExtractor != null) {
                imageExtractor.release();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // videoLength must be set before startImageExtraction and loadCaptions, which use it for
        // the thumbnail count and for clipping.
        videoDuration = player.getDuration();
        updateVideoLength();
        if (imageExtractor != null) {
            imageExtractor.setupDecoder();
        }
        if (needsInit) {
            startImageExtraction();
            loadCaptions();
            needsInit = false;
        }
        // Runs on every prepare, not only the first.
        snippetBar.refreshTimeline();
    }

    /**
     * Clips saved captions to the bar and drops the unusable ones. With videoLength 10000: a
     * caption spanning 11000..12000 starts past the end and is dropped. One spanning -300..1500
     * becomes 0..1500 and is kept. One spanning 9500..12000 becomes 9500..10000; its 500 ms span
     * is too short, so it is dropped. Rejected items are collected and removed after the loop,
     * because removing during the for-each would throw ConcurrentModificationException.
     */
    private void loadCaptions() {
        if (editProject.captionInfo.captions != null) {
            List<VideoEditInfo.CaptionItem> sourceCaptions = editProject.captionInfo.captions;
            List<VideoEditInfo.CaptionItem> removedCaptions = new ArrayList<>();
            for (VideoEditInfo.CaptionItem item : sourceCaptions) {
                // Not clamped here, so a caption lying wholly outside the bar can still be
                // detected.
                long startTime = toSnippetTime(item.startTime, false);
                long endTime = toSnippetTime(item.endTime, false);
                if (startTime > videoLength || endTime <= 0) {
                    removedCaptions.add(item);
                    continue;
                }
                if (startTime < 0) {
                    startTime = 0;
                }
                if (endTime > videoLength) {
                    endTime = videoLength;
                }
                if (endTime - startTime < 1000 || endTime - startTime < 1000) {
                    // the subtitle duration can not less then 1000ms
                    removedCaptions.add(item);
                    continue;
                }
                if (item.text == null) {
                    // the content is empty
                    removedCaptions.add(item);
                    continue;
                }
                // Spans the bar refuses are dropped like the others.
                if (snippetBar.canAddSnippet(startTime, endTime - startTime)) {
                    // The item's id is replaced by the new snippet id, so the bar and the
                    // controller share one key.
                    item.id = snippetBar.addSnippet(startTime, endTime - startTime);
                    // Stored times are rewritten from the clamped output bounds, so a clipped
                    // caption is saved with its clipped times.
                    item.startTime = toPlayerTime(startTime);
                    item.endTime = toPlayerTime(endTime);
                    captionController.restoreCaption(item.id, item);
                    // Restored captions start deselected. The center listener or the first
                    // rendered frame selects the one under the needle.
                    captionController.deselectCaption(item.id);
                } else {
                    removedCaptions.add(item);
                }
            }
            editProject.captionInfo.captions.removeAll(removedCaptions);
        }
    }

    @Override
    protected void onPlayerCompletion(VideoEditPlayer player) {
        captionController.setWallVisible(true);
    }

    private void prepareExtractor(String path) throws IOException {
        // The thumbnail width limit comes from a dimension resource and is set before the video
        // path.
        imageExtractor = new ThumbnailGrabber();
        Resources res = getResources();
        int side = res.getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        imageExtractor.setGrabMaxSmallWidth(side);
        imageExtractor.setVideoPath(path);
    }

    public void startImageExtraction() {
        // The thread, handler and binder are created only once. onDestroy quits the thread's
        // looper.
        if (imageHandler == null) {
            HandlerThread th = new HandlerThread("CaptionImageGetHandler");
            th.start();
            imageHandler = new ImageHandler(th.getLooper());

            snippetBar.setDuration(videoLength);
            snippetBar.setThumbnailBinder(new VideoThumbnailList.ThumbnailBinder() {

                @Override
                public int getCount() {
                    // one thumbnail per 2000 ms
                    return (int) Math.ceil((1.0f * videoLength) / 2000.0f);
                }

                @Override
                public void bindThumbnail(VideoThumbnailList.ThumbnailHolder thumbnailHolder, int position) {
                    // A recycled holder drops its request for its previous position, and any older
                    // request for the new position is dropped too. Only the latest request per
                    // position stays queued. The message's what is the position and arg1 is the
                    // count.
                    imageHandler.removeMessages(thumbnailHolder.position);
                    thumbnailHolder.position = position;
                    imageHandler.removeMessages(position);
                    Message m = imageHandler.obtainMessage(position, thumbnailHolder);
                    m.arg1 = getCount();
                    m.sendToTarget();
                }
            });
            snippetBar.updateRatio();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == actionText) {
            onAddClicked();
        } else if (v == previewButton) {
            openPreview();
        }
    }

    private void onAddClicked() {
        pausePlayer();
        captionController.setWallVisible(true);
        if (isAddMode) {
            // A new caption needs at least 1000 ms of free bar at the needle.
            if (snippetBar.canAddAtCenter(1000L)) {
                showAddCaptionDialog();
            } else {
                showDurationLimitToast();
            }
            TrimReport.reportAddSubtitle();
        } else {
            Snippet snippet = snippetBar.getSnippetAtCenter();
            if (snippet != null) {
                showEditSubtitleDialog(snippet.snippetId);
            }
            TrimReport.reportSubtitleEdit();
        }
    }

    public void showAddCaptionDialog() {
        CaptionDialog dialog = new CaptionDialog(this);
        dialog.setTitle(R.string.durec_add_subtitle);
        // The snippet is placed before the dialog opens, with a 2000 ms default. Cancel removes it
        // again, so a dismissed dialog leaves nothing on the bar.
        final long snippetId = snippetBar.addSnippetAtCenter(2000L);
        // Taken once the new snippet is placed at the needle, from its neighbours on the bar.
        long[] bounds = getNeighborBounds();
        Snippet snippet = snippetBar.findSnippet(snippetId);
        // Bounds are floored to 100 ms for the dialog, for example 12345 becomes 12300. The same
        // floored values are used to detect whether the user changed the times.
        final long start = (snippet.startValue / 100) * 100;
        final long end = (snippet.endValue / 100) * 100;
        dialog.setStartTime(bounds[0], bounds[1], start);
        dialog.setEndTime(bounds[0], bounds[1], end);
        dialog.setListener(new CaptionDialog.DialogListener() {
            @Override
            public void onConfirm(String text, long startTime, long endTime) {
                if (startTime != start || endTime != end) {
                    TrimReport.reportSubtitleTime();
                }
                // The snippet takes the dialog's times before the caption text is attached under
                // the same id.
                snippetBar.updateSnippet(snippetId, startTime, endTime);
                captionController.addCaption(snippetId, text);
                TrimReport.reportSubtitleOk();
            }

            @Override
            public void onCancel() {
                snippetBar.removeSnippetById(snippetId);
            }
        });
        dialog.show();
    }

    /**
     * Nothing opens if the id is not on the bar. Bounds come from the neighbours of the selected
     * snippet, or of the needle position when none is selected.
     */
    public void showEditSubtitleDialog(long snippetId) {
        CaptionDialog dialog = new CaptionDialog(this);
        dialog.setTitle(R.string.durec_edit_subtitle);
        long[] bounds = getNeighborBounds();
        Snippet snippet = snippetBar.findSnippet(snippetId);
        if (snippet != null) {
            final long start = (snippet.startValue / 100) * 100;
            final long end = (snippet.endValue / 100) * 100;
            dialog.setStartTime(bounds[0], bounds[1], start);
            dialog.setEndTime(bounds[0], bounds[1], end);
            String text = captionController.getCaptionText(snippetId);
            if (text != null) {
                dialog.setText(text);
            }
            dialog.setListener(new CaptionDialog.DialogListener() {
                @Override
                public void onConfirm(String text, long startTime, long endTime) {
                    if (startTime != start || endTime != end) {
                        TrimReport.reportSubtitleTime();
                    }
                    snippetBar.updateSnippet(snippetId, startTime, endTime);
                    captionController.updateCaption(snippetId, text);
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns the free range a caption may occupy: from the end of the preceding snippet, or 0, to
     * the start of the next one, or videoLength. A neighbour that getSnippetAt returns as null
     * falls back to those limits. Example: with snippets 1000..3000 and 6000..8000, the second one
     * selected and videoLength 10000, the bounds are 3000..10000.
     */
    private long[] getNeighborBounds() {
        long[] bounds = new long[2];
        int selectedIndex = snippetBar.getSelectedIndex();
        Snippet startSnippet, endSnippet;
        if (selectedIndex == -1) {
            // Without a selection, the snippet before the needle and the one after it frame the
            // range.
            int index = snippetBar.findIndexBefore((int) snippetCenterTime);
            startSnippet = snippetBar.getSnippetAt(index);
            endSnippet = snippetBar.getSnippetAt(index + 1);
        } else {
            startSnippet = snippetBar.getSnippetAt(selectedIndex - 1);
            endSnippet = snippetBar.getSnippetAt(selectedIndex + 1);
        }
        bounds[0] = (startSnippet == null) ? 0 : startSnippet.endValue;
        bounds[1] = (endSnippet == null) ? videoLength : endSnippet.startValue;
        return bounds;
    }

    private void showDurationLimitToast() {
        ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
    }

    private void openPreview() {
        VideoEditInfo projectInfo = EditInfoHolder.getEditInfo();
        List<VideoEditInfo.CaptionItem> snippets = collectSnippets();
        if (snippets.size() > 0) {
            if (projectInfo.captionInfo == null) {
                projectInfo.captionInfo = new VideoEditInfo.ProjectCaptions();
            }
            projectInfo.captionInfo.captions = snippets;
        } else {
            // With no snippets, captionInfo becomes null rather than an empty list. hasChanges
            // treats null as "no captions".
            projectInfo.captionInfo = null;
        }
        // A copy is made so the field used by the editing player keeps its four names.
        String[] renders = Arrays.copyOf(renderNames, renderNames.length + 1);
        renders[renderNames.length] = "SubtitleRender";
        // Request code 1 matches onActivityResult, where a RESULT_OK from the preview saves and
        // closes this screen.
        VideoEditPreviewActivity.launch(this, projectInfo, renders, 1, "addSubtitle", 14);
        TrimReport.reportPreviewVideo("subtitle");
    }

    /**
     * Builds fresh caption items from the bar. Text and style come from the controller by snippet
     * id, and times are converted to player time. The result is sorted by start time.
     */
    private List<VideoEditInfo.CaptionItem> collectSnippets() {
        List<VideoEditInfo.CaptionItem> result = new ArrayList<>();
        List<Snippet> snippets = snippetBar.getAllSnippets();
        for (Snippet snippet : snippets) {
            VideoEditInfo.CaptionItem item = new VideoEditInfo.CaptionItem();
            captionController.fillCaptionData(snippet.snippetId, item);
            item.startTime = toPlayerTime(snippet.startValue);
            item.endTime = toPlayerTime(snippet.endValue);
            result.add(item);
        }
        Collections.sort(result, new Comparator<VideoEditInfo.CaptionItem>() {
            @Override
            public int compare(VideoEditInfo.CaptionItem o1, VideoEditInfo.CaptionItem o2) {
                // The long difference is clamped to -1..1 before the int cast, so large gaps
                // cannot overflow. For example, 4800 becomes 1.
                return (int) Math.max(Math.min(o1.startTime - o2.startTime, 1), -1);
            }
        });
        return result;
    }

    @Override
    protected void onSaveClicked() {
        saveAndFinish();
        TrimReport.reportConfirmVideo("subtitle_edit");
    }

    private void saveAndFinish() {
        // An empty bar sets captionInfo to null instead of leaving an empty list.
        VideoEditInfo projectInfo = editProject;
        List<VideoEditInfo.CaptionItem> items = collectSnippets();
        if (items.size() > 0) {
            if (projectInfo.captionInfo == null) {
                projectInfo.captionInfo = new VideoEditInfo.ProjectCaptions();
            }
            projectInfo.captionInfo.captions = items;
        } else {
            projectInfo.captionInfo = null;
        }
        // The edited project is written back to the holder before the activity closes.
        EditInfoHolder.setEditInfo(editProject);
        finish();
    }

    @Override
    protected boolean hasChanges() {
        if (editProject == null || snippetBar == null) {
            return false;
        }
        List<Snippet> snippets = snippetBar.getAllSnippets();
        VideoEditInfo.ProjectCaptions projectCaptions = editProject.captionInfo;
        boolean hasChange = false;
        if (projectCaptions != null && projectCaptions.captions != null) {
            if (projectCaptions.captions.size() == snippets.size()) {
                List<VideoEditInfo.CaptionItem> subtitleItems = projectCaptions.captions;
                List<VideoEditInfo.CaptionItem> collect = collectSnippets();
                for (int i = 0; i < collect.size(); i++) {
                    if (!subtitleItems.get(i).equals(collect.get(i))) {
                        hasChange = true;
                        if (BuildFlags.debugEnabled) {
                            Logger.info("AddCap", "subtitle content different\n");
                            Logger.info("AddCap", "ori:" + subtitleItems.get(i).toString() + "\n");
                            Logger.info("AddCap", "new:" + collect.get(i).toString() + "\n");
                        }
                        break;
                    }
                }
            } else {
                if (BuildFlags.debugEnabled) {
                    Logger.info("AddCap", "subtitle size different\n");
                    Logger.info("AddCap", "ori:" + projectCaptions.captions.size() + "\n");
                    Logger.info("AddCap", "new:" + snippets.size() + "\n");
                }
                hasChange = true;
            }
        } else {
            if (snippets.size() > 0) {
                hasChange = true;
                Logger.info("AddCap", "add subtitle different\n");
            }
        }
        return hasChange;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the style picker and only otherwise leaves the screen.
        if (captionController.isStylePickerShown()) {
            captionController.hideStylePicker();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes the next rendered frame reselect the caption under the needle.
        // The current one is deselected meanwhile.
        if (imageExtractor != null) {
            imageExtractor.release();
        }
        centerSnippetActive = false;
        if (captionController != null) {
            Snippet snippet = snippetBar.getSnippetAtCenter();
            if (snippet != null) {
                captionController.deselectCaption(snippet.snippetId);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the thumbnail grabber and stops the background thread. quitSafely lets already due
        // messages finish and drops later ones. The font path map is cleared last.
        super.onDestroy();
        if (imageExtractor != null) {
            imageExtractor.releaseThumbGrabber();
        }
        if (imageHandler != null) {
            imageHandler.getLooper().quitSafely();
        }
        FontFileManager.getInstance().clearPathMap();
    }

    @Override
    protected int getTitleResId() {
        return R.string.durec_add_subtitle;
    }

    @Override
    protected int getSaveButtonTextResId() {
        return R.string.durec_common_ok;
    }

    @Override
    public String getActivityAlias2() {
        return "添加字幕页面";
    }

    public static void launch(Context context, String path) {
        Intent intent = new Intent(context, AddCaptionActivity.class);
        intent.putExtra("extra_video_path", path);
        // CLEAR_TOP reuses an existing instance in the task, and NEW_TASK allows a launch from a
        // non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private void updateVideoLength() {
        videoLength = EditTimeUtils.toRoundedOutputTime(editProject, videoDuration);
    }

    /**
     * Converts player time to output time. With clamp set, the result is kept within
     * 0..videoLength, which the needle needs. loadCaptions passes false so out-of-range captions
     * stay detectable. With no project, the input is returned unchanged.
     */
    private long toSnippetTime(long playerTime, boolean clamp) {
        if (editProject != null) {
            playerTime = EditTimeUtils.toOutputTime(editProject, playerTime);
            if (clamp) {
                if (playerTime < 0) {
                    playerTime = 0;
                }
                if (playerTime > videoLength) {
                    playerTime = videoLength;
                }
            }
        }
        return playerTime;
    }

    /**
     * Inverse of toSnippetTime without clamping. It is used for seeks, stored caption times and
     * thumbnail positions.
     */
    private long toPlayerTime(long snippetTime) {
        if (editProject != null) {
            snippetTime = EditTimeUtils.toSourceTime(editProject, snippetTime);
        }
        return snippetTime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveAndFinish();
        }
    }

    /**
     * Runs on the background thread: it grabs one thumbnail per message and posts the bitmap to
     * the UI thread.
     */
    private class ImageHandler extends Handler {
        ImageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int position = msg.what;
            final VideoThumbnailList.ThumbnailHolder holder = (VideoThumbnailList.ThumbnailHolder) msg.obj;
            final int count = msg.arg1;

            // The field is read on every message, so a null grabber skips the request.
            final ThumbnailGrabber extractor = AddCaptionActivity.this.imageExtractor;
            if (extractor == null) {
                return;
            }
            // Example: videoLength 10000, count 5 and position 3 give 4000. The multiplication is
            // done in long before the division. The player time is multiplied by 1000 before it is
            // passed to the grabber.
            int time = (int) (videoLength * (position - 1) / count);
            final Bitmap bitmap = extractor.getThumbnailBitmapAt(toPlayerTime(time) * 1000, false);
            if (bitmap != null) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The holder may have been rebound to another position while the bitmap
                        // was loading. In that case the bitmap is discarded.
                        if (holder.getAdapterPosition() == position) {
                            holder.imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }
    }
}
