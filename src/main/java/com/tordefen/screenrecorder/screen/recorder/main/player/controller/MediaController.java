/*
 * Controller bar whose child views come from the XML that contains it rather than a layout it
 * inflates itself; they are looked up in onFinishInflate. Its back, cut, share, delete and info
 * buttons show only while a click listener is set. It hands its pause button, seek bar and time
 * labels to the base class, which shows whole seconds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public class MediaController extends MediaControllerBase {

    private View backButton;
    private View cutButton;
    private View shareButton;
    private View deleteButton;
    private ImageView pauseButton;
    private SeekBar progressBar;
    private TextView playTimeView;
    private TextView totalTimeView;
    private View infoButton;

    public MediaController(Context context) {
        this(context, null);
    }

    public MediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fields stay null until inflation finishes, so the setters and getters here fail on an
     * instance built in code without these children.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        backButton = findViewById(R.id.media_controller_back);
        cutButton = findViewById(R.id.media_controller_cut);
        shareButton = findViewById(R.id.media_controller_share);
        deleteButton = findViewById(R.id.media_controller_delete);
        pauseButton = findViewById(R.id.media_controller_pause);
        progressBar = findViewById(R.id.media_controller_progress);
        playTimeView = findViewById(R.id.media_controller_cur_time);
        totalTimeView = findViewById(R.id.media_controller_total_time);
        infoButton = findViewById(R.id.media_controller_info);
    }

    /**
     * Only swaps the icon between pause and play; it does not start or stop anything.
     */
    public void setPlayState(boolean playing) {
        pauseButton.setImageResource(playing ? R.drawable.durec_media_controller_pause_selector : R.drawable.durec_media_controller_play_selector);
    }

    /**
     * Passing null both hides the button and removes its handler, so one call shows or hides the
     * action. The back, cut, share and delete setters below follow the same rule.
     */
    public void setOnInfoClickListener(OnClickListener listener) {
        infoButton.setVisibility(listener == null ? GONE : VISIBLE);
        infoButton.setOnClickListener(listener);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        backButton.setVisibility(listener == null ? GONE : VISIBLE);
        backButton.setOnClickListener(listener);
    }

    public void setOnCutClickListener(OnClickListener listener) {
        cutButton.setVisibility(listener == null ? GONE : VISIBLE);
        cutButton.setOnClickListener(listener);
    }

    public void setOnShareClickListener(OnClickListener listener) {
        shareButton.setVisibility(listener == null ? GONE : VISIBLE);
        shareButton.setOnClickListener(listener);
    }

    public void setOnDeleteClickListener(OnClickListener listener) {
        deleteButton.setVisibility(listener == null ? GONE : VISIBLE);
        deleteButton.setOnClickListener(listener);
    }

    @Override
    protected boolean showsMillis() {
        return false;
    }

    /**
     * Public here, unlike the protected abstract declarations, so outside code can reach these
     * views directly.
     */
    @Override
    public ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    public TextView getTotalTimeTextView() {
        return totalTimeView;
    }

    @Override
    public TextView getPlayTimeTextView() {
        return playTimeView;
    }

    @Override
    public SeekBar getProgressSeekBar() {
        return progressBar;
    }

}
