package com.tordefen.screenrecorder.screen.recorder.main.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.controller.MediaController;

/**
 * Player for a local video: a DuVideoView under a MediaController with back, cut, share, delete
 * and pause buttons and a seek bar. A tap shows or hides the controls.
 */
public class LocalVideoPlayer extends PlayerController {
    private DuVideoView videoView;
    private MediaController controller;
    private MediaPlayer.OnCompletionListener completionListener;

    public LocalVideoPlayer(Context context) {
        this(context, null);
    }

    public LocalVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.durec_local_video_player, this);
        videoView = findViewById(R.id.local_player_video_view);
        controller = findViewById(R.id.local_player_controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.setMax(mp.getDuration());
                // VideoView starts a pending play only after this listener returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleHide();
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = 3;
                refreshUi();
                updateProgress();
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        controller.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showController(0);
                seeking = true;
                handler.removeMessages(2);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                showController(isPlaying() ? 3000 : 0);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (controlsVisible) {
                hideIfVisible();
            } else {
                scheduleHide();
            }
        }
        return true;
    }

    public void setVideoPath(String path) {
        videoView.setVideoPath(path);
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void start() {
        state = 2;
        videoView.start();
        refreshUi();
        scheduleHide();
    }

    public void pause() {
        videoView.pause();
        refreshUi();
        showController(0);
    }

    public void seekTo(int position) {
        videoView.seekTo(position);
        if (state == 3) {
            state = 4;
        }
        updateProgress();
    }

    public int getCurrentPosition() {
        return state == 3 ? videoView.getDuration() : videoView.getCurrentPosition();
    }

    public boolean isCompleted() {
        return videoView.isCompleted();
    }

    public void stopPlayback() {
        handler.removeMessages(2);
        videoView.stopPlayback();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void refreshUi() {
        controller.setPlayState(isPlaying());
    }

    @Override
    protected void updateProgress() {
        controller.updateProgress(getCurrentPosition(), videoView.getDuration(), videoView.getBufferPercentage());
    }

    @Override
    protected View getMediaController() {
        return controller;
    }

    public void setOnErrorListener(DuVideoView.ErrorListener listener) {
        videoView.setErrorListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        controller.setOnBackClickListener(listener);
    }

    public void setOnCutClickListener(View.OnClickListener listener) {
        controller.setOnCutClickListener(listener);
    }

    public void setOnShareClickListener(View.OnClickListener listener) {
        controller.setOnShareClickListener(listener);
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        controller.setOnDeleteClickListener(listener);
    }

    public void setOnPauseClickListener(View.OnClickListener listener) {
        controller.setOnPauseClickListener(listener);
    }
}
