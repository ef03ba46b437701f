/*
 * Concrete editor controller that inflates its own layout into itself. It returns the play button,
 * seek bar and current and total time labels as the views the base class asks for, and also
 * exposes a full-screen button. Millisecond display is reported as on. The play button's image
 * switches between pause and play selectors with the play state.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public class VideoEditController extends BaseVideoEditController {

    // Play button.
    private ImageView playButton;
    // Progress bar.
    private SeekBar progressBar;
    // The play position text view.
    private TextView playTimeText;
    // The total play time text view.
    private TextView totalTimeText;
    // The fullscreen button.
    private ImageView fullScreenButton;

    public VideoEditController(Context context) {
        this(context, null);
    }

    public VideoEditController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditController(Context context, AttributeSet attrs, int defStyleAttr) {
        // The views are already looked up here, because the super constructor calls initViews;
        // these fields have no initializers, so nothing resets them after that call.
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        // Inflating with this controller as root makes the layout's views its children, so the
        // findViewById calls below can locate them.
        View.inflate(context, R.layout.durec_video_edit_controller, this);
        playButton = findViewById(R.id.edit_media_controller_play_btn);
        progressBar = findViewById(R.id.edit_media_controller_progress);
        playTimeText = findViewById(R.id.edit_media_controller_cur_time);
        totalTimeText = findViewById(R.id.edit_media_controller_total_time);
        fullScreenButton = findViewById(R.id.edit_media_controller_full_screen);
    }

    @Override
    protected ImageView getPauseButton() {
        return playButton;
    }

    @Override
    protected TextView getTotalTimeTextView() {
        return totalTimeText;
    }

    @Override
    protected TextView getPlayTimeTextView() {
        return playTimeText;
    }

    @Override
    protected SeekBar getProgressSeekBar() {
        return progressBar;
    }

    public ImageView getFullScreenButton() {
        return fullScreenButton;
    }

    @Override
    protected boolean showsMillis() {
        return true;
    }

    @Override
    public void setPlayState(boolean playing) {
        // While playing, the button shows the pause selector; otherwise it shows the play
        // selector.
        playButton.setImageResource(playing ? R.drawable.durec_video_edit_controller_pause_selector : R.drawable.durec_video_edit_controller_play_selector);
    }

    public void setFullScreenVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        fullScreenButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
