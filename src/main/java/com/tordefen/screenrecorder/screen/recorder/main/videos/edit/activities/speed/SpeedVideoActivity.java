/*
 * Lets the user mark ranges on a snippet timeline and give each range a playback speed. The
 * snippet bar holds ranges in play time, and speedMap maps each snippet id to its confirmed speed.
 * When the player is prepared, playDuration is derived from the trim or mid-removal range, the
 * thumbnail timeline is built, and saved clips are restored. The two convertTime overloads move
 * times between source and play time through EditTimeUtils. On save or preview, collectSpeedClips
 * turns the snippets back into sorted source-time clips. Thumbnails are decoded on a HandlerThread
 * and posted to the UI thread.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.FontFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetTimelineView;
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

/**
 * 视频变速
 */
public class SpeedVideoActivity extends BaseVideoEditActivity implements View.OnClickListener {

    private SnippetSeekBarContainer snippetBar;
    private View rightButton, speedInfoContainer, deleteButton;
    private TextView leftButton, speedInfoText, timeText, leftTimeText, rightTimeText;
    private VideoEditInfo project;
    private CaptionImageHandler captionHandler;
    private ThumbnailGrabber frameExtractor;

    /**
     * These renderer names are enabled on the player, and a copy is passed to the preview screen.
     */
    private final String[] renderSteps = new String[] { "CropRender", "RotateRender", "SubtitleRender", "BackgroundRender" };
    /**
     * Maps a snippet id to its speed. An entry exists only for snippets confirmed in the speed
     * dialog, and the map's size counts the speed clips to save.
     */
    private final LongSparseArray<Float> speedMap = new LongSparseArray<>();

    /**
     * Keeps a later prepare from building the timeline again or restoring the saved clips a second
     * time.
     */
    private boolean firstLoad = true;
    /**
     * currentTime is in play time and is updated by the progress listener. videoDuration is the
     * source length. playDuration is the length after trim or removal.
     */
    private long currentTime, videoDuration = 0, playDuration = 0;

    @Override
    protected void attachPlayer(VideoEditPlayer player) {
        // Limits the player to the renderers in renderSteps.
        player.enableRenderers(renderSteps);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity, setup is skipped.
        if (isFinishing()) {
            return;
        }

        this.project = EditInfoHolder.getEditInfo();
        // restoreSpeedClips reads speedInfo.speedList, so speedInfo must not be null here.
        if (project.speedInfo == null) {
            project.speedInfo = new VideoEditInfo.SpeedInfo();
        }
        setToolLayout(R.layout.durec_video_edit_speed_layout);
        initViews();
        trackPlayerProgress();
    }

    private void initViews() {
        snippetBar = findViewById(R.id.durec_speed_snippetbar_container);
        // Entering or leaving a snippet at the center refreshes the label and also sets the
        // player's speed.
        snippetBar.setCenterSnippetListener(new SnippetTimelineView.CenterSnippetListener() {
            @Override
            public void onSnippetEntered(SnippetTimelineView.Snippet snippet) {
                refreshSpeedUi();
            }

            @Override
            public void onSnippetLeft(SnippetTimelineView.Snippet snippet) {
                refreshSpeedUi();
            }
        });
        snippetBar.setCenterValueChangeListener(new SnippetTimelineView.CenterValueListener() {
            @Override
            public void onCenterValueChanged(long originTime) {
                // originTime is in play time. It is mapped to source time for the seek, while the
                // label keeps showing play time.
                long time = convertTime(originTime);
                pausePlayer();
                seekPlayer((int) time);
                timeText.setText(RangeSeekBarContainer.formatRange(originTime, playDuration));
            }
        });
        snippetBar.setSlideListener(new SnippetTimelineView.SlideListener() {
            private long lastUpdate = 0;

            @Override
            public void onSlideStart(int flag) {

            }

            @Override
            public void onSlideProgress(int flag, long time) {
                // 限制时间提示的刷新频率
                if (System.currentTimeMillis() - lastUpdate >= 100) {
                    lastUpdate = System.currentTimeMillis();
                    // Flag 1 updates the left label and flag 2 the right one; any other flag
                    // updates no label.
                    if (flag == 1) {
                        if (leftTimeText.getVisibility() == View.GONE) {
                            leftTimeText.setVisibility(View.VISIBLE);
                        }
                        leftTimeText.setText(RangeSeekBarContainer.formatRange(time, playDuration));
                    } else if (flag == 2) {
                        if (rightTimeText.getVisibility() == View.GONE) {
                            rightTimeText.setVisibility(View.VISIBLE);
                        }
                        rightTimeText.setText(RangeSeekBarContainer.formatRange(time, playDuration));
                    }
                }
            }

            @Override
            public void onSlideEnd(int flag) {
                // Flag 0 sends one report and every other flag sends the other.
                if (flag == 0){
                    TrimReport.reportSpeedVideoSlider();
                }else {
                    TrimReport.reportSpeedSlide();
                }
                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);
                // Resetting lastUpdate lets the first progress event of the next slide show at
                // once.
                lastUpdate = 0;
            }
        });
        Resources res = DuRecorderApplication.getAppContext().getResources();
        snippetBar.layoutViews(res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_container_height),
                res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height),
                res.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width));

        timeText = (TextView) findViewById(R.id.durec_speed_snippetbar_time);
        leftTimeText = (TextView) findViewById(R.id.durec_speed_snippetbar_left_time);
        rightTimeText = (TextView) findViewById(R.id.durec_speed_snippetbar_right_time);

        leftButton = (TextView) findViewById(R.id.left_btn);
        leftButton.setOnClickListener(this);
        leftButton.setText(R.string.durec_edit_change_speed);

        rightButton = findViewById(R.id.right_btn);
        rightButton.setOnClickListener(this);

        speedInfoContainer = findViewById(R.id.add_speed_info_container);
        speedInfoText = (TextView) findViewById(R.id.add_speed_info);
        deleteButton = findViewById(R.id.add_speed_delete);
        deleteButton.setOnClickListener(this);
        // At this point the bar has no snippets, so this hides the speed label and sets the player
        // to 1.0x.
        refreshSpeedUi();
    }

    private void trackPlayerProgress() {
        getPlayer().addProgressListener(new VideoEditPlayer2.OnProgressListener() {
            @Override
            public void onProgress(int progress, int max) {
                // Clamping keeps the label and bar center inside [0, playDuration]. For example,
                // -300 is shown as 0, and 65,200 is shown as 65,000 when playDuration is 65,000.
                currentTime = convertTime(progress, true);
                timeText.setText(RangeSeekBarContainer.formatRange(currentTime, playDuration));
                snippetBar.setSnippetSeekBarCenterValue(currentTime);
            }
        });
    }

    @Override
    protected boolean isVideoValid(String videoPath) {
        // Opening the grabber on the path is the validity test, and an IOException means the video
        // is invalid. The grabber is released at once but kept in frameExtractor, and
        // onPlayerPrepared calls setupDecoder on it.
        try {
            initExtractor(videoPath);
            if (frameExtractor != null) {
                frameExtractor.release();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void initTimeRenderFlags() {
        getPlayer().setTimeRenderFlags(6);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        // videoDuration must be set before computePlayDuration derives playDuration. playDuration is
        // needed by initTimeline and restoreSpeedClips.
        videoDuration = player.getDuration();
        computePlayDuration();
        // The thumbnail decoder is set up on each prepare because onPause releases it.
        if (frameExtractor != null) {
            frameExtractor.setupDecoder();
        }
        if (firstLoad) {
            initTimeline();
            restoreSpeedClips();
            firstLoad = false;
        }
        refreshSpeedUi();
        snippetBar.refreshTimeline();
    }

    private void restoreSpeedClips() {
        if (project.speedInfo.speedList != null) {
            List<VideoEditInfo.MusicClip> deleteList = new ArrayList<>();
            for (VideoEditInfo.MusicClip speed : project.speedInfo.speedList) {
                // Saved clips are in source time. They are mapped to play time without clamping so
                // that clips lying wholly outside the playable range can be detected.
                long startTime = convertTime(speed.start, false);
                long endTime = convertTime(speed.end, false);

                // 如果没有交集，移除
                if (startTime > playDuration || endTime <= 0) {
                    deleteList.add(speed);
                    continue;
                }

                // 如果有交集，顺便进行裁剪
                if (startTime < 0) {
                    startTime = 0;
                }
                if (endTime > playDuration) {
                    endTime = playDuration;
                }
                // Clipped ranges under 1000 ms are dropped, the same minimum editSnippetSpeed
                // enforces. For example, 63,500–70,000 with playDuration 64,000 becomes
                // 63,500–64,000, which is 500 ms, so the clip is dropped.
                if (endTime - startTime < 1000) {
                    deleteList.add(speed);
                    continue;
                }
                if (!snippetBar.canAddSnippet(startTime, endTime - startTime)) {
                    deleteList.add(speed);
                    continue;
                }

                // The clip takes the new snippet id, and its start and end are rewritten to the
                // clipped range in source time, so the saved list matches the bar.
                speed.id = snippetBar.addSnippet(startTime, endTime - startTime);
                // 将修剪后的时间和对应的ID存入speedMap
                speed.start = convertTime(startTime);
                speed.end = convertTime(endTime);
                speedMap.put(speed.id, Float.valueOf(speed.speed));
                Logger.info("SpeedVideoActivity", "addSpeedToList: " + speed.toString());
            }
            // Removal waits until after the loop because the list is being iterated.
            project.speedInfo.speedList.removeAll(deleteList);
        }
    }

    private void computePlayDuration() {
        // trimRange wins over removeMidRange, the same precedence convertTime uses. The removal
        // branch needs videoDuration to be set already.
        if (project.trimRange != null) {
            playDuration = EditTimeUtils.trimmedDuration(project.trimRange, null);
        } else if (project.removeMidRange != null) {
            playDuration = EditTimeUtils.roundedOutputAfterRemoval(project.removeMidRange, videoDuration,
                    null);
        } else {
            playDuration = videoDuration;
        }
    }

    private void initExtractor(String videoPath) throws IOException {
        frameExtractor = new ThumbnailGrabber();
        // The dimension caps the thumbnail width.
        int width = getResources().getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        frameExtractor.setGrabMaxSmallWidth(width);
        frameExtractor.setVideoPath(videoPath);
    }

    public void initTimeline() {
        // captionHandler also acts as a run-once guard. Its thread is started here and quit in
        // onDestroy.
        if (captionHandler == null) {
            HandlerThread handlerThread = new HandlerThread("CaptionImageGetHandler");
            handlerThread.start();
            captionHandler = new CaptionImageHandler(handlerThread.getLooper());
            snippetBar.setDuration(playDuration);
            snippetBar.setThumbnailBinder(new VideoThumbnailList.ThumbnailBinder() {
                @Override
                public int getCount() {
                    // There is one thumbnail per 2000 ms of play time, rounded up. For example,
                    // playDuration 65,000 gives ceil(32.5) = 33.
                    return (int) Math.ceil(1f * playDuration / 2000.0F);
                }

                @Override
                public void bindThumbnail(final VideoThumbnailList.ThumbnailHolder holder, final int position) {
                    // Any request still pending for this holder's old position or for the new
                    // position is dropped. This keeps only the newest request per position queued,
                    // with what set to the position, obj to the holder and arg1 to the count.
                    captionHandler.removeMessages(holder.position);
                    holder.position = position;
                    captionHandler.removeMessages(position);
                    Message m = captionHandler.obtainMessage(position, holder);
                    m.arg1 = getCount();
                    m.sendToTarget();
                }

            });
            snippetBar.updateRatio();
        }
    }

    private List<VideoEditInfo.MusicClip> collectSpeedClips() {
        List<SnippetTimelineView.Snippet> snippets = snippetBar.getAllSnippets();
        List<VideoEditInfo.MusicClip> speeds = new ArrayList<>(snippets.size());
        for (SnippetTimelineView.Snippet snippet : snippets) {
            VideoEditInfo.MusicClip speed = new VideoEditInfo.MusicClip();
            // Every snippet on the bar must have a speedMap entry, because a missing one would
            // throw here.
            speed.speed = speedMap.get(snippet.snippetId).floatValue();
            // Bar values are in play time and are mapped back to source time for storage.
            speed.start = convertTime(snippet.startValue);
            speed.end = convertTime(snippet.endValue);
            speeds.add(speed);
        }
        // 按开始时间排序
        Collections.sort(speeds, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMusicClips((VideoEditInfo.MusicClip) lhs, (VideoEditInfo.MusicClip) rhs);
            }

            public int compareMusicClips(VideoEditInfo.MusicClip clip1, VideoEditInfo.MusicClip clip2) {
                // The difference is clamped to -1..1 before the int cast, so large gaps cannot
                // overflow. For example, a start gap of 5,000,000,000 gives 1.
                return (int) Math.max(Math.min(clip1.start - clip2.start, 1), -1);
            }
        });
        return speeds;
    }

    @Override
    public void onClick(View view) {
        if (view == leftButton) {
            onLeftButtonClick();
        } else if (view == rightButton) {
            openPreview();
        } else if (view == deleteButton) {
            deleteCenterSnippet();
        }
    }

    private void deleteCenterSnippet() {
        pausePlayer();
        SnippetTimelineView.Snippet s = snippetBar.getSnippetAtCenter();
        if (s != null) {
            // The map entry and the bar snippet are removed together so the two stay in step.
            speedMap.remove(s.snippetId);
            snippetBar.removeSnippet(s.snippetId);
            refreshSpeedUi();
        }
        // 打点
        TrimReport.reportSpeedDelete();
    }

    private void openPreview() {
        // The clips are written into the info EditInfoHolder holds now, so the preview sees them.
        // With no clips, speedInfo is set to null.
        VideoEditInfo origin = EditInfoHolder.getEditInfo();
        if (speedMap.size() > 0) {
            if (origin.speedInfo == null) {
                origin.speedInfo = new VideoEditInfo.SpeedInfo();
            }
            origin.speedInfo.speedList = collectSpeedClips();
        } else {
            origin.speedInfo = null;
        }

        // Request code 1 matches onActivityResult, which saves when the preview returns RESULT_OK.
        VideoEditPreviewActivity.launch(this, origin,
                Arrays.copyOf(renderSteps, renderSteps.length),
                1, "speed", 14);
    }

    private void onLeftButtonClick() {
        pausePlayer();
        // The center snippet may be null, which editSnippetSpeed treats as a request to create a
        // new one.
        SnippetTimelineView.Snippet s = snippetBar.getSnippetAtCenter();
        editSnippetSpeed(s);
        // 打点
        TrimReport.reportSpeedClick();
    }

    /**
     *  编辑获得快照的变速时间范围
     *
     * @param s 为null时将创建新片段 时间为当前进度
     */
    private void editSnippetSpeed(SnippetTimelineView.Snippet s) {
        boolean newSnippet;
        // A snippet with no speed entry counts as new too, so cancelling the dialog removes it.
        if (s == null || speedMap.get(s.snippetId) == null) {
            newSnippet = true;
        } else {
            newSnippet = false;
        }

        if (newSnippet) {
            // A new snippet needs at least 1000 ms of free space at the center; otherwise a toast
            // is shown and nothing is added.
            if (!snippetBar.canAddAtCenter(1000L)) {
                ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
                return;
            }
            long newSnippetId = snippetBar.addSnippetAtCenter(playDuration);
            s = snippetBar.findSnippet(newSnippetId);
        }
        // s can still be null if findSnippet does not find the new id, and then no dialog is
        // shown.
        if (s != null) {
            final long snippetId = s.snippetId;
            final SpeedDialog speedDialog = new SpeedDialog(this);
            // The dialog's start and end are limited to the gap between the neighbouring snippets.
            final long[] ranges = getNeighborBounds();
            // Times are rounded down to 100 ms, so 12,345 becomes 12,300. The same values are used
            // in onConfirm to detect whether the times changed.
            final long startValue = s.startValue / 100 * 100;
            final long endValue = s.endValue / 100 * 100;
            speedDialog.setStartTime(ranges[0], ranges[1], startValue);
            speedDialog.setEndTime(ranges[0], ranges[1], endValue);
            if (!newSnippet) {
                float speed = speedMap.get(snippetId);
                speedDialog.setSpeed(speed);
            }
            // This copies newSnippet into a final local so the callback can read it.
            final boolean itemNew = newSnippet;
            speedDialog.setCallback(new SpeedDialog.SpeedCallback() {
                @Override
                public void onConfirm(final float speed, final long startTime,
                                      final long endTime) {
                    if (startTime != startValue || endTime != endValue) {
                        TrimReport.reportSpeedTime();
                    }
                    // The speed is stored only on confirm, which is why an unconfirmed new snippet
                    // has no speedMap entry.
                    snippetBar.updateSnippet(snippetId, startTime, endTime);
                    speedMap.put(snippetId, speed);
                    refreshSpeedUi();
                    TrimReport.reportSpeedOk();
                }

                @Override
                public void onCancel() {
                    // 取消时移除新建的片段
                    if (itemNew) {
                        snippetBar.removeSnippet(snippetId);
                    }
                }
            });
            speedDialog.show();
        }
    }

    private long[] getNeighborBounds() {
        // An index of -1 means no snippet is selected. The neighbours are then the snippet found
        // before currentTime and the one after it; otherwise they are the snippets on either side
        // of the selected one.
        int index = snippetBar.getSelectedIndex();
        SnippetTimelineView.Snippet s1, s2;
        if (index == -1) {
            index = snippetBar.findIndexBefore((int) currentTime);
            s1 = snippetBar.getSnippetAt(index);
            s2 = snippetBar.getSnippetAt(index + 1);
        } else {
            s1 = snippetBar.getSnippetAt(index - 1);
            s2 = snippetBar.getSnippetAt(index + 1);
        }
        // With no neighbour, the limits fall back to 0 and playDuration. For example, a previous
        // snippet ending at 10,000 and a next one starting at 30,000 give [10,000, 30,000].
        long min = (s1 == null) ? 0 : s1.endValue;
        long max = (s2 == null) ? playDuration : s2.startValue;
        return new long[]{min, max};
    }

    private void refreshSpeedUi() {
        SnippetTimelineView.Snippet s = snippetBar.getSnippetAtCenter();
        // The player speed is set on every call, so it returns to 1.0 whenever the center is
        // outside a confirmed snippet.
        float speed = 1.0f;
        if (s != null) {
            Float r = speedMap.get(s.snippetId);
            if (r != null) {
                speed = r;
                // For example, a speed of 1.5 is shown as "…: 1.50x".
                speedInfoText.setText(String.format(getString(R.string.durec_edit_speed) + ": %.2fx", speed));
                speedInfoContainer.setVisibility(View.VISIBLE);
            } else {
                speedInfoContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            speedInfoContainer.setVisibility(View.INVISIBLE);
        }
        getPlayer().setPlaybackSpeed(speed);
    }

    @Override
    protected void onSaveClicked() {
        saveResult();
        TrimReport.reportConfirmVideo("speed_edit");
    }

    private void saveResult() {
        if (speedMap.size() > 0) {
            if (project.speedInfo == null) {
                project.speedInfo = new VideoEditInfo.SpeedInfo();
            }
            project.speedInfo.speedList = collectSpeedClips();
        } else {
            project.speedInfo = null;
        }

        // This reads the holder's info before setEditInfo replaces it, so it serves as the origin
        // timeline.
        remapFrameTimes(EditInfoHolder.getEditInfo(), project);
        EditInfoHolder.setEditInfo(project);
        // finish runs after the project is installed, so the next screen reads the updated info.
        finish();
    }

    public void remapFrameTimes(VideoEditInfo origin, VideoEditInfo project) {
        // Each music item time is mapped from origin play time to source time and then to project
        // play time. The items are changed in place.
        if (project.musicInfo != null && project.musicInfo.items != null) {
            for (VideoEditInfo.MusicItem frame : project.musicInfo.items) {
                frame.startTime = EditTimeUtils.toOutputTime(project, EditTimeUtils.toSourceTime(origin, frame.startTime));
                frame.endTime = EditTimeUtils.toOutputTime(project, EditTimeUtils.toSourceTime(origin, frame.endTime));
            }
        }
    }

    @Override
    protected boolean hasChanges() {
        // With no saved list, there is a change only if any speed has been confirmed.
        if (project.speedInfo == null || project.speedInfo.speedList == null) {
            if (speedMap.size() > 0) {
                Logger.info("SpeedVideoActivity", "add speed different\n");
                return true;
            }
            return false;
        } else if (project.speedInfo.speedList.size() != speedMap.size()) {
            Logger.info("SpeedVideoActivity", "speed size different\n");
            Logger.info("SpeedVideoActivity", "ori:" + project.speedInfo.speedList.size() + "\n");
            Logger.info("SpeedVideoActivity", "new:" + speedMap.size() + "\n");
            return true;
        } else {
            List<VideoEditInfo.MusicClip> originSpeeds = project.speedInfo.speedList;
            List<VideoEditInfo.MusicClip> currentSpeeds = collectSpeedClips();
            // Both lists come from collectSpeedClips and are sorted by start time, so comparing by index
            // is valid.
            for (int i = 0; i < currentSpeeds.size(); i++) {
                if (!originSpeeds.get(i).equals(currentSpeeds.get(i))) {
                    Logger.info("SpeedVideoActivity", "speed content different\n");
                    Logger.info("SpeedVideoActivity", "ori:" + originSpeeds.get(i).toString() + "\n");
                    Logger.info("SpeedVideoActivity", "new:" + currentSpeeds.get(i).toString() + "\n");
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This is paired with the setupDecoder call in onPlayerPrepared.
        if (frameExtractor != null) {
            frameExtractor.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (frameExtractor != null) {
            frameExtractor.releaseThumbGrabber();
        }
        if (captionHandler != null)
            captionHandler.getLooper().quitSafely();
        FontFileManager.getInstance().clearPathMap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from openPreview. Saving here also finishes this activity.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            saveResult();
        }
    }

    /**
     * 在后台线程中获取缩略图，并在主线程中显示
     */
    private class CaptionImageHandler extends Handler {
        CaptionImageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int position = msg.what;
            final VideoThumbnailList.ThumbnailHolder holder = (VideoThumbnailList.ThumbnailHolder) msg.obj;
            int count = msg.arg1;
            // frameExtractor is read once into a local, so the null check and the use see the same
            // object.
            final ThumbnailGrabber ext = frameExtractor;
            if (ext != null) {
                // For example, playDuration 60,000 and count 30 give 0 ms for position 1 and 4,000
                // ms for position 3. The play time is then mapped to source time and multiplied by
                // 1000 to get microseconds.
                int timeMs = (int) (playDuration * (position - 1) / count);
                final Bitmap bmp = ext.getThumbnailBitmapAt(convertTime(timeMs) * 1000L, false);
                if (bmp != null) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been rebound to another position while the frame
                            // was decoding, so the bitmap is set only if the position still
                            // matches.
                            if (holder.getAdapterPosition() == position) {
                                holder.imageView.setImageBitmap(bmp);
                            }
                        }
                    });
                }
            }
        }
    }

    private long convertTime(long time, boolean clamp) {
        long t = time;
        // With no project, the time is returned unchanged and no clamping is done.
        if (project != null) {
            if (project.trimRange != null) {
                t = EditTimeUtils.toOutputTimeInTrim(project.trimRange, time, null);
            } else if (project.removeMidRange != null) {
                t = EditTimeUtils.toOutputTimeAfterRemoval(project.removeMidRange, time, null);
            }

            // Clamping limits the result to [0, playDuration].
            if (clamp) {
                t = t < 0 ? 0 : t;
                t = t > playDuration ? playDuration : t;
            }
        }
        return t;
    }

    private long convertTime(long time) {
        long t = time;
        // Uses the same precedence as the mapping above but in the reverse direction, without
        // clamping.
        if (project != null) {
            if (project.trimRange != null) {
                t = EditTimeUtils.toSourceTimeInTrim(project.trimRange, time, null);
            } else if (project.removeMidRange != null) {
                t = EditTimeUtils.toSourceTimeAfterRemoval(project.removeMidRange, time, null);
            }
        }
        return t;
    }

    @Override
    protected int getTitleResId() {
        return R.string.durec_edit_speed;
    }

    @Override
    protected int getSaveButtonTextResId() {
        return R.string.durec_common_ok;
    }

    @Override
    public String getActivityAlias2() {
        return "视频变速页面";
    }

    public static void start(Context context, String path) {
        Intent intent = new Intent(context, SpeedVideoActivity.class);
        intent.putExtra("extra_video_path", path);
        // NEW_TASK lets a non-Activity context start this screen. CLEAR_TOP clears the activities
        // above an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
