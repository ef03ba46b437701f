/*
 * Plays one video full screen, taken either from an outside view intent with a video MIME type (a
 * URI) or from a "path" extra set by launch. onCreate resolves the source on a worker thread, then
 * on the UI thread picks portrait or landscape from the video size and wires the player's back,
 * cut, share, delete, pause and completion actions. pausePlayback and restorePlayback share
 * paused, savedPosition and wasPlaying, so lifecycle pauses and the share dialog resume at the
 * same spot. While visible it sets RecordingState.foreground and stops floating services, restarts
 * them on stop, and closes itself when a local DELETE_VIDEO broadcast names the same path.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.rate.RateManager;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.videos.VideoDeleter;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class PlayerActivity extends BaseActivity implements PlayerController.VisibilityListener {
    /**
     * Null until initPlayer runs in the UI-thread continuation of onCreate, so every lifecycle
     * method that touches it must tolerate null.
     */
    private LocalVideoPlayer player;
    /**
     * Makes pausePlayback idempotent: a second call before restorePlayback would otherwise
     * overwrite wasPlaying with false, because the player is already paused.
     */
    private boolean paused;
    private boolean wasPlaying = false;
    /**
     * Milliseconds from getCurrentPosition; 0 makes restorePlayback skip both the seek and the
     * restart.
     */
    private int savedPosition;
    private String videoPath;
    private String fromSource;
    private Uri videoUri;
    /**
     * True unless parseIntent takes the "path" branch; it selects setVideoURI versus setVideoPath
     * and hides the delete action for URI playback.
     */
    private boolean usingUri = true;
    /**
     * Shared by the share button and the completion handler, so at most one share dialog is opened
     * by either route until it is shared or dismissed.
     */
    private boolean shareInProgress = false;
    /**
     * Set before leaving for the editor so onDestroy skips the rate prompt.
     */
    private boolean cutRequested;
    private boolean wasPlayingBeforeDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Controls start shown, so the bars start visible; onVisibilityChanged switches them
        // later.
        setSystemBarsVisible(true);

        setContentView(R.layout.durec_player_activity);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without an intent there is nothing to play, so the screen closes before any player work
        // is scheduled.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // parseIntent fills videoUri, videoPath and usingUri on the worker thread; the posted UI
        // runnable reads them only after parseIntent has returned.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                parseIntent(intent);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Empty when the intent had neither a usable URI nor a "path" extra; the
                        // screen closes with the generic unknown-error text.
                        if(TextUtils.isEmpty(videoPath)) {
                            finish();
                            ToastUtils.showLong(PlayerActivity.this, android.R.string.VideoView_error_text_unknown);
                        } else {
                            // The size drives the requested orientation before playback starts,
                            // for example 1080x1920 gives portrait.
                            Resolution resolution = FileHelper.getVideoSize(videoPath);
                            updateOrientation(resolution.getWidth(), resolution.getHeight());
                            initPlayer();
                        }
                    }
                });
            }
        });

        // Read on the UI thread during onCreate; the UI runnable is posted from the worker thread,
        // so it runs only after onCreate returns and the listeners see this value.
        fromSource = intent.getStringExtra("from");

        DuRecorderApplication.getAppContext();
        // Paired with unregisterDeleteReceiver in onDestroy.
        registerDeleteReceiver();
    }

    /**
     * A type containing "video", such as "video/mp4", selects the URI branch and leaves usingUri
     * true. Any other or empty type reads the "path" extra instead.
     */
    private void parseIntent(Intent intent) {
        String type = intent.getType();
        if (!TextUtils.isEmpty(type) && type.contains("video")) {
            Uri uri = intent.getData();
            if (uri != null) {
                videoUri = uri;
                // Prefers a filesystem path resolved from the URI and falls back to the URI's own
                // path part. The path is needed for sizing, editing, sharing and delete matching
                // even when playback uses the URI.
                String path = FileHelper.getPathFromUri(this, videoUri);
                if (!TextUtils.isEmpty(path)) {
                    videoPath = path;
                } else {
                    videoPath = videoUri.getPath();
                }
            }
            ReportHelper.getInstance().reportEvent("video_details", "play_video_from_ext", "type=" + type + ", uri=" + uri + ", path=" + videoPath);
        } else {
            videoPath = intent.getStringExtra("path");
            usingUri = false;
        }
    }

    /**
     * Runs on the UI thread only after a non-empty videoPath was found. It starts playback at
     * once, then registers every control callback.
     */
    private void initPlayer() {
        player = findViewById(R.id.media_player);
        if (usingUri) {
            player.setVideoURI(videoUri);
        } else {
            player.setVideoPath(videoPath);
        }
        player.start();
        player.setOnControllerVisibilityChangeListener(this);
        // Returning true marks the error as handled; the dialog's dismissal finishes the screen.
        player.setOnErrorListener(new DuVideoView.ErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra, String msg) {
                showErrorDialog(what);

                ReportHelper.getInstance().reportEvent("video_details", "play_erro", videoPath + "_" + fromSource + "_" + what + "_" + extra + "_" + msg, true);
                return true;
            }
        });
        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        player.setOnCutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before finish, because onDestroy reads it to decide on the rate
                // prompt.
                cutRequested = true;
                MediaNavigator.editVideo(PlayerActivity.this, videoPath, "player");
                finish();
            }
        });

        player.setOnShareClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves position and playing state first, so that restorePlayback can restore them when
                // the dialog is dismissed. shareInProgress blocks a second dialog on repeated
                // taps.
                pausePlayback();
                if (!shareInProgress) {
                    shareInProgress = true;
                    // This dialog's dismissal resumes playback through restorePlayback, unlike the
                    // dialog opened on completion.
                    MediaNavigator.processExistingVideo(PlayerActivity.this, videoPath, new ShareDialog.ShareDialogListener() {
                        @Override
                        public void onShared(String shareItemName, String activityName) {
                            shareInProgress = false;
                            String from = "player_" + shareItemName + (TextUtils.isEmpty(activityName) ? "" : "_" + activityName);
                            ReportHelper.getInstance().reportEvent("local_details", "share", from);
                        }

                        @Override
                        public void onDismissed() {
                            shareInProgress = false;
                            // A finished video is not seeked back to the saved spot and restarted.
                            if (!player.isCompleted())
                                restorePlayback();
                        }
                    });
                    ReportHelper.getInstance().reportEvent("record_details", "share_click", "player");
                }
            }
        });

        // Deleting applies only to file-path playback; URI playback gets no delete action.
        if (!usingUri) {
            player.setOnDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembered so that both the success and the failure callback resume only a
                    // video that was playing at the tap.
                    wasPlayingBeforeDelete = player.isPlaying();
                    if(wasPlayingBeforeDelete) {
                        player.pause();
                    }
                    MediaNavigator.processVideo(PlayerActivity.this, videoPath, new VideoDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteSucceeded() {
                            reportDeleteSuccess();
                            if(wasPlayingBeforeDelete) {
                                player.start();
                            }
                        }

                        @Override
                        public void onDeleteFailed() {
                            reportDeleteFail();
                            if(wasPlayingBeforeDelete) {
                                player.start();
                            }
                        }
                    });
                    // Reported on every tap, before the outcome arrives in the callbacks.
                    reportLocalDelete();
                }
            });
        }

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playback opened from "notification" or "dialog" stays on screen and offers
                // sharing at the end; any other source closes the screen.
                if (TextUtils.equals(fromSource, "notification") || TextUtils.equals(fromSource, "dialog")) {
                    // After completion isPlaying is false, so scheduleHide passes a timeout of 0
                    // and the controls stay shown with no auto-hide.
                    player.scheduleHide();
                    if (!shareInProgress) {
                        shareInProgress = true;
                        MediaNavigator.processExistingVideo(PlayerActivity.this, videoPath, new ShareDialog.ShareDialogListener() {
                            @Override
                            public void onShared(String shareItemName, String activityName) {
                                shareInProgress = false;
                                String from = "playend_" + shareItemName + (TextUtils.isEmpty(activityName) ? "" : "_" + activityName);
                                ReportHelper.getInstance().reportEvent("record_details", "share_click", from);
                            }

                            @Override
                            public void onDismissed() {
                                // Dismissal here only clears the guard; playback is not restored
                                // after the end.
                                shareInProgress = false;
                            }
                        });
                        ReportHelper.getInstance().reportEvent("record_details", "share_playend_show", null);
                    }
                } else {
                    finish();
                }
            }
        });

        player.setOnPauseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the live player state, not the paused field, which tracks only
                // lifecycle and share pauses.
                if (player.isPlaying()) {
                    player.pause();
                    reportPause();
                } else {
                    player.start();
                    reportResume();
                }
                // Refreshes the controls, such as the play/pause button, after the state change.
                player.refreshUi();
            }
        });

        // Sets the initial margins; onConfigurationChanged recomputes them after rotation.
        player.updateLayoutMargins();
    }

    /**
     * Error code 200 selects the invalid-progressive-playback text and any other code the
     * unknown-error text. Touching outside cannot dismiss the dialog, and every dismissal,
     * including the button, finishes the screen.
     */
    private void showErrorDialog(int playErrorCode) {
        //Show error ui and set back button to back
        int errorTitle = playErrorCode == 200 ? android.R.string.VideoView_error_text_invalid_progressive_playback : android.R.string.VideoView_error_text_unknown;
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitlePanelVisible(false);
        customDialog.setCloseButtonVisible(false);
        View errorView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView)errorView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        errorView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)errorView.findViewById(R.id.emoji_message)).setText(errorTitle);
        customDialog.setCustomView(errorView);
        customDialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
    }

    // Shows the system bars over a full-screen layout, or hides them in immersive mode
    private void setSystemBarsVisible(boolean visible) {
        // Immersive mode keeps the bars hidden while the user interacts, until the user swipes
        // them back in.
        int flag = visible ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        RecordingState.foreground = true;

        // On the first start savedPosition is 0, so restorePlayback does not touch the still-null
        // player; later starts resume where onPause left off.
        restorePlayback();
        stopFloatingServices();
    }

    /**
     * Clearing paused re-arms pausePlayback. A saved position of 0 skips the seek and also the
     * restart, even when wasPlaying is true.
     */
    private void restorePlayback() {
        paused = false;
        if (savedPosition > 0) {
            player.seekTo(savedPosition);
            if (wasPlaying) {
                player.start();
            }
        }
    }

    /**
     * Stops floating services by group code while the player is in front. Group 8 is left running
     * while RecordingState.recording is true. The camera window is dimmed, not closed.
     */
    private void stopFloatingServices() {
        Context context = DuRecorderApplication.getAppContext();
        ServiceController.stopServices(2);
        if(!RecordingState.recording) {
            ServiceController.stopServices(8);
        }
        ServiceController.stopServices(4);
        ServiceController.stopServices(32);
        CameraWindowManager.getInstance(context).dimWindow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Does nothing before the player exists, so paused stays false and nothing is saved until
     * initPlayer has run.
     */
    private void pausePlayback() {
        if (!paused) {
            if (player != null) {
                paused = true;
                savedPosition = player.getCurrentPosition();
                wasPlaying = player.isPlaying();
                player.pause();
            }
        }
    }

    /**
     * Restarts the floating services with a bundle marking "player" as the source, then restores
     * the camera window to its stored position.
     */
    private void showFloatingWindow() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("open_menu", false);
        bundle.putString("from", "player");
        bundle.putString("brush_type", "drag");
        ServiceController.startServices(62, bundle);
        CameraWindowManager.getInstance(this).applyPosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here so other code sees the player as not in front; the floating window is
        // brought back only if it is not already showing.
        RecordingState.foreground = false;

        if(!DuRecorderApplication.isFloatWindowVisible()) {
            showFloatingWindow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stopPlayback();
        }
        // The rate prompt appears only for playback opened from "notification" or "dialog" that
        // did not end by leaving for the editor.
        if (!cutRequested && (TextUtils.equals(fromSource, "notification") || TextUtils.equals(fromSource, "dialog"))) {
            RateManager.showRateIfNeeded(DuRecorderApplication.getAppContext());
        }
        // Keeps the local receiver from outliving the activity.
        unregisterDeleteReceiver();
    }

    @Override
    public void finish() {
        if (player != null) {
            player.stopPlayback();
        }
        super.finish();
    }

    private void updateOrientation(int width, int height) {
        // A zero dimension counts as portrait; width equal to height, e.g. 720x720, gives
        // landscape.
        if (width < height || width == 0 || height == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Navigation bar placement can change with orientation, so the controller margins are
        // recomputed.
        getWindow().getDecorView().invalidate();
        if (player != null) {
            player.updateLayoutMargins();
        }
    }

    @Override
    public void onVisibilityChanged(int visible) {
        if (visible == View.VISIBLE) {
            setSystemBarsVisible(true);
        } else if (visible == View.INVISIBLE) {
            setSystemBarsVisible(false);
        }
    }

    private void registerDeleteReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO");

        LocalBroadcastManager.getInstance(this).registerReceiver(deleteReceiver, filter);
    }

    private void unregisterDeleteReceiver() {
        // Any exception from unregistering is ignored so onDestroy continues.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteReceiver);
        } catch (Exception e) {

        }
    }

    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes only when the deleted path equals the one being played; deletes of other
            // videos are ignored.
            if ("com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO".equals(intent.getAction())) {
                String videoDeletePath = intent.getStringExtra("key_video_path");
                if(TextUtils.equals(videoDeletePath, videoPath)) {
                    finish();
                }
            }
        }
    };

    /**
     * Each report helper sends one fixed analytics event with the "video_details" or
     * "record_details" category.
     */
    private void reportPause() {
        ReportHelper.getInstance().reportEvent("video_details", "play_pause", null);
    }

    private void reportResume() {
        ReportHelper.getInstance().reportEvent("video_details", "play_resume", null);
    }

    private void reportLocalDelete() {
        ReportHelper.getInstance().reportEvent("record_details", "local_delete", "player");
    }

    private void reportDeleteSuccess() {
        ReportHelper.getInstance().reportEvent("record_details", "local_delete_success", "player");
    }

    private void reportDeleteFail() {
        ReportHelper.getInstance().reportEvent("record_details", "local_delete_fail", "player");
    }

    /**
     * Entry point for file-path playback: with no video type on the intent, parseIntent reads
     * "path" and sets usingUri to false. FLAG_ACTIVITY_NEW_TASK lets callers start it from a
     * non-activity Context.
     */
    public static void launch(Context context, String path, String from) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("from", from);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public String getActivityAlias2() {
        return "player";
    }
}
