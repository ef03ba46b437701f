/*
 * Shows an edited video full screen before it is confirmed or saved. The static launch methods
 * store the edit info, renderer names, mode, start position, action and render flags in static
 * fields and start this activity for a result with request code 1 or 2. onCreate reads those
 * fields, requests an orientation that fits the rotated, cropped or background-framed size, and
 * sets up the preview player; in download mode it first builds a VideoEditor on a background
 * thread. The mode decides the save button: check mode returns a saved result at once, download
 * mode cuts the video behind a progress overlay, and cut mode hides the button. The player is
 * reset in onStart and released in onStop, finish and onDestroy, and onPause saves the position
 * that onStart restores.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerController;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.VideoCutter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.VideoEditor;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed.SpeedAdaptionHelper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.preview.VideoEditPreviewPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.Arrays;

public class VideoEditPreviewActivity extends BaseActivity implements PlayerController.VisibilityListener {

    /**
     * The mode sets the save button's label and action and, in loadVideo, whether a VideoEditor
     * has to be built before the video path is set.
     */
    public static final int MODE_DOWNLOAD = 0;
    public static final int MODE_CHECK = 1;
    public static final int MODE_CUT = 2;
    /**
     * When this renderer name is in features, adjustVideoSize sizes the frame to 16:9 from the
     * video's height.
     */
    public static final String FEATURE_BACKGROUND = "BackgroundRender";
    /**
     * These statics carry the launch arguments into the new instance in place of Intent extras.
     * Every instance therefore sees the values from the latest launch, and nothing in this class
     * clears them.
     */
    private static VideoEditInfo editInfo;
    private static String[] features;
    /**
     * Stays check mode until a launch sets it.
     */
    private static int mode = MODE_CHECK;
    private static int startProgress;
    private static String action;
    private static int renderFlags;
    /**
     * Saved in onPause together with savedProgress, and used by onStart to resume at the same
     * point.
     */
    private boolean wasPlaying = false;
    private VideoEditPreviewPlayer player;
    private VideoEditor editTask;
    private VideoEditProgressView progressView;
    private View loadingView;
    /**
     * Set on the first prepared callback, so the loading view is hidden and the seek to
     * startProgress happens once; prepares after later resets skip that step.
     */
    private boolean playerReady = false;
    /**
     * False from onStart until the player reports prepared; onPause records the position only
     * while this is true, so it never takes a position from a player that has not loaded.
     */
    private boolean playbackStarted;
    private int savedProgress;
    private final SpeedAdaptionHelper speedEditor = new SpeedAdaptionHelper();

    /**
     * Opens at position 0 with request code 1.
     */
    public static void launch(Activity context, VideoEditInfo videoEditInfo, String[] renderNames, int mode, String preformedAction, int timeRenderFlags) {
        startForResult(context, videoEditInfo, renderNames, mode, 0, 1, preformedAction, timeRenderFlags);
    }

    /**
     * Like launch, but opens at startProgress and uses request code 2, which lets the caller tell
     * the two kinds of launch apart in its result.
     */
    public static void launchWithRange(Activity context, VideoEditInfo videoEditInfo, String[] renderNames, int mode, int startProgress,
                                       String preformedAction, int timeRenderFlags) {
        startForResult(context, videoEditInfo, renderNames, mode, startProgress, 2, preformedAction, timeRenderFlags);
    }

    private static void startForResult(Activity context, VideoEditInfo info, String[] renderNames,
                                       int mode,
                                       int startProgress,
                                       int requestCode,
                                       String preformedAction,
                                       int timeRenderFlags) {
        VideoEditPreviewActivity.editInfo = info;
        VideoEditPreviewActivity.features = renderNames;
        VideoEditPreviewActivity.mode = mode;
        VideoEditPreviewActivity.startProgress = startProgress;
        VideoEditPreviewActivity.action = preformedAction;
        VideoEditPreviewActivity.renderFlags = timeRenderFlags;
        Intent intent = new Intent(context, VideoEditPreviewActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    // true lays the content out full screen with the system bars shown; false also hides the bars
    private void setFullscreen(boolean fullscreen) {
        int flags;
        if (fullscreen) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            // IMMERSIVE keeps the bars hidden until the user swipes in from an edge, instead of
            // bringing them back on the next touch.
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without a video path there is nothing to preview, so the activity closes before any view
        // or player is set up, which is why the later callbacks check player for null.
        if (editInfo != null && !TextUtils.isEmpty(editInfo.videoPath)) {
            setContentView(R.layout.durec_video_edit_preivew);
            adjustVideoSize();
            loadingView = findViewById(R.id.preview_video_loading);
            loadingView.setVisibility(View.VISIBLE);
            setupPlayer();
            // The progress overlay is built only in download mode, so progressView stays null in
            // the other modes.
            if (mode == MODE_DOWNLOAD) {
                showProgress();
            }
            loadVideo();
        } else {
            finish();
        }
    }

    private boolean isBackgroundRender() {
        return features != null ? Arrays.asList(features).contains(FEATURE_BACKGROUND) : false;
    }

    /**
     * Works out the size the preview will show and requests the matching orientation. Example: a
     * 1080x1920 video rotated 90 degrees becomes 1920x1080; a crop rect covering 0.5 of the width
     * and all of the height then gives 960x1080, so portrait is requested.
     */
    private void adjustVideoSize() {
        Resolution res = FileHelper.getVideoSize(editInfo.videoPath);
        if (isBackgroundRender() && editInfo.background != null && editInfo.background.bitmap != null) {
            // The width becomes height × 16/9, so height 1080 gives 1920. Rotation and crop are
            // ignored here, and any nonzero height leads to landscape.
            res.setWidth(res.getHeight() * 16 / 9);
        } else {
            VideoEditInfo.RotateInfo rotateInfo = editInfo.rotateInfo;
            int degrees = 0;

            if (rotateInfo != null) {
                degrees = rotateInfo.rotation;
            }

            // Any rotation other than 0 or 180 swaps the width and the height.
            int rawPlayerWidth = (degrees == 0 || degrees == 180) ? res.getWidth() : res.getHeight();
            int rawPlayerHeight = (degrees == 0 || degrees == 180) ? res.getHeight() : res.getWidth();
            VideoEditInfo.CropInfo cropInfo = editInfo.cropInfo;
            if (cropInfo != null && cropInfo.rect != null) {
                // The crop rect edges act as fractions of the rotated frame: the width is scaled
                // by right minus left and the height by bottom minus top, and the cast drops any
                // fraction of a pixel.
                res.setWidth((int) (rawPlayerWidth * (cropInfo.rect.right - cropInfo.rect.left)));
                res.setHeight((int) (rawPlayerHeight * (cropInfo.rect.bottom - cropInfo.rect.top)));
            } else {
                res.setWidth(rawPlayerWidth);
                res.setHeight(rawPlayerHeight);
            }
        }
        setOrientation(res.getWidth(), res.getHeight());
    }

    private void setupPlayer() {
        player = findViewById(R.id.durec_video_edit_preview_player);
        // The renderer names and render flags from the launch are passed to the player unchanged.
        player.enableRenderers(features);
        player.setTimeRenderFlags(renderFlags);
        player.setVideoEditPlayerInfo(editInfo);
        if (mode == MODE_CUT) {
            player.setSaveButtonVisibility(View.GONE);
        } else if (mode == MODE_CHECK) {
            player.setSaveButtonText(R.string.durec_common_ok);
        } else if (mode == MODE_DOWNLOAD) {
            player.setSaveButtonText(R.string.durec_common_save);
        }
        player.setOnSaveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check mode only confirms: it sets the saved result, closes the screen and
                // reports the confirmation under the name from getActionName.
                if (mode == MODE_CHECK) {
                    setResultSaved();
                    finish();
                    TrimReport.reportConfirmVideo(getActionName());
                } else if (mode == MODE_DOWNLOAD) {
                    // The preview player is released before VideoCutter starts; when the cut
                    // finishes the callback resets the player, and a successful cut also returns
                    // the saved result and closes the screen.
                    player.release();
                    VideoCutter.cutVideo(VideoEditPreviewActivity.this, editInfo.videoPath, editInfo, editTask, progressView, new VideoCutter.CutCallback() {
                        @Override
                        public void onSuccess() {
                            setResultSaved();
                            finish();
                        }

                        @Override
                        public void onFinished() {
                            player.reset();
                        }
                    });
                }
            }
        });
        player.addStateListener(new ExoPlayerWrapper.PlayerStateListener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int playerErrorCode) {
                // 4: playback ended
                if (playWhenReady && playbackState == 4) {
                    player.syncSections();
                }
            }
        });
        player.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        player.addPreparedListener(new ExoPlayerWrapper.OnPreparedListener() {
            @Override
            public void onPrepared(ExoPlayerWrapper exoPlayer) {
                if (!playerReady) {
                    if (player != null) {
                        playerReady = true;
                        loadingView.setVisibility(View.GONE);
                        player.setVisibility(View.VISIBLE);
                        player.syncSections();
                        player.seekInSections(startProgress);
                    }
                }

                playbackStarted = true;

                // Runs on every prepare, including those after onStart's reset, because onPause
                // releases the speed helper.
                speedEditor.adaptSpeed(editInfo.videoPath, editInfo, player);
            }
        });
        player.addErrorListener(new ExoPlayerWrapper.OnErrorListener() {
            @Override
            public boolean onError(ExoPlayerWrapper exoPlayer, Exception e) {
                // Returning true marks the error as handled, and dismissing the dialog then closes
                // the activity.
                loadingView.setVisibility(View.GONE);
                showErrorDialog();
                ReportHelper.getInstance().reportEvent("video_details", "play_erro", editInfo.videoPath + "_edit_preview_" + e.getMessage(), true);
                return true;
            }
        });
        player.setOnControllerVisibilityChangeListener(this);
        player.reset();
    }

    private void showProgress() {
        // The overlay is added to the root while hidden, and VideoCutter receives it later; its
        // cancel button releases editTask.
        progressView = new VideoEditProgressView(this);
        progressView.setProgressText(R.string.durec_share_saving);
        progressView.setOnCancelClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTask.release();
                    }
                });
        progressView.hide();
        ((FrameLayout) findViewById(R.id.root)).addView(progressView);
    }

    private void setResultSaved() {
        Intent intent = new Intent();
        // The caller reads "save_completed" from this result, while a back press in download mode
        // returns "position" instead.
        intent.putExtra("save_completed", true);
        setResult(RESULT_OK, intent);
    }

    private void showErrorDialog() {
        // The dialog is skipped if the activity is already destroyed, because a dialog cannot be
        // shown on a destroyed activity's window.
        if (!isDestroyed()) {
            CustomDialog dialog = new CustomDialog(this);
            dialog.setTitlePanelVisible(false);
            dialog.setCloseButtonVisible(false);
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);
            ((ImageView) (view.findViewById(R.id.emoji_icon)))
                    .setImageResource(R.drawable.durec_system_lacked_dialog_warn);
            view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.emoji_message))
                    .setText(android.R.string.VideoView_error_text_unknown);
            dialog.setCustomView(view);
            dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Any dismissal, including through the positive button, closes the preview; a touch
            // outside the dialog does not dismiss it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    VideoEditPreviewActivity.this.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Check and cut modes set the path straight away. Download mode first builds the VideoEditor
     * off the main thread, then sets the path back on the main thread, so editTask exists before
     * playback starts.
     */
    private void loadVideo() {
        if (mode == MODE_DOWNLOAD) {
            ThreadUtils.runOnBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        editTask = new VideoEditor(editInfo.videoPath, "preview");
                        if (editTask != null) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    player.setVideoPath(editInfo.videoPath);
                                }
                            });
                        } else {
                            onEditFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while building the editor ends in a toast and closes the
                        // screen.
                        onEditFailed();
                    }
                }
            });
        } else if (mode == MODE_CHECK || mode == MODE_CUT) {
            player.setVideoPath(editInfo.videoPath);
        }
    }

    private void onEditFailed() {
        // This can run on a background thread, so the UI changes and finish(), which releases the
        // player, are posted to the main thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showLong(R.string.durec_failed_to_edit_video);
                loadingView.setVisibility(View.GONE);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            // Cleared so that no position is saved until the reset player reports prepared again.
            playbackStarted = false;
            player.reset();
            // Only a positive position is restored. On the first start it is 0, and the prepared
            // handler's seek to startProgress sets the position instead.
            if (savedProgress > 0) {
                if (wasPlaying) {
                    player.syncSections();
                }
                player.seekInSections(savedProgress);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && playbackStarted) {
            savedProgress = player.getAllSectionProgress();
            wasPlaying = player.isPlaying();
        }
        // Released on every pause; the next prepare calls adaptSpeed again.
        speedEditor.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Pairs with the reset in onStart. release is also called from finish and onDestroy,
            // so it can run more than once on the way out.
            player.release();
        }
    }

    @Override
    public void finish() {
        // Releasing here stops playback as soon as the screen is asked to close, without waiting
        // for onStop.
        if (player != null) {
            player.release();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
        speedEditor.release();
    }

    @Override
    public String getActivityAlias2() {
        return "VideoEditPreviewActivity";
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // When the controls are shown, the content is laid out under visible bars; when they are
        // hidden, the screen switches to immersive mode. GONE changes nothing.
        if (visibility == View.VISIBLE) {
            setFullscreen(true);
        } else if (visibility == View.INVISIBLE) {
            setFullscreen(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().getDecorView().invalidate();
        if (player != null) {
            player.reset();
        }
    }

    private void setOrientation(int width, int height) {
        // A square frame counts as landscape, and a zero width or height falls back to portrait;
        // for example, 1920x1080 gives landscape and 720x1280 gives portrait.
        if (width >= height && width != 0 && height != 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        if(mode == MODE_DOWNLOAD) {
            if(progressView != null && progressView.isShowing()) {
                // A back press during a save only cancels it and leaves the activity open.
                progressView.clickCancel();
                return;
            } else {
                Intent intent = new Intent();
                // Returns the current position across all sections, or 0 if there is no player.
                intent.putExtra("position", player != null ? player.getAllSectionProgress() : 0);
                setResult(RESULT_OK, intent);
            }
        }
        super.onBackPressed();
    }

    /**
     * Maps the launch action to a report name ending in "_preview"; for example, ADD_MUSIC gives
     * "music_preview" and TRIM gives "trim_preview". A null action, or one not listed here, gives
     * null.
     */
    private String getActionName() {
        String nameAction = null;
        if (TextUtils.equals(action, EditToolItems.TRIM)) {
            nameAction = EditToolItems.TRIM;
        } else if (TextUtils.equals(action, EditToolItems.REMOVE_MIDDLE)) {
            nameAction = "removemid";
        } else if (TextUtils.equals(action, EditToolItems.ADD_MUSIC)) {
            nameAction = "music";
        } else if (TextUtils.equals(action, EditToolItems.ADD_PICTURE)) {
            nameAction = "picture";
        } else if (TextUtils.equals(action, EditToolItems.ADD_SUBTITLE)) {
            nameAction = "subtitle";
        } else if (TextUtils.equals(action, EditToolItems.ROTATE)) {
            nameAction = EditToolItems.ROTATE;
        } else if (TextUtils.equals(action, EditToolItems.CROP)) {
            nameAction = EditToolItems.CROP;
        } else if (TextUtils.equals(action, EditToolItems.SPEED)) {
            nameAction = EditToolItems.SPEED;
        }else if (TextUtils.equals(action, EditToolItems.INTRO_OUTRO)) {
            nameAction = "introoutro";
        }
        return nameAction != null ? nameAction + "_preview" : null;
    }
}
