/*
 * Preview-screen media controller that inflates its own layout. It hands the base controller the
 * pause button, seek bar and time labels, and also exposes back, save and info buttons to the
 * preview player. The view fields are filled in initViews, so the getters return null, and
 * setPlayState would dereference null, before that runs.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.BaseVideoEditController;

public class VideoEditPreviewController extends BaseVideoEditController {

    private ImageView backButton;
    private TextView saveButton;
    private ImageView pauseButton;
    private SeekBar progressSeekBar;
    private TextView playTimeTextView;
    private TextView totalTimeTextView;
    private ImageView infoButton;

    public VideoEditPreviewController(Context context) {
        this(context, null);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditPreviewController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews() {
        // Inflating with this as root attaches the layout to the controller, so the findViewById
        // calls below find its children.
        View.inflate(context, R.layout.durec_video_edit_preview_controller_layout, this);
        backButton = findViewById(R.id.media_controller_back);
        saveButton = findViewById(R.id.media_controller_save);
        pauseButton = findViewById(R.id.media_controller_pause);
        progressSeekBar = findViewById(R.id.media_controller_progress);
        playTimeTextView = findViewById(R.id.media_controller_cur_time);
        totalTimeTextView = findViewById(R.id.media_controller_total_time);
        infoButton = findViewById(R.id.media_controller_info);
    }

    @Override
    protected ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeTextView;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeTextView;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressSeekBar;
    }

    /**
     * Protected, but reachable from VideoEditPreviewPlayer, which is in the same package and wires
     * click listeners through these getters.
     */
    protected ImageView getBackButton() {
        return backButton;
    }

    protected TextView getSaveButton() {
        return saveButton;
    }

    protected ImageView getInfoButton() {
        return infoButton;
    }

    @Override
    protected boolean showsMillis() {
        return true;
    }

    @Override
    public void setPlayState(boolean playing) {
        // Shows the pause icon while playing and the play icon otherwise, so the button offers the
        // opposite of the current state.
        pauseButton.setImageResource(playing ? R.drawable.durec_media_controller_pause_selector :
                R.drawable.durec_media_controller_play_selector);
    }
}
