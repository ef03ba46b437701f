/*
 * Lets the user pick a playback range of an audio track and preview it. setDataSource builds an
 * AudioVolumePlayer and takes its duration as the seek bar maximum. The play button toggles
 * playback, and while audio plays, tickTask polls the player to move the needle. Cursor callbacks
 * pass drags of the needle and of the left and right cursors to the player. Every view update goes
 * through runOnMainThread or post, so the helpers can be called from any thread. The player, the
 * cached duration and wasPlayingBeforeDrag are shared by these paths.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.AudioVolumePlayer;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DurationFormat;
import com.tordefen.screenrecorder.screen.recorder.utils.TaskPoller;

public class BGMRangePickView extends LinearLayout implements RangeSeekBar.OnCursorChangeListener {
    private TextView curPositionView;
    private TextView durationView;
    private RangeSeekBar rangeSeekBar;
    private ImageView playButton;
    private String dataSource;
    private AudioVolumePlayer player;
    /**
     * Cached from the player in preparePlayer, and set to 0 when preparation fails.
     */
    private int duration;
    private DurationFormat timeFormatter = new DurationFormat(DurationFormat.TimeUnit.MS);

    private TaskPoller ticker = new TaskPoller();
    private TaskPoller.PollTask tickTask = new TaskPoller.PollTask(200, 200) {
        @Override
        public boolean checkCompleted(Object cookie) {
            boolean completed = false;
            // Returning true once playback stops ends polling, so the task only runs while audio
            // plays.
            if (isPlaying()) {
                int position = player != null ? player.getPosition() : 0;
                int duration = player != null ? player.getDuration() : 0;
                // Reads duration from the player rather than the cached field, and passes false
                // for handleCursor, where updateProgress passes true.
                updateProgressUi(position, duration, false);
            } else {
                completed = true;
            }
            return completed;
        }
    };

    private AudioVolumePlayer.CompletionListener playerCompletionListener = new AudioVolumePlayer.CompletionListener() {
        @Override
        public void onCompletion(AudioVolumePlayer player) {
            // At the end of the range, rewinds to the left cursor and pauses, so the next press of
            // play starts at the range start.
            int pausePosition = rangeSeekBar.getLeftCursorValue();
            player.pause();
            player.seekTo(pausePosition);
            updatePlayButton();
            updateProgress(pausePosition, duration);
        }
    };

    private AudioVolumePlayer.ErrorListener playerErrorListener = new AudioVolumePlayer.ErrorListener() {
        @Override
        public void onError(AudioVolumePlayer player, final Exception e) {
            // Switches to the view's thread before touching any views.
            post(new Runnable() {
                @Override
                public void run() {
                    updatePlayButton();
                    updateProgress(rangeSeekBar.getLeftCursorValue(), duration);
                    ToastUtils.show(R.string.durec_play_audio_error);

                    // Recreate the player after an error.
                    preparePlayer();
                    reportError("error:" + e.getMessage() + "_" + dataSource);
                }
            });
        }
    };

    public BGMRangePickView(Context context) {
        this(context, null);
    }

    public BGMRangePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGMRangePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.durec_bgm_range_pick_view, this);
        initViews();
    }

    private void initViews() {
        curPositionView = findViewById(R.id.cur_position);
        durationView = findViewById(R.id.duration);
        rangeSeekBar = findViewById(R.id.range_seek);
        rangeSeekBar.addListener(this);
        rangeSeekBar.setLabelFormat(timeFormatter);
        playButton = findViewById(R.id.play_btn);

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPlaying = isPlaying();
                if (isPlaying) {
                    pausePlayback();
                } else {
                    startPlayback();
                }

                reportTrim("music_play");
            }
        });

        // Shows zero position and duration until a data source prepares successfully.
        updateProgress(0, 0);
    }

    private void updatePlayButton() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean isPlaying = isPlaying();
                // The ticker runs only while playing, so every play or pause must pass through
                // here.
                if (isPlaying) {
                    playButton.setImageResource(R.drawable.durec_media_controller_pause_selector);
                    ticker.schedule(tickTask);
                } else {
                    playButton.setImageResource(R.drawable.durec_media_controller_play_selector);
                    ticker.cancel(tickTask);
                }
            }
        });
    }

    private void runOnMainThread(Runnable task) {
        // Runs the task at once on the main thread and posts it from any other thread.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            post(task);
        } else {
            task.run();
        }
    }

    private void updateProgress(final int position, final int duration) {
        updateProgressUi(position, duration, true);
    }

    // Updates the UI only; the wrapped player is not informed.
    private void updateProgressUi(final int position, final int duration, final boolean handleCursor) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                curPositionView.setText(timeFormatter.format(position));
                durationView.setText(timeFormatter.format(duration));
                rangeSeekBar.setNeedleCursorValueClamped(position, handleCursor);
                rangeSeekBar.invalidate();
            }
        });
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
        // Each call releases the current player and builds a new one.
        preparePlayer();
    }

    public void setAudioVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public Pair<Integer, Integer> getRange() {
        // Both values are in the seek bar's units, the same units as the player duration set as
        // its max.
        return new Pair<>(rangeSeekBar.getLeftCursorValue(), rangeSeekBar.getRightCursorValue());
    }

    public void setRange(Pair<Integer, Integer> range) {
        // A null range does nothing.
        if (range != null) {
            rangeSeekBar.setLeftCursorValue(range.first);
            rangeSeekBar.setRightCursorValue(range.second);
            rangeSeekBar.postInvalidate();
            updateProgress(range.first, duration);

            if (player != null) {
                player.setRangeWithSeek(range, true);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabling stops playback before the controls are greyed out.
        if (!enabled) {
            pausePlayback();
        }

        playButton.setEnabled(enabled);
        rangeSeekBar.setEnabled(enabled);
        final int activeColor = 0xFF585858;
        final int inactiveColor = 0xFFDDDDDD;
        curPositionView.setTextColor(enabled ? activeColor : inactiveColor);
        durationView.setTextColor(enabled ? activeColor : inactiveColor);
    }

    private void preparePlayer() {
        // Release the old player before replacing it.
        if (player != null) {
            player.release();
        }

        player = new AudioVolumePlayer();
        player.setSource(dataSource);

        boolean okay = player.prepare();
        // On failure player stays null, so isPlaying returns false and every player-guarded call
        // is skipped.
        if (okay) {
            player.setCompletionListener(playerCompletionListener);
            player.setErrorListener(playerErrorListener);

            // For example, a 90000 ms track sets the seek bar maximum to 90000.
            duration = player.getDuration();
            rangeSeekBar.setMax(duration);
            updateProgress(0, duration);
        } else {
            // Invalid data source
            player = null;
            duration = 0;
            ToastUtils.show(R.string.durec_play_audio_error);
            updateProgress(0, 0);

            reportError("error: AudioVolumePlayer preparePlayer error_" + dataSource);
        }

    }

    private void startPlayback() {
        if (player != null) {
            player.start();
            updatePlayButton();
            // Refreshes the position at once rather than waiting for the first tick.
            updateProgress(player.getPosition(), duration);
        }
    }

    private void pausePlayback() {
        if (player != null) {
            player.pause();
            updatePlayButton();
        }
    }

    private boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels the ticker as well, so tickTask no longer polls a released player.
        releasePlayer();

        if (ticker != null) {
            ticker.cancel(tickTask);
        }
    }

    @Override
    public void onCursorValueChanged(RangeSeekBar slider, RangeSeekBar.CursorType type, int value, boolean userProgress) {
        // Only user drags of the needle seek the player; left and right cursors act on release
        // instead.
        if (userProgress && RangeSeekBar.CursorType.NEEDLE.equals(type)) {
            if (player != null) {
                player.seekTo(value);
            }

            // While playing, the ticker keeps the labels current.
            if (!isPlaying()) {
                updateProgress(value, duration);
            }
        }
    }

    /**
     * Set on every cursor touch, and read when the left cursor is released to resume playback.
     */
    private boolean wasPlayingBeforeDrag = false;
    @Override
    public void onCursorTouched(RangeSeekBar slider, RangeSeekBar.CursorType type) {
        wasPlayingBeforeDrag = isPlaying();
        // Only the left cursor pauses playback; dragging the right cursor leaves it playing.
        if (RangeSeekBar.CursorType.LEFT.equals(type)) {
            pausePlayback();
        }

        if(RangeSeekBar.CursorType.LEFT.equals(type)||RangeSeekBar.CursorType.RIGHT.equals(type)){
            reportTrim("music_slider");
        }
    }

    @Override
    public void onCursorReleased(RangeSeekBar slider, RangeSeekBar.CursorType type) {
        int leftCursorValue = slider.getLeftCursorValue();
        int rightCursorValue = slider.getRightCursorValue();

        // Releasing the left cursor moves the range start and jumps the display to it, then
        // resumes if audio was playing before the drag.
        if (RangeSeekBar.CursorType.LEFT.equals(type)) {
            if (player != null) {
                player.setRangeMs(leftCursorValue, rightCursorValue, true);
            }
            updateProgress(leftCursorValue, duration);

            if (wasPlayingBeforeDrag) {
                startPlayback();
            }
        } else if (RangeSeekBar.CursorType.RIGHT.equals(type)) {
            int needleCursorValue = slider.getNeedleCursorValue();
            if (player != null) {
                player.setEndMs(rightCursorValue);
                // For example, with the right cursor released at 30000 and the needle at 35000,
                // the player seeks to 30000. With the needle at 20000 and playback paused, it
                // seeks to 20000. If audio is playing and the needle is before the end, the
                // position is not changed.
                if (needleCursorValue >= rightCursorValue) {
                    player.seekTo(rightCursorValue);
                } else if (!isPlaying()) {
                    player.seekTo(needleCursorValue);
                }
            }
            updateProgress(needleCursorValue, duration);
        }
    }
/**
 * Both report helpers log under the trim_details event.
 */
private void reportTrim(String reportItem){
    ReportHelper.getInstance().reportEvent("trim_details",reportItem,null);
}
private void reportError(String content){
    ReportHelper.getInstance().reportEvent("trim_details", "play_audio_error",content );
}


}
