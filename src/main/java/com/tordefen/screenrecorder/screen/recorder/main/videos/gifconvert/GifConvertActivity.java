/*
 * Turns a chosen range of a video into a GIF. The video path comes from the launch intent, and the
 * embedded player plays it. The player's first prepare starts background extraction of ten
 * thumbnails, which fill the range selector and enable preview. From the converter view the user
 * can seek, open a preview activity for the range, or save, which passes the range, a fresh
 * GifConverter and the progress view to GifSaver. The converting and cancelRequested flags are
 * shared by the save callback, the progress cancel button and back handling. Stop halts playback,
 * and later resumes re-prepare the player and restore the saved position.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoGLVideoPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.tordefen.screenrecorder.screen.recorder.media.ThumbnailGrabber;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;

public class GifConvertActivity extends BaseActivity implements View.OnClickListener {
    private ExoGLVideoPlayer playerView;
    private GifConvertView converterView;
    private VideoEditProgressView progressView;
    private View loadingView;
    private GifConverter gifConverter;
    /**
     * True from startConvert until the save callback reports success, cancel or error; while it is
     * set, back cancels the conversion instead of leaving.
     */
    private boolean converting;
    /**
     * Set by the first cancel tap, so repeated taps call cancelConvert only once per conversion;
     * startConvert and onCancel reset it.
     */
    private boolean cancelRequested;
    private String videoPath;
    private long videoDuration;
    /**
     * Player position saved in onPause and sought back to in onResume when it is greater than
     * zero.
     */
    private int lastPosition;
    /**
     * Becomes true after the first onPrepared; it gates play and pause, and it keeps thumbnail
     * extraction to a single run even though each later resume prepares the player again.
     */
    private boolean playerReady = false;
    /**
     * Skips re-preparing on the first onResume, because initPlayer has just set the video path
     * itself.
     */
    private boolean firstResume = true;

    private GifSaver.SaveCallback convertListener = new GifSaver.SaveCallback() {
        @Override
        public void onSuccess() {
            converting = false;
            // A successful save closes this screen.
            finish();
        }

        @Override
        public void onCancel() {
            converting = false;
            // Clearing cancelRequested re-arms the cancel button for the next attempt.
            cancelRequested = false;
        }

        @Override
        public void onError() {
            // On error the screen stays open, so the user can adjust the range and save again.
            converting = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readVideoPath stores videoPath. It must run before initViews, because initPlayer hands
        // the path to the player.
        if (!readVideoPath()) {
            // With no usable path, a toast is shown and the activity finishes before any layout or
            // player is created.
            showErrorAndFinish();
        } else {
            setContentView(R.layout.durec_gif_convert_layout);
            initViews();
        }
    }

    private void showErrorAndFinish() {
        ToastUtils.showLong(android.R.string.VideoView_error_text_unknown);
        finish();
    }

    private boolean readVideoPath() {
        String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        // A missing extra and an empty string are both rejected here.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        videoPath = path;
        return true;
    }

    private void initViews() {
        loadingView = findViewById(R.id.gif_convert_loading);
        // The loading overlay stays up until the player is prepared or reports an error.
        loadingView.setVisibility(View.VISIBLE);
        initTitleAndBack();
        initPlayer();
        initProgressView();
        converterView = findViewById(R.id.gif_converter_view);
        // Preview stays disabled until prepareGifPreview has filled the thumbnails and set the
        // duration.
        converterView.setPreviewBtnEnabled(false);
        converterView.setGifConvertOperation(new GifConvertView.OperationListener() {
            @Override
            public void onSeek(int position) {
                playerView.seekToPosition(position);
            }

            @Override
            public void onSaveClick() {
                startConvert();
            }

            @Override
            public void onPreviewClick() {
                openPreview();
            }
        });
    }

    private void initTitleAndBack() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_video_to_gif);
        findViewById(R.id.durec_back).setOnClickListener(this);
    }

    private void initPlayer() {
        playerView = findViewById(R.id.gif_converter_player);
        playerView.setAutoHide(false);
        playerView.setOnPreparedListener(new ExoPlayerWrapper.OnPreparedListener() {
            @Override
            public void onPrepared(ExoPlayerWrapper player) {
                videoDuration = player.getDuration();
                loadingView.setVisibility(View.GONE);
                // onPrepared fires again after each resume re-prepares the stopped player; this
                // check limits thumbnail extraction to the first call, while videoDuration is
                // refreshed every time.
                if (!playerReady) {
                    prepareGifPreview();
                }
                playerReady = true;
            }
        });
        playerView.setOnPlayBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
            }
        });
        playerView.setOnCompletionListener(new ExoPlayerWrapper.CompletionListener() {
            @Override
            public void onCompletion(ExoPlayerWrapper player) {
                playerView.handleCompletion();
            }
        });
        playerView.setOnErrorLietener(new ExoPlayerWrapper.OnErrorListener() {
            @Override
            public boolean onError(ExoPlayerWrapper player, Exception cause) {
                loadingView.setVisibility(View.GONE);
                showLoadError();
                // The dialog shown by showLoadError finishes the activity when it is dismissed.
                return true;
            }
        });
        playerView.setVideoPath(videoPath);
    }

    private void initProgressView() {
        progressView = findViewById(R.id.gif_convert_progress);
        progressView.setProgressText(R.string.durec_gif_saving);
        progressView.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap per conversion cancels; later taps just keep the flag set
                // until onCancel or a new startConvert clears it.
                if (!cancelRequested) {
                    cancelConvert();
                }
                cancelRequested = true;
            }
        });
    }

    private void prepareGifPreview() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    extractFrames();
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Extraction can outlast the activity, so the UI updates are dropped
                            // once it is finishing or destroyed.
                            if (isFinishing() || isDestroyed()) {
                                Logger.info("EditVideoActivity", "EditVideoActivity is finishing or destroyed");
                                return;
                            }
                            converterView.setVideoInfo(videoDuration);
                            converterView.setPreviewBtnEnabled(true);
                        }
                    });
                } catch (IOException e) {
                    // A failure to read frames is treated like an unreadable video: the overlay is
                    // hidden and the screen closes with an error toast.
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                            showErrorAndFinish();
                        }
                    });
                }
            }
        });
    }

    private void extractFrames() throws IOException {
        ThumbnailGrabber grabber = new ThumbnailGrabber();
        grabber.setGrabMaxSmallWidth(360);
        grabber.setVideoPath(videoPath);
        final int count = 10;
        // The slider maximum is the duration reported by the player, cast to int.
        converterView.setMax((int) videoDuration);
        converterView.resetThumbnails();
        // Evenly spaced frames across the video, in microseconds
        long interval = videoDuration * 1000 / count;
        Bitmap bitmap;
        try {
            // With a 5000 ms video the bound is 5,000,000 µs and the interval 500,000 µs, giving
            // ten frames at 0, 0.5 s and so on up to 4.5 s; a zero duration makes the interval 0,
            // and the loop runs no times.
            for (long i = 0; i < videoDuration * 1000; i += interval) {
                bitmap = grabber.getThumbnailBitmapAt(i, false);
                converterView.setThumbnail(bitmap);
            }
        } finally {
            // The grabber is released even if a grab throws, and the IOException still propagates
            // to prepareGifPreview.
            grabber.release();
        }
    }

    private void showLoadError() {
        // Showing a dialog for a destroyed activity would fail, so the error is ignored.
        if (isDestroyed()) {
            return;
        }
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitlePanelVisible(false);
        dialog.setCloseButtonVisible(false);
        View customView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);

        ((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) customView.findViewById(R.id.emoji_message)).setText(android.R.string.VideoView_error_text_unknown);

        dialog.setCustomView(customView);
        dialog.setPositiveButton(android.R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Any dismissal, whether by the button or the back key, finishes the activity; outside
        // touches are ignored, so the dialog cannot be dismissed that way.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.durec_back) {
            onBackPressed();
        }
    }

    private void startPlayback() {
        // Play and pause do nothing until the player has been prepared at least once.
        if (playerView != null && playerReady) {
            playerView.startPlayback();
            playerView.refreshUi();
        }
    }

    private void pausePlayback() {
        if (playerView != null && playerReady) {
            playerView.pausePlayback();
            playerView.refreshUi();
        }
    }

    private void openPreview() {
        pausePlayback();
        // The selected range is copied into a trim range for the preview; a RESULT_OK from that
        // activity closes this one.
        Pair<Long, Long> range = converterView.getRange();
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = videoPath;
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = range.first;
        info.trimRange.end = range.second;
        GifConvertPreviewActivity.start(this, info, new String[0], GIF_PREVIEW_REQ);
        reportTrimPlay();
    }

    private void startConvert() {
        pausePlayback();
        // Any earlier converter is cancelled before the field is replaced by a new one.
        cancelConvert();
        converting = true;
        cancelRequested = false;
        gifConverter = new GifConverter();
        // GifSaver reports back through convertListener, which clears converting on every outcome.
        GifSaver.saveGif(this, videoPath, converterView.getRange(), gifConverter, progressView, convertListener);
    }

    private void cancelConvert() {
        if (gifConverter != null) {
            gifConverter.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GIF_PREVIEW_REQ) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes follow an onStop that stopped playback, so the player is prepared again
        // before seeking to the saved position.
        if (!firstResume) {
            resumePlayer();
        }
        if (playerView != null && lastPosition > 0) {
            playerView.seekToPosition(lastPosition);
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null) {
            lastPosition = playerView.getCurrentPosition();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressView != null) {
            progressView.hide();
        }
        // Cancelling here stops a conversion still running when the activity goes away; the
        // progress view is hidden first.
        cancelConvert();
        stopPlayer();
    }

    private void stopPlayer() {
        if (playerView != null) {
            playerView.stopPlayback();
        }
    }

    private void resumePlayer() {
        if (playerView != null) {
            playerView.prepareOnly();
        }
    }

    @Override
    public void onBackPressed() {
        if (converting) {
            cancelConvert();
        } else if (converterView.canConvert()) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitlePanelVisible(false);
        dialog.setCloseButtonVisible(false);
        View customView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.durec_emoji_dialog_layout, null);

        ((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) customView.findViewById(R.id.emoji_message)).setText(R.string.durec_cut_save_query);

        dialog.setCustomView(customView);
        dialog.setPositiveButton(R.string.durec_common_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startConvert();
            }
        });
        dialog.setNegativeButton(R.string.durec_cut_save_query_giveup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Giving up records a trim-cancel event and closes the screen without saving.
                TrimReport.reportTrimCancel();
                finish();
            }
        });
        // Touching outside dismisses the dialog, and the empty dismiss listener leaves the user on
        // this screen with nothing started.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

    private void reportTrimPlay() {
        ReportHelper.getInstance().reportEvent("trim_details", "play_selected", null);
    }

    @Override
    public String getActivityAlias2() {
        return EXTRA_VIDEO_GIF;
    }

    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, GifConvertActivity.class);
        intent.putExtra(EXTRA_VIDEO_PATH, videoPath);
        // NEW_TASK lets this be started from a non-activity context such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Request code for the preview activity, checked in onActivityResult.
     */
    private static final int GIF_PREVIEW_REQ = 279;
    private static final String EXTRA_VIDEO_GIF = "gif-convert";
    private static final String EXTRA_VIDEO_PATH = "extra_video_path";
}
