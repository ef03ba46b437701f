/*
 * Provides the shared base for a video edit screen that shows a player, a title bar with back and
 * save buttons, and a tools panel that subclasses fill through setToolContent or setToolLayout.
 * onCreate reads the "extra_video_path" extra and closes with a toast if it is empty or
 * checkIntent rejects the intent. The first onResume calls loadVideo, which checks the video
 * through ThreadUtils.runOnBackground and then sets the path on the main thread. Later resumes
 * seek to the saved progress or to the section start. onPause saves the progress and releases the
 * player and the speed helper. Edit state always comes from the static EditInfoHolder, and
 * pressing back with unsaved changes opens a save prompt.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed.SpeedAdaptionHelper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public abstract class BaseVideoEditActivity extends BaseActivity {
    private ViewGroup rootView;
    private View loadingView;
    private VideoEditPlayer player;

    private FrameLayout toolsPanel;
    private String videoPath;

    /**
     * Progress across all sections, read in onPause from getAllSectionProgress; a later onResume
     * seeks to it in RESUME_MODE_LAST_POSITION, and only when it is above 0.
     */
    private int savedPosition;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.durec_back:
                    onBackPressed();
                    break;
                case R.id.durec_save:
                    // Clicks can still arrive while the activity is closing, for example after the
                    // error dialog has called finish(); saving is skipped then.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The loading view stays visible from initViews until the player reports
                    // prepared or an error, so save is ignored while the video is still loading.
                    if (loadingView.getVisibility() != View.VISIBLE) {
                        onSaveClicked();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On failure this returns before setContentView, so no views exist and player stays null;
        // the null check in onDestroy allows for that.
        if (!loadVideoPathFromIntent()) {
            ToastUtils.showLong(R.string.durec_failed_to_edit_video);
            finish();
            return;
        }
        setContentView(R.layout.durec_video_edit_with_player_activity);
        initViews();
    }

    protected abstract int getTitleResId();

    protected abstract int getSaveButtonTextResId();

    protected abstract void attachPlayer(VideoEditPlayer player);

    protected abstract void onSaveClicked();

    protected abstract boolean hasChanges();


    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Hook that lets subclasses reject the launch intent; because of the ||, it only runs once the
     * path extra is known to be non-empty.
     */
    protected boolean checkIntent(Intent intent) {
        return true;
    }

    private boolean loadVideoPathFromIntent() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("extra_video_path");
        if (TextUtils.isEmpty(path) || !checkIntent(intent)) {
            return false;
        }
        videoPath = path;
        return true;
    }

    private void initViews() {
        rootView = findViewById(R.id.root);
        loadingView = findViewById(R.id.edit_video_loading);
        // Shown from the start; only the prepared and error listeners, or a failed validity check,
        // hide it.
        loadingView.setVisibility(View.VISIBLE);
        initTitleAndButtons();
        initPlayer();
        // Must run after initPlayer, because the default initTimeRenderFlags uses getPlayer().
        initTimeRenderFlags();
        toolsPanel = findViewById(R.id.edit_video_tools_panel);
    }

    protected ViewGroup getRootView() {
        return rootView;
    }

    private void initTitleAndButtons() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(getTitleResId());
        findViewById(R.id.durec_back).setOnClickListener(clickListener);
        TextView textView = findViewById(R.id.durec_save);
        textView.setVisibility(View.VISIBLE);
        textView.setText(getString(getSaveButtonTextResId()));
        textView.setOnClickListener(clickListener);
    }

    protected void onPlayerPrepared(VideoEditPlayer player) {
    }

    protected void onPlayerCompletion(VideoEditPlayer player) {
    }

    protected void onPlayerError(VideoEditPlayer player, Exception e) {
    }

    public VideoEditPlayer getPlayer() {
        return player;
    }

    private void initPlayer() {
        player = findViewById(R.id.edit_video_player);
        player.updateOverlayLayout(false);
        player.setAutoHide(false);
        player.addPreparedListener(new ExoPlayerWrapper.OnPreparedListener() {

            @Override
            public void onPrepared(ExoPlayerWrapper mp) {
                // Order on prepare: hide loading, run the subclass hook, then apply or drop speed
                // adaptation using videoPath and the current EditInfoHolder state.
                loadingView.setVisibility(View.GONE);
                onPlayerPrepared(player);
                // The flag is read at prepare time, so setApplySpeedOnLoad only has an effect if
                // it is called before the player reports prepared.
                if (applySpeedOnLoad) {
                    speedController.adaptSpeed(videoPath, EditInfoHolder.getEditInfo(), player);
                } else {
                    speedController.release();
                }
            }
        });
        player.addCompletionListener(new ExoPlayerWrapper.CompletionListener() {

            @Override
            public void onCompletion(ExoPlayerWrapper mp) {
                onPlayerCompletion(player);
            }
        });
        player.addErrorListener(new ExoPlayerWrapper.OnErrorListener() {

            @Override
            public boolean onError(ExoPlayerWrapper mp, Exception e) {
                // On a playback error, the dialog is shown first, and dismissing it finishes the
                // activity; the report carries the path and the exception message, and the
                // subclass hook runs last.
                loadingView.setVisibility(View.GONE);
                showErrorDialog();
                ReportHelper.getInstance().reportEvent("video_details",
                        "play_erro", videoPath + "_edit_" + e.getMessage(), true);
                onPlayerError(player, e);
                return true;
            }
        });
    }

    protected void initTimeRenderFlags() {
        getPlayer().setTimeRenderFlags(14);
    }

    private void showErrorDialog() {
        // A player error can arrive after the activity is destroyed; no dialog is shown then.
        if (isDestroyed()) {
            return;
        }

        final CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitlePanelVisible(false);
        customDialog.setCloseButtonVisible(false);

        View headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);

        ImageView emojiView = headerView.findViewById(R.id.emoji_icon);
        emojiView.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        View titleView = headerView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView msgView = headerView.findViewById(R.id.emoji_message);
        msgView.setText(android.R.string.VideoView_error_text_unknown);

        customDialog.setCustomView(headerView);
        customDialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Dismissing the dialog, including through the positive button, finishes the activity.
        customDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.show();
    }

    /**
     * Replaces whatever the panel holds; toolsPanel is only assigned in initViews, so call this
     * after onCreate has set the content view.
     */
    public void setToolContent(View toolContentView) {
        toolsPanel.removeAllViews();
        toolsPanel.addView(toolContentView);
    }

    public void setToolLayout(int resId) {
        toolsPanel.removeAllViews();
        // Inflated straight into the cleared panel, with attachToRoot set to true.
        LayoutInflater.from(this).inflate(resId, toolsPanel, true);
    }

    /**
     * Hook called from the runnable passed to ThreadUtils.runOnBackground in loadVideo; returning
     * false leads to a toast, a hidden loading view and finish().
     */
    protected boolean isVideoValid(String videoPath) {
        return true;
    }

    private void loadVideo() {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                if (!isVideoValid(videoPath)) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLong(getApplicationContext(), R.string.durec_failed_to_edit_video);
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                    finish();
                } else {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The validity check runs asynchronously, so the activity may have
                            // closed before this runs; the path is then not set.
                            if (isFinishing() || isDestroyed()) {
                                Logger.info("EditVideoActivity", "EditVideoActivity is finishing or destroyed");
                            } else {
                                if (videoPath != null) {
                                    player.setVideoPath(videoPath);
                                    // Once the path is set, playback is placed at the trim start
                                    // or at the end of the removed range.
                                    seekToSectionStart();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    // Defaults to true
    private boolean applySpeedOnLoad = true;

    protected void setApplySpeedOnLoad(boolean applySpeedOnLoad) {
        this.applySpeedOnLoad = applySpeedOnLoad;
    }

    /**
     * Released in onPause, in onDestroy, and when the player prepares while applySpeedOnLoad is
     * false.
     */
    private final SpeedAdaptionHelper speedController = new SpeedAdaptionHelper();

    protected void pausePlayer() {
        player.pauseAll();
    }

    protected void seekPlayer(int msec) {
        player.seekTo(msec);
    }

    @Override
    public void onBackPressed() {
        // True from hasChanges means unsaved changes. The user is then asked whether to save
        // instead of leaving.
        if (hasChanges()) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showSaveDialog() {
        final CustomDialog notSaveDialog = new CustomDialog(this);
        notSaveDialog.setTitlePanelVisible(false);
        notSaveDialog.setCloseButtonVisible(false);

        View headerView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);

        ImageView emojiView = headerView.findViewById(R.id.emoji_icon);
        emojiView.setImageResource(R.drawable.durec_share_guide_dialog_img);
        View titleView = headerView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView msgView = headerView.findViewById(R.id.emoji_message);
        msgView.setText(R.string.durec_cut_save_query);

        notSaveDialog.setCustomView(headerView);
        // Save only dismisses the dialog and calls onSaveClicked; it does not finish the activity
        // itself.
        notSaveDialog.setPositiveButton(R.string.durec_common_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onSaveClicked();
            }
        });
        // Giving up reports a trim cancel and leaves without saving.
        notSaveDialog.setNegativeButton(R.string.durec_cut_save_query_giveup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TrimReport.reportTrimCancel();
                finish();
            }
        });
        // Touching outside only closes the prompt and leaves the user on the edit screen.
        notSaveDialog.setCanceledOnTouchOutside(true);
        notSaveDialog.show();
    }

    /**
     * Values returned by getResumeMode, which choose where playback goes on every onResume after
     * the first.
     */
    protected static final int RESUME_MODE_SECTION_START = 1;
    protected static final int RESUME_MODE_LAST_POSITION = 2;

    protected int getResumeMode() {
        return RESUME_MODE_LAST_POSITION;
    }

    /**
     * Makes loadVideo run only on the first onResume of this instance; later resumes reuse the
     * path already set on the player.
     */
    private boolean firstResume = true;

    /**
     * When true, later resumes call player.reset() before seeking.
     */
    protected boolean shouldResumePlayback() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the subclass gets the player again and the player gets whatever
        // EditInfoHolder holds now.
        attachPlayer(player);
        player.setVideoEditPlayerInfo(EditInfoHolder.getEditInfo());
        if (firstResume) {
            loadVideo();
            firstResume = false;
        } else {
            if (player != null) {
                if (shouldResumePlayback()) {
                    player.reset();
                }
                if (getResumeMode() == RESUME_MODE_LAST_POSITION) {
                    if (savedPosition > 0) {
                        player.seekInSections(savedPosition);
                    }
                } else if (getResumeMode() == RESUME_MODE_SECTION_START) {
                    seekToSectionStart();
                }
            }
        }
    }

    /**
     * A trim range with a negative start counts as unset. The removed-range fallback applies
     * only when it starts at 0 or less; otherwise no seek happens.
     */
    private void seekToSectionStart() {
        VideoEditInfo videoEditInfo = EditInfoHolder.getEditInfo();
        // Seek to the start of the trim range if it is set, otherwise to the end of the removed range.
        if (videoEditInfo.trimRange == null || videoEditInfo.trimRange.start < 0) {
            // Example: with no trim range, a removed range 0..5000 seeks to 5000, while a removed
            // range 2000..5000 leaves the position unchanged.
            if (videoEditInfo.removeMidRange != null && videoEditInfo.removeMidRange.start <= 0) {
                player.seekTo((int) videoEditInfo.removeMidRange.end);
            }
        } else {
            player.seekTo((int) videoEditInfo.trimRange.start);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Progress is read before release() so that it comes from the still-loaded player.
            savedPosition = player.getAllSectionProgress();
            player.release();
        }
        speedController.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases again on destroy; player is null here only when onCreate returned early.
        if (player != null) {
            player.release();
        }
        speedController.release();
    }
}
