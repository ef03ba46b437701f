/*
 * Shows a full-screen preview of the trimmed clip before it is turned into a GIF, and runs the
 * save from that screen. The static start method stores the edit info and renderer list in static
 * fields and launches the activity for a result. onCreate checks them, sizes and orients the
 * screen, and starts the preview player. The save button checks the trim length, then passes the
 * trim range to GifSaver. GifSaver reports back through saveCallback. Lifecycle methods save the
 * playback position, release the player and restore it, and cancel any conversion that is still
 * running.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerController;
import com.google.android.exoplayer.ExoPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;

public class GifConvertPreviewActivity extends BaseActivity implements
        PlayerController.VisibilityListener {

    /**
     * Set by start() and read in onCreate, so the edit info passes by a static field, not by the
     * Intent; if it is null when the activity is created, the activity just finishes.
     */
    private static VideoEditInfo editInfo;
    private static String[] renderers;
    private ViewGroup rootView;
    private VideoEditPreviewPlayer previewPlayer;
    private View loadingView;
    /**
     * Makes the first-prepare setup in onPrepared run once per activity instance, even though the
     * player is prepared again after each onStart reset.
     */
    private boolean previewStarted = false;
    /**
     * True only between onPrepared and the next onStart reset; onPause saves the position only
     * while it is true.
     */
    private boolean playerReady;
    private VideoEditProgressView progressView;
    private GifConverter convertTask;
    /**
     * True from startSave until one of the three save callbacks runs; onBackPressed uses it to
     * cancel the save instead of leaving.
     */
    private boolean converting;
    /**
     * Set when the cancel button is first pressed and cleared again in onCancel or startSave, so a
     * repeated tap while a cancel is pending does not call cancelSave again.
     */
    private boolean cancelRequested;
    private GifSaver.SaveCallback saveCallback =  new GifSaver.SaveCallback() {
        @Override
        public void onSuccess() {
            // RESULT_OK is set only here, so the caller that used startActivityForResult sees
            // success only when a GIF was actually written.
            converting = false;
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onCancel() {
            converting = false;
            // Clearing the flag lets the cancel button work again on the next save.
            cancelRequested = false;

        }

        @Override
        public void onError() {
            converting = false;
        }
    };
    private int savedPosition;
    private boolean wasPlaying = false;

    /**
     * When shown, only the layout flags are set, so content is laid out full screen while the
     * status and navigation bars stay visible; when hidden, it also hides both bars and uses
     * immersive, low-profile mode.
     */
    private void setSystemUiShown(boolean shown) {
        int flags;
        if (shown) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSystemUiShown(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // editInfo is dereferenced below and in lockOrientationToVideo, so without usable input the activity
        // closes before inflating anything.
        if (editInfo == null || TextUtils.isEmpty(editInfo.videoPath)) {
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_preivew);
        // A wide video locks the screen to landscape and a tall one to portrait before the player
        // is set up.
        lockOrientationToVideo();
        rootView = ((ViewGroup) findViewById(R.id.root));
        loadingView = findViewById(R.id.preview_video_loading);
        loadingView.setVisibility(View.VISIBLE);
        initPreviewPlayer();
        loadVideo();
    }

    private void lockOrientationToVideo() {
        // Reads the real frame size from the file; applyOrientation treats a zero width or height
        // as portrait.
        Resolution videoSize = FileHelper.getVideoSize(editInfo.videoPath);
        applyOrientation(videoSize.getWidth(), videoSize.getHeight());
    }

    private void initPreviewPlayer() {
        previewPlayer = ((VideoEditPreviewPlayer) findViewById(R.id.durec_video_edit_preview_player));
        previewPlayer.enableRenderers(renderers);
        previewPlayer.setTimeRenderFlags(2);
        previewPlayer.setVideoEditPlayerInfo(editInfo);
        previewPlayer.addPreparedListener(new ExoPlayerWrapper.OnPreparedListener() {
            @Override
            public void onPrepared(ExoPlayerWrapper player) {
                // The first time the player is prepared, the loading view is swapped for the
                // player and its sections are synced; later prepares only set playerReady.
                if (!previewStarted && previewPlayer != null) {
                    previewStarted = true;
                    loadingView.setVisibility(View.GONE);
                    previewPlayer.setVisibility(View.VISIBLE);
                    previewPlayer.syncSections();
                }
                playerReady = true;
            }
        });
        previewPlayer.addStateListener(new ExoPlayerWrapper.PlayerStateListener() {

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int playerState) {
                // pause once playback has reached the end
                if (playWhenReady && playbackState == ExoPlayer.STATE_ENDED) {
                    previewPlayer.pauseAll();
                }
            }

        });
        previewPlayer.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Save is refused with a toast when isLengthValid fails, so startSave always gets a range
        // that passed the length check.
        previewPlayer.setOnSaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLengthValid()) {
                    startSave();
                } else {
                    ToastUtils.show(R.string.durec_gif_lenght_exceed);
                }

            }
        });

        previewPlayer.addErrorListener(new ExoPlayerWrapper.OnErrorListener() {
            @Override
            public boolean onError(ExoPlayerWrapper player, Exception e) {
                loadingView.setVisibility(View.GONE);
                showPlayError();
                // The report includes the video path and the exception message, to tell failures
                // in this preview apart from other playback errors.
                ReportHelper.getInstance().reportEvent("video_details", "play_erro",
                        editInfo.videoPath + "_gif_preview_" + e.getMessage(), true);
                return true;
            }
        });
        previewPlayer.setOnControllerVisibilityChangeListener(this);
        previewPlayer.updateLayoutSize();
    }

    private void showSaveProgress() {
        // The progress view is created and added to rootView once, and then reused by later saves.
        if (progressView == null) {
            progressView = new VideoEditProgressView(this);
            progressView.setProgressText(R.string.durec_gif_saving);
            progressView.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( !cancelRequested ) {
                        cancelSave();
                    }
                    cancelRequested = true;
                }
            });
            rootView.addView(progressView);
        }
    }

    /**
     * The player is paused and any earlier converter is cancelled before a new one is created, so
     * only the newest convertTask is live and can be cancelled.
     */
    private void startSave() {
        showSaveProgress();
        previewPlayer.pauseAll();
        cancelSave(); // cancel existing task
        converting = true;
        cancelRequested = false;
        convertTask = new GifConverter();
        Pair<Long, Long> range = new Pair<>(editInfo.trimRange.start, editInfo.trimRange.end);
        GifSaver.saveGif(this, editInfo.videoPath, range, convertTask, progressView, saveCallback);
    }

    /**
     * This only asks the converter to stop; converting and cancelRequested are reset later, when
     * GifSaver calls saveCallback.onCancel.
     */
    private void cancelSave() {
        if (convertTask != null) {
            convertTask.cancel();
        }
    }

    private void showPlayError() {
        // A dialog cannot be shown on a destroyed activity, so an error that arrives late is
        // ignored.
        if (isDestroyed()) {
            return;
        }
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitlePanelVisible(false);
        customDialog.setCloseButtonVisible(false);
        View emojiHeader = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) emojiHeader.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        emojiHeader.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) emojiHeader.findViewById(R.id.emoji_message)).setText(android.R.string.VideoView_error_text_unknown);
        customDialog.setCustomView(emojiHeader);
        customDialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Any dismissal, including the single button, finishes the activity, because the preview
        // cannot go on after a playback error.
        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                GifConvertPreviewActivity.this.finish();
            }
        });
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
    }

    private void loadVideo() {
        previewPlayer.setVideoPath(editInfo.videoPath);
        previewPlayer.syncSections();
    }

    /**
     * Both trim ends are cut down to whole units of 100 before they are compared, so the span may
     * be at most 200 such units. Example: start 1000 and end 21099 give 10 and 210, a difference
     * of 200, so it is valid. End 21100 gives 211, a difference of 201, so it is rejected.
     */
    private boolean isLengthValid() {
        int start = (int) (editInfo.trimRange.start / 100);
        int end = (int) (editInfo.trimRange.end / 100);
        return end - start <= 200;
    }

    /**
     * onStop releases the player, so each start resets it and clears playerReady until the next
     * onPrepared. If a position was saved, the player seeks back to it, and it syncs sections
     * first only when the video was playing at pause time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (previewPlayer != null) {
            playerReady = false;
            previewPlayer.reset();

            if ( savedPosition > 0 ) {
                if ( wasPlaying ) {
                    previewPlayer.syncSections();
                }
                previewPlayer.seekTo(savedPosition);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved only once the player is prepared, so a pause before preparation
        // keeps the earlier values.
        if (previewPlayer != null && playerReady) {
            savedPosition = previewPlayer.getCurrentPosition();
            wasPlaying = previewPlayer.isVideoPlaying();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (previewPlayer != null) {
            previewPlayer.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( progressView != null ) {
            progressView.hide();
        }
        // Any running conversion is cancelled and the player released, so neither keeps working
        // after the activity is gone.
        cancelSave();
        if (previewPlayer != null) {
            previewPlayer.release();
        }
    }

    @Override
    public void onBackPressed() {
        // While a save is running, back cancels the save and keeps the activity open; the next
        // back press, after onCancel clears converting, leaves as normal.
        if (converting) {
            cancelSave();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public String getActivityAlias2() {
        return "GifConvertPreviewActivity";
    }

    @Override
    public void onVisibilityChanged(int vis) {
        // The system bars follow the player controller: shown when the controller is VISIBLE,
        // hidden when it is INVISIBLE, and GONE changes nothing.
        if (vis == View.VISIBLE) {
            setSystemUiShown(true);
        }
        else if ( vis == View.INVISIBLE ) {
            setSystemUiShown(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().getDecorView().invalidate();
        if ( previewPlayer != null ) {
            previewPlayer.updateLayoutSize();
        }
    }

    private void applyOrientation(int width, int height) {
        // Landscape only when width is at least height and neither is zero. Example: 1920x1080
        // gives landscape, 720x720 gives landscape, and an unknown 0x0 gives portrait.
        if ( width >= height && width != 0 && height != 0 ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The statics must be assigned before the launch, because onCreate reads them and finishes if
     * editInfo is missing.
     */
    public static void start (Activity activity, VideoEditInfo info, String[] renderers, int requestCode) {
        GifConvertPreviewActivity.editInfo = info;
        GifConvertPreviewActivity.renderers = renderers;
        activity.startActivityForResult(new Intent(activity, GifConvertPreviewActivity.class), requestCode);
    }

}
