/*
 * Abstract media controller for the video editor, whose constructors all funnel into the
 * three-argument one. Subclasses must supply the pause button, seek bar, time labels and
 * millisecond flag; these methods are re-declared abstract from MediaControllerBase. The pause
 * click listener is attached only when a pause button view exists.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.screen.recorder.main.player.controller.MediaControllerBase;

public abstract class BaseVideoEditController extends MediaControllerBase {

    public BaseVideoEditController(Context context) {
        this(context, null);
    }

    public BaseVideoEditController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoEditController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews runs inside the constructor, before any subclass field initializers or
        // constructor body, so a subclass field given an initializer would overwrite the view that
        // initViews stored.
        initViews();
    }

    @Override
    public void setOnPauseClickListener(View.OnClickListener listener) {
        ImageView pauseButtonView = getPauseButton();
        // Guards subclasses whose pause button has not been created, leaving the listener unset.
        if (pauseButtonView != null) {
            pauseButtonView.setOnClickListener(listener);
        }
    }

    protected abstract void initViews();

    @Override
    protected abstract ImageView getPauseButton();

    @Override
    protected abstract SeekBar getProgressSeekBar();

    @Override
    protected abstract TextView getPlayTimeTextView();

    @Override
    protected abstract TextView getTotalTimeTextView();

    @Override
    protected abstract boolean showsMillis();

    protected abstract void setPlayState(boolean playing);

}
