/*
 * Plays the snippets chosen on an earlier screen as one stitched preview and saves them as a new
 * video on request. onCreate reads the source path, the audio volume and the snippet list from the
 * intent. It opens a MediaCutter on the source and only then builds the PreviewVideoPlayer; if the
 * list is empty or opening fails, the activity finishes. The snippets' time ranges are kept in
 * snippetTimes, which feeds the player's timeline and, widened to longs, the cutter's ranges when
 * the save button calls startProcessing. While cutting, an overlay inflated from a stub blocks
 * touches, shows progress and offers cancel, and finish stops the player and cancels and releases
 * the cutter.
 */
package com.tordefen.screenrecorder.editor.main.videos.trim;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.CircleProgressView;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.DuRecorderApplication;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.main.player.BaseMediaPlayer;
import com.tordefen.screenrecorder.editor.main.player.PlayerControlListener;
import com.tordefen.screenrecorder.editor.main.storage.StoragePaths2;
import com.tordefen.screenrecorder.editor.media.MediaCutter;
import com.tordefen.screenrecorder.editor.stats.analytics.Analytics;
import com.tordefen.screenrecorder.editor.ui.ToastUtil;
import com.tordefen.screenrecorder.editor.util.DeviceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreviewActivity extends BaseActivity implements PlayerControlListener {
    private int resumePosition;
    private boolean wasPlaying = false;
    private float audioVolume = 1f;

    private ViewStub processStub;
    PreviewVideoPlayer player;
    View cuttingContainer;
    boolean processing = false;
    MediaCutter mediaTrimmer;
    String path;
    String outputPath;
    long startTime = 0;
    private View cancelButton;
    private ArrayList snippetTimes;
    CircleProgressView cuttingProgress;

    @Override
    public String getPageTitle() {
        return "视频裁减预览";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with a cancelled result, so each early finish call below reports cancellation to
        // the caller.
        setResult(RESULT_CANCELED);
        setSystemUiVisible(true);
        setContentView(R.layout.durec_trim_preivew);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        // Defaults to full volume, 1f, when the caller passes no volume; the value is handed to
        // the cutter at save time.
        audioVolume = intent.getFloatExtra("audio_volume", 1f);
        ArrayList<SnippetVideosView.Snippet> snippets = intent.getParcelableArrayListExtra("preivew_snippet");
        // A null or empty snippet list leaves nothing to preview or cut, so the activity closes
        // before the cutter or player exists, which is why finish checks both for null.
        if (snippets == null || snippets.size() == 0) {
            finish();
        } else {
            // The cutter is opened before the player is set up, so a source the cutter cannot open
            // closes the screen with a toast before any playback starts.
            if (!prepareMediaTrimmer()) {
                finish();
                ToastUtil.showToast(this, R.string.durec_cut_video_open_failure);
            } else {
                setupPlayer(snippets);
            }
        }
    }

    /**
     * Wires the layout's player to the source path and to the back and save buttons, converts the
     * snippets to time ranges in the intent's order, and starts playback at once.
     */
    private void setupPlayer(ArrayList snippets) {
        player = (PreviewVideoPlayer) findViewById(R.id.durec_trim_video_preview);
        player.setVideoPath(path);
        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        player.setOnSaveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startProcessing();
            }
        });
        // One time range per snippet; the same list is converted into the cutter's ranges in
        // startProcessing.
        snippetTimes = new ArrayList();
        for (Object sni : snippets) {
            SnippetVideosView.Snippet sn = (SnippetVideosView.Snippet) sni;
            snippetTimes.add(sn.getTimeRange());
        }
        player.setSnippetsTime(snippetTimes);
        // The activity listens for controller visibility so that onVisibilityChanged can show or
        // hide the system bars with it.
        player.setOnMediaControllerVisibilityListener(this);
        player.setOnCompletionListener(new BaseMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(BaseMediaPlayer mediaPlayer) {
            }
        });
        updateControllerMargins();
        player.startPlayback();
    }

    /**
     * Keeps the media controller clear of the navigation bar, using the y value of its size as a
     * bottom margin in portrait and a right margin in landscape; for example, a value of 48 gives
     * margins (0,0,0,48) in portrait and (0,0,48,0) in landscape.
     */
    private void updateControllerMargins() {
        Context context = DuRecorderApplication.getAppContext();
        Point point = DeviceUtil.getNavigationBarSize(context);
        int navbarSize = point.y;
        FrameLayout.LayoutParams layoutParams = player.getMediaControllerLayoutParams();
        if (layoutParams != null) {
            if (DeviceUtil.isPortrait(this)) {
                layoutParams.setMargins(0, 0, 0, navbarSize);
            } else {
                layoutParams.setMargins(0, 0, navbarSize, 0);
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void setSystemUiVisible(boolean visible) {
        // With true the layout extends under the bars but they stay shown; with false the flags
        // also hide the status and navigation bars in immersive mode, so they stay hidden until
        // the user swipes them back.
        int flag = visible ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE : View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // A shown controller shows the system bars and a hidden one hides them; View.GONE matches
        // neither branch and leaves the bars as they were.
        if (visibility == View.VISIBLE) {
            setSystemUiVisible(true);
        } else if (visibility == View.INVISIBLE) {
            setSystemUiVisible(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // resumePosition is only set in onPause, so on the first start it is 0 and nothing is
        // sought; after a pause the player returns to the saved timeline position and plays again
        // only if it was playing then.
        if (this.resumePosition > 0) {
            this.player.seek(this.resumePosition);
            if (this.wasPlaying) {
                this.player.startPlayback();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here and restored in onStart, with the player paused in onStop in between.
        this.resumePosition = this.player.getCurrentPosition();
        this.wasPlaying = this.player.isPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.player.pause();
    }

    @Override
    public void finish() {
        // the player is not set up yet when onCreate finishes early
        if (this.player != null) {
            this.player.stop();
        }
        // Cancelling before release stops a cut that is still running when the screen closes.
        if (this.mediaTrimmer != null) {
            this.mediaTrimmer.cancel();
            this.mediaTrimmer.release();
        }
        super.finish();
    }

    final void startProcessing() {
        // The processing flag makes repeated save taps start only one cut; the cancel button
        // clears it again.
        if (this.processing) return;
        this.processing = true;
        this.processStub = (ViewStub) findViewById(R.id.durec_trim_process);
        // The source is checked again here because the file may have been removed since onCreate
        // opened it.
        if (!TextUtils.isEmpty(this.path) && new File(this.path).exists()) {
            ensureCuttingViewInflated();
            cuttingContainer.setVisibility(View.VISIBLE);
            this.player.hideMediaController();
            // Each snippet range is an Integer pair while the cutter takes Long pairs, so every
            // bound is widened, for example (1000, 5000) becomes (1000L, 5000L).
            List<Pair<Long, Long>> times = new ArrayList<>();
            for (Object r : snippetTimes) {
                Pair<Integer, Integer> p = (Pair<Integer, Integer>) r;
                times.add(new Pair<Long, Long>(Long.valueOf(p.first), Long.valueOf(p.second)));
            }
            this.mediaTrimmer.setRanges(times);
            this.mediaTrimmer.setListener(new MediaCutter.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    cuttingProgress.setProgress(progress);
                }
            });
            // Playback is stopped before the cut starts; resetPlayer resumes it only when the cut
            // fails early or is cancelled.
            pausePlayer();
            mediaTrimmer.setVolume(audioVolume);
            // start returns a status code; the branch below handles just 3 and 4, by undoing the
            // overlay, logging a failure and closing the screen.
            int result = this.mediaTrimmer.start();
            // 3: not enough storage space, 4: output exceeds the maximum file size
            if (result == 3 || result == 4) {
                resetPlayer();
                trackSaveFailure();
                this.cuttingProgress.setProgress(0);
                this.cuttingContainer.setVisibility(View.GONE);
                if (result == 3) {
                    ToastUtil.showToast(R.string.durec_cut_video_no_space);
                } else {
                    ToastUtil.showToast(R.string.durec_cut_video_max_file_size_tip);
                }

                finish();
            }
        } else {
            ToastUtil.showToast(getApplicationContext(), R.string.durec_video_not_found);
            finish();
        }
    }

    /**
     * Returns the result of open; the output path is built and set whether or not opening
     * succeeded.
     */
    private boolean prepareMediaTrimmer() {
        this.mediaTrimmer = new MediaCutter();
        boolean open = this.mediaTrimmer.open(this.path);
        this.outputPath = buildOutputPath();
        this.mediaTrimmer.setOutputPath(this.outputPath);
        return open;
    }

    private String buildOutputPath() {
        String path = StoragePaths2.getVideoDir();
        // The file is named yyyyMMdd_HHmmss plus _edited.mp4 in local time, so two saves within
        // the same second get the same name.
        String now = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        return path+ File.separator+now+"_edited.mp4";
    }

    private void ensureCuttingViewInflated() {
        // The overlay is inflated once, on the first save; later calls reuse the views already
        // held in the fields.
        if (this.cuttingContainer == null) {
            this.processStub.inflate();
            this.cuttingContainer = findViewById(R.id.share_cutting_container);
            // Consuming every touch keeps taps from reaching the player underneath while the
            // overlay is shown.
            this.cuttingContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            this.cancelButton = this.cuttingContainer.findViewById(R.id.share_cutting_cancel);
            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                // Cancel undoes startProcessing: it stops the cutter, allows another save, clears
                // progress, hides the overlay and resumes playback.
                @Override
                public void onClick(View v) {
                    mediaTrimmer.cancel();
                    processing = false;
                    cuttingProgress.setProgress(0);
                    cuttingContainer.setVisibility(View.GONE);
                    resetPlayer();
                    trackSaveCancel();
                }
            });
            this.cuttingProgress = (CircleProgressView) this.cuttingContainer.findViewById(R.id.share_cutting_progress);
        }
    }

    private void broadcastVideoCreated(Context context, String outputPath) {
        Intent intent = new Intent("com.tordefen.screenrecorder.editor.action.VIDEO_CREATED");
        intent.putExtra("video_type", "video_type_trimed");
        intent.putExtra("key_video_path", outputPath);
        // LocalBroadcastManager delivers the intent only to receivers registered in this app
        // process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastChangeHomeTab(Context context) {
        Intent intent = new Intent("com.tordefen.screenrecorder.editor.action.change_home_tab");
        // Asks listeners to switch the home screen to tab 0.
        intent.putExtra("key_tab", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void pausePlayer() {
        // Pausing for a cut calls the player's stop, not pause; resetPlayer calls resume to bring
        // it back.
        this.player.stop();
    }

    final void resetPlayer() {
        this.player.resume();
    }

    final void trackSaveClick() {
        // Each tracker logs one event in the trim_details category; only the save click carries a
        // label, preview.
        Analytics.getInstance().trackEvent("trim_details", "save_video", "preview");
    }

    final void trackSaveCancel() {
        Analytics.getInstance().trackEvent("trim_details", "save_video_cancel", null);
    }

    final void trackSaveSuccess() {
        Analytics.getInstance().trackEvent("trim_details", "save_video_suc", null);
    }

    final void trackSaveFailure() {
        Analytics.getInstance().trackEvent("trim_details", "save_video_fail", null);
    }

    private void trackSaveTime(long usedTime, String size) {
        // Logs how long a save took, with the size string as the event label.
        Analytics.getInstance().trackEvent("trim_details", "trim_save_time", size, usedTime);
    }
}
