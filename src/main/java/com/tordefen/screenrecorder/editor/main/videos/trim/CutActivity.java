/*
 * Lets the user split one video into snippets, preview them, set the audio volume and save the
 * kept ranges as a new MP4. onCreate opens a MediaCutter on the path from the Intent and, only if
 * that succeeds, sets the layout and queues InitViewsTask. The prepared callback then sizes the
 * range seek bar to the video duration. Playback is tracked by playState, the needle cursor and a
 * TickTimer listener, and is paused and released whenever the volume dialog, the preview screen, a
 * save or onStop takes over. Saving hands the snippet ranges and volume to the cutter behind a
 * progress overlay.
 */
package com.tordefen.screenrecorder.editor.main.videos.trim;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.CircleProgressView;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.config.AppConfig2;
import com.tordefen.screenrecorder.editor.stats.report.Analytics;
import com.tordefen.screenrecorder.editor.util.TickListener;
import com.tordefen.screenrecorder.editor.util.TickTimer;
import com.tordefen.screenrecorder.editor.util.task.TaskExecutor;
import com.tordefen.screenrecorder.editor.main.storage.StoragePaths2;
import com.tordefen.screenrecorder.editor.media.MediaCutter;
import com.tordefen.screenrecorder.editor.media.VideoPlayer;
import com.tordefen.screenrecorder.editor.media.audio.VolumePreviewer;
import com.tordefen.screenrecorder.editor.ui.CommonDialog;
import com.tordefen.screenrecorder.editor.ui.DialogBuilder;
import com.tordefen.screenrecorder.editor.ui.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CutActivity extends BaseActivity implements
        View.OnClickListener {
    TrimAdjustVideoView videoView;
    RangeSeekBar seekBar;
    SnippetVideosView snippetsView;
    private ViewStub shareCuttingStub;
    View shareCuttingContainer;
    private View shareCuttingCancel;
    CircleProgressView cuttingProgress;
    VideoPlayer player;
    MediaCutter cutter;

    View startButton;
    private View videoContainer;
    private View previewButton;
    private View saveButton;

    View seekPreciseContainer;
    TextView seekOffsetView;
    TextView seekPositionView;
    View preciseSeekTip;

    String videoPath;
    String outputPath;
    private RangeSeekListener seekListener = new SeekBarListener(this);

    /**
     * Gain passed to the preview screen and to the cutter. The volume dialog shows it on a 0 to
     * 200 seek bar as volume times 100, so the starting 1.0 appears as 100.
     */
    float volume = 1.0f;

    private boolean isPrepared = false;
    int duration;

    /**
     * 0 while not playing and 1 while playing. startPlayback only acts from 0 and pausePlayback
     * only from 1, so a repeated call does nothing.
     */
    int playState = 0;
    TickTimer ticker = new TickTimer();
    /**
     * Added to ticker only while playState is 1 and removed again on pause.
     */
    TickListener tickCallback = new PlaybackTick(this, 300, 200);
    private View.OnTouchListener containerTouchListener = new ContainerTouchListener(this);

    /**
     * While this is true, saveVideo returns without doing anything.
     */
    boolean isSaving = false;

    long lastPosition = 0;

    /**
     * The extra key must match the one onCreate reads. If the path is missing or empty, onCreate
     * shows a failure toast and finishes.
     */
    public static void start(Context context, String videoPath) {
        Intent it = new Intent(context, CutActivity.class);
        it.putExtra("extra_video_path", videoPath);
        context.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoPath = getIntent().getStringExtra("extra_video_path");
        // An empty path ends the activity before any layout is set, so every view field stays
        // null. onDestroy and onBackPressed null-check them for this case.
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtil.show(getApplicationContext(), R.string.durec_cut_video_open_failure);
            finish();
        } else {
            this.videoPath = videoPath;
            // openCutter assigns cutter even when opening fails, so onDestroy still releases it
            // after this finish.
            if (!openCutter()) {
                finish();
                ToastUtil.show(this, R.string.durec_cut_video_open_failure);
            } else {
                // The layout must be set before any view lookup, because the overriding
                // findViewById throws on any id it cannot find.
                setContentView(R.layout.durec_cut_layout);
                TaskExecutor.execute(new InitViewsTask(this));
            }
        }
    }

    @Override
    public String getPageTitle() {
        return "视频剪切页";
    }

    final void initPlayer() {
        player = new VideoPlayer();
        player.setTargetSize(360);
        player.setDataSource(videoPath);
    }

    @Override
    public View findViewById(int id) {
        // Throws IllegalArgumentException instead of returning null, so a missing id fails at the
        // lookup itself. A view that is expected to be absent, such as a ViewStub already replaced
        // by its layout, must not be looked up again.
        View ret = super.findViewById(id);
        if (ret == null) {
            throw new IllegalArgumentException("id is incorrectly:" + id);
        }
        return ret;
    }

    private void initViews(Context appContext) {

        findViewById(R.id.durec_back).setOnClickListener(this);
        videoView = (TrimAdjustVideoView) findViewById(R.id.cut_videoview);
        if (videoPath != null) {
            videoView.setVideoPath(videoPath);
        }
        startButton = findViewById(R.id.cut_video_start);
        startButton.setOnClickListener(this);
        videoContainer = findViewById(R.id.cut_video_container);
        videoContainer.setOnClickListener(this);
        videoContainer.setOnTouchListener(containerTouchListener);

        previewButton = findViewById(R.id.cut_preview);
        previewButton.setOnClickListener(this);
        // Preview and save start disabled, and updateActionButtons enables them once there are at
        // least two snippets.
        previewButton.setEnabled(false);
        saveButton = findViewById(R.id.cut_save);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);
        seekBar = (RangeSeekBar) findViewById(R.id.cut_seekbar);

        videoView.setOnPreparedListener(new PreparedListener(this));
        seekBar.addRangeSeekListener(seekListener);
        seekBar.setInteraction(new InteractionListener(this));
        snippetsView = (SnippetVideosView) findViewById(R.id.cut_snippetvideosview);
        snippetsView.setSnippetProxy(new SnippetProxy(this));

        snippetsView.setSnippetCallback(new SnippetCallback(this));

        seekPreciseContainer = findViewById(R.id.seek_precise_container);
        seekOffsetView = (TextView) findViewById(R.id.seek_offset);
        seekPositionView = (TextView) findViewById(R.id.seek_position);
        preciseSeekTip = findViewById(R.id.precise_seek_tip);

        if (AppConfig2.shouldShowCutTip()) {
            showTipView(R.id.cut_btn_tip);
        }

        View volumeView = findViewById(R.id.volume_btn);
        // The volume button is shown only when the cutter reports an audio track; otherwise it is
        // removed from the layout.
        if (cutter != null && cutter.hasAudio()) {
            volumeView.setVisibility(View.VISIBLE);
            volumeView.setOnClickListener(this);
        } else {
            volumeView.setVisibility(View.GONE);
        }
    }

    private void showVolumeDialog() {
        // Playback is paused and the players are released before the VolumePreviewer opens the
        // same file, so only the previewer plays while the dialog is up.
        pausePlayback();
        releasePlayers();
        final VolumePreviewer volumePreviewer = new VolumePreviewer();
        volumePreviewer.setDataSource(videoPath);
        View volumeLayout = View.inflate(this, R.layout.volume_dialog, null);
        SeekBar seekBar = (SeekBar) volumeLayout.findViewById(R.id.seekbar);
        // With progress set to volume times 100, a volume of 1.0 shows as 100, and the top of the
        // scale, 200, would be 2.0 under the same mapping.
        seekBar.setMax(200);
        seekBar.setProgress((int) (volume * 100));
        SeekBar.OnSeekBarChangeListener seekBarListener = new VolumeSeekListener(this, volumePreviewer);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        CommonDialog dialog = new DialogBuilder(this)
                .setView(volumeLayout)
                .setTitle(R.string.durec_common_volume)
                .setTitleVisible(true)
                .setCloseVisible(true)
                .setNegativeButton(R.string.durec_common_preview, new PreviewClickListener(this, volumePreviewer))
                .setPositiveButton(R.string.durec_common_confirm, new VolumeConfirmListener(this, seekBar))
                .setOnDismissListener(new VolumeDismissListener(this, volumePreviewer)).create();
        // The done and error listeners are attached after create() because they need the finished
        // dialog instance.
        volumePreviewer.setOnPreviewDoneListener(new PreviewDoneListener(this, dialog));
        volumePreviewer.setOnPreviewErrorListener(new PreviewErrorListener(this, dialog));
        dialog.show();
    }

    private void showTipView(int viewId) {
        View view = findViewById(viewId);
        view.setVisibility(View.VISIBLE);
        // Posts HideTipTask on the tip view to run 5000 ms after the tip becomes visible.
        view.postDelayed(new HideTipTask(this, view), 5000);
    }

    final void updateActionButtons(int snippetsCount) {
        // Example: with one snippet both buttons are disabled, and with two or more both are
        // enabled.
        if (snippetsCount > 1) {
            previewButton.setEnabled(true);
            saveButton.setEnabled(true);
        } else {
            previewButton.setEnabled(false);
            saveButton.setEnabled(false);
        }
    }

    final void onVideoPrepared() {
        // Guarded so that a later prepare callback, after the video view is suspended and resumed
        // around dialogs, preview or onStop, neither resets the seek bar nor reruns
        // InitCutAreaTask.
        if (!isPrepared) {
            isPrepared = true;
            duration = videoView.getDuration();
            seekBar.reset();
            seekBar.setMax(duration);
            TaskExecutor.execute(new InitCutAreaTask(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        resumePlayers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses first so that the play button and needle state are restored before the players
        // are released.
        pausePlayback();
        releasePlayers();
    }

    @Override
    protected void onDestroy() {
        // ticker is released unconditionally. The other objects are null-checked because onCreate
        // may have finished before creating them.
        ticker.release();
        super.onDestroy();
        if (snippetsView != null) {
            snippetsView.release();
        }
        if (player != null) {
            player.release();
        }
        if (videoView != null) {
            videoView.suspendPlayback();
        }
        if (cutter != null) {
            cutter.release();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.durec_back) {
            onBackPressed();
        } else if (viewId == R.id.cut_preview) {
            // Each tracking call follows its action, so the event is reported even when saveVideo
            // returns early.
            openPreview();
            trackPreviewVideo();
        } else if (viewId == R.id.cut_save) {
            saveVideo();
            trackSaveVideo();
        } else if (viewId == R.id.cut_video_start) {
            startPlayback();
        } else if (viewId == R.id.cut_video_container) {
            onVideoContainerClick();
        } else if (viewId == R.id.volume_btn) {
            trackEvent("volume_click");
            showVolumeDialog();
        }
    }

    private void openPreview() {
        pausePlayback();
        releasePlayers();
        // Request code 0 is the one onActivityResult checks. The extra keys, including
        // "preivew_snippet" spelled as it stands, must match what PreviewActivity reads.
        Intent intent = new Intent(CutActivity.this, PreviewActivity.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("audio_volume", volume);
        intent.putParcelableArrayListExtra("preivew_snippet", snippetsView.getSnippetsStartEndTime());
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the preview closes this screen as well. Any other result leaves it open,
        // and onStart resumes the players when it becomes visible again.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    private void startPlayback() {
        // Playback always restarts from the left range cursor: the needle is moved there and the
        // video seeks to it before start.
        if (playState == 0) {
            startButton.setVisibility(View.INVISIBLE);
            seekBar.setCursorStatus(CursorStatus.NEEDLE);
            seekBar.setNeedleCursorValue(seekBar.getLeftCursorValue());
            videoView.seekTo(seekBar.getNeedleCursorValue());
            videoView.start();
            ticker.addListener(tickCallback);
            playState = 1;
        }
    }

    private void onVideoContainerClick() {
        pausePlayback();
    }

    private void pausePlayback() {
        // Acts only while playing, so onStop, the dialogs and a tap on the video container can all
        // call it without checking first.
        if (playState == 1) {
            seekBar.setCursorStatus(CursorStatus.NONE);
            startButton.setVisibility(View.VISIBLE);
            videoView.pause();
            ticker.removeListener(tickCallback);
            playState = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // While the save overlay is visible, Back asks the cutter to cancel instead of leaving.
        // With more than one snippet it asks whether to save first, and otherwise it leaves
        // normally.
        if (shareCuttingContainer != null && shareCuttingContainer.getVisibility() == View.VISIBLE) {
            if (cutter != null) {
                cutter.cancel();
            } else {
                shareCuttingContainer.setVisibility(View.GONE);
            }
        } else if (snippetsView != null && snippetsView.getAdapter().getItemCount() > 1) {
            showSaveConfirmDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showSaveConfirmDialog() {
        CommonDialog dialog = new CommonDialog(this);
        dialog.setTitleVisible(false);
        dialog.setCloseVisible(false);
        View dialogView = LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) dialogView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
        View title = dialogView.findViewById(R.id.emoji_title);
        title.setVisibility(View.GONE);
        ((TextView) dialogView.findViewById(R.id.emoji_message)).setText(R.string.durec_cut_save_query);
        dialog.setView(dialogView);
        dialog.setPositiveButton(R.string.durec_cut_video_save, new SaveConfirmListener(this));
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, new SaveGiveUpListener(this));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new SaveDismissListener(this));
        dialog.show();
    }

    final void saveVideo() {
        if (!isSaving) {
            // The stub is looked up only once. After inflation it is no longer in the hierarchy,
            // so the overriding findViewById would throw.
            if (shareCuttingStub == null) {
                shareCuttingStub = (ViewStub) findViewById(R.id.share_cutting_viewstub);
            }
            // Checks again that the source file still exists, since it may have been removed after
            // onCreate opened it.
            if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
                ToastUtil.show(getApplicationContext(), R.string.durec_video_not_found);
            } else {
                ensureShareCuttingView();
                shareCuttingContainer.setVisibility(View.VISIBLE);
                ArrayList<SnippetVideosView.Snippet> pairs = snippetsView.getSnippetsStartEndTime();
                // The snippet bounds arrive as Integer values and are widened to Long pairs for
                // the cutter; for example (1500, 4000) becomes (1500L, 4000L).
                List<Pair<Long, Long>> snippetsList = new ArrayList();
                for (SnippetVideosView.Snippet pair : pairs) {
                    snippetsList.add(new Pair(((Integer) pair.first).longValue(), ((Integer) pair.second).longValue()));
                }
                cutter.setSnippets(snippetsList);
                cutter.setCutListener(new CutProgressListener(this));
                // The players are released before the cutter starts, and they are resumed here
                // only on the failure path below.
                releasePlayers();
                cutter.setVolume(volume);
                int errorCode = cutter.start();
                // 3: not enough space, 4: output file too large
                if (errorCode == 3 || errorCode == 4) {
                    // For these two codes the screen goes back to editing: players resumed,
                    // progress reset to 0 and overlay hidden. Any other code leaves the overlay
                    // visible.
                    resumePlayers();
                    trackSaveFail();
                    cuttingProgress.setProgress(0);
                    shareCuttingContainer.setVisibility(View.GONE);
                    if (errorCode == 3) {
                        ToastUtil.show(R.string.durec_cut_video_no_space);
                    } else {
                        ToastUtil.show(R.string.durec_cut_video_max_file_size_tip);
                    }
                }
            }
        }
    }

    private boolean openCutter() {
        cutter = new MediaCutter();
        // The output path is fixed when the cutter opens, not at save time, so its timestamp
        // reflects when this screen was created.
        boolean result = cutter.open(videoPath);
        outputPath = createOutputPath();
        cutter.setOutputPath(outputPath);
        return result;
    }

    private String createOutputPath() {
        String parentDir = StoragePaths2.getVideoDir();
        String format = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(
                System.currentTimeMillis()));
        // The file name is the local time formatted as yyyyMMdd_HHmmss followed by _edited.mp4,
        // placed inside the video directory.
        return parentDir + File.separator + format + "_" + "edited" + ".mp4";
    }

    private void ensureShareCuttingView() {
        // Inflates the overlay only on first use. shareCuttingStub must already be set, which
        // saveVideo does before calling this.
        if (shareCuttingContainer == null) {
            shareCuttingStub.inflate();
            shareCuttingContainer = findViewById(R.id.share_cutting_container);
            shareCuttingContainer.setOnTouchListener(new TouchBlocker(this));
            shareCuttingCancel = shareCuttingContainer.findViewById(R.id.share_cutting_cancel);
            shareCuttingCancel.setOnClickListener(new CancelClickListener(this));
            cuttingProgress = (CircleProgressView) shareCuttingContainer.findViewById(R.id.share_cutting_progress);
        }
    }

    private void releasePlayers() {
        // Pauses player and suspends the video view; resumePlayers undoes both steps in the same
        // order.
        if (player != null) {
            player.pause();
        }
        if (videoView != null) {
            videoView.suspendPlayback();
        }
    }

    final void resumePlayers() {
        if (player != null) {
            player.resume();
        }
        if (videoView != null) {
            videoView.resumePlayback();
        }
    }

    final void broadcastVideoCreated(Context context, String videoPath) {
        Intent i = new Intent("com.tordefen.screenrecorder.editor.action.VIDEO_CREATED");
        i.putExtra("key_video_path", videoPath);
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void broadcastChangeHomeTab(Context context) {
        Intent i = new Intent("com.tordefen.screenrecorder.editor.action.change_home_tab");
        i.putExtra("key_tab", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    final void trackTrimClick() {
        trackEvent("trim_click");
    }

    final void trackClipDelete() {
        trackEvent("clip_delete");
    }

    final void trackDrag() {
        trackEvent("drag");
    }

    final void trackSlider() {
        trackEvent("slider");
    }

    final void trackTrimCancel() {
        trackEvent("trim_cancel");
    }

    private void trackPreviewVideo() {
        trackEvent("preview_video");
    }

    private void trackSaveVideo() {
        // Unlike trackEvent, this report passes "trim" as its third argument instead of null.
        Analytics.getInstance().report("trim_details", "save_video", "trim");
    }

    final void trackSaveCancel() {
        trackEvent("save_video_cancel");
    }

    final void trackSaveSuccess() {
        trackEvent("save_video_suc");
    }

    final void trackSaveFail() {
        trackEvent("save_video_fail");
    }

    private void trackEvent(String eventId) {
        // All the simple events on this screen share the "trim_details" category and pass null as
        // the third argument.
        Analytics.getInstance().report("trim_details",
                eventId, null);
    }

    private void trackSaveTime(long duration, String resolution) {
        // Reports the duration value together with the resolution string under the trim_save_time
        // event.
        Analytics.getInstance().report("trim_details", "trim_save_time", resolution, duration);
    }
}
