/*
 * Media controller bar that inflates its own layout when it is constructed. It hands its play
 * button, seek bar and time labels to the shared progress and time logic in the base class, and
 * shows times with tenths of a second.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.playup.R;

public class ExoGLMediaController extends MediaControllerBase {

    private ImageView playButton;
    private TextView playTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;

    public ExoGLMediaController(Context context) {
        this(context, null);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Runs from the constructor, so the child views exist as soon as the object does. The ids must
     * match the inflated layout, or the getters return null and the base class skips those views.
     */
    private void initViews() {
        View.inflate(context, R.layout.durec_exo_gl_media_controller, this);
        playButton = findViewById(com.tordefen.screenrecorder.editor.R.id.exo_gl_controller_play_btn);
        progressBar = findViewById(com.tordefen.screenrecorder.editor.R.id.exo_gl_controller_progress);
        playTimeView = findViewById(com.tordefen.screenrecorder.editor.R.id.exo_gl_controller_cur_time);
        totalTimeView = findViewById(com.tordefen.screenrecorder.editor.R.id.exo_gl_controller_total_time);
    }

    /**
     * Only swaps the icon; the caller must pass the real playback state.
     */
    public void setPlayState(boolean playing) {
        playButton.setImageResource(playing ? com.tordefen.screenrecorder.editor.R.drawable.durec_video_edit_controller_pause_selector : com.tordefen.screenrecorder.editor.R.drawable.durec_video_edit_controller_play_selector);
    }

    @Override
    protected boolean showsMillis() {
        return true;
    }

    @Override
    protected ImageView getPauseButton() {
        return playButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeView;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeView;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

}
