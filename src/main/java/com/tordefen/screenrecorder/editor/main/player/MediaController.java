/*
 * A FrameLayout playback control bar that inflates its own layout with back, cut, share, save and
 * play buttons, a seek bar and current/total time labels, and forwards every click and seek
 * gesture to one MediaControllerListener. The host pushes state in: setMaxProgress sizes the bar
 * and marks it prepared, updateProgress moves it, updateTime converts milliseconds into second
 * labels, and setPlayState swaps the play icon. The prepared flag gates seeking, so drags before
 * setMaxProgress are not reported and the thumb snaps back to 0 on release. Each callback is
 * skipped while no listener is set.
 */
package com.tordefen.screenrecorder.editor.main.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.util.DeviceUtil;

public class MediaController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = MediaController.class.getSimpleName();
    private Context context;
    /**
     * Stays false until setMaxProgress runs and is never cleared in this class; it decides whether
     * drags are forwarded and whether the thumb is reset on release.
     */
    private boolean prepared = false;


    private ImageView playButton;
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView;
    private ImageView backButton, cutButton, shareButton, saveButton;

    private MediaControllerListener listener;


    public MediaController(Context context) {
        this(context, null);
    }

    public MediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        // Attaches the layout's children to this view, so it must run before the findViewById
        // lookups below or they would find nothing.
        inflate(context, R.layout.durec_media_controller_layout, this);
        backButton = findViewById(R.id.media_controller_back);
        backButton.setOnClickListener(this);
        cutButton = findViewById(R.id.media_controller_cut);
        cutButton.setOnClickListener(this);
        shareButton = findViewById(R.id.media_controller_share);
        shareButton.setOnClickListener(this);
        saveButton = findViewById(R.id.media_controller_save);
        saveButton.setOnClickListener(this);
        playButton = findViewById(R.id.media_controller_start);
        progressBar = findViewById(R.id.media_controller_progress);
        currentTimeView = findViewById(R.id.media_controller_cur_time);
        totalTimeView = findViewById(R.id.media_controller_total_time);
        progressBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser keeps the progress pushed by updateProgress from echoing back as a seek; only
        // real drags made after the bar has a max are forwarded.
        if (prepared && fromUser && listener != null) {
            listener.onSeekProgressChanged(seekBar, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Unlike progress changes, the start and stop of a drag are reported even before the bar
        // is prepared.
        if (listener != null) {
            listener.onSeekStart(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Before a max is known, a drag is undone on release so the bar never shows a position
        // that was not sent to the listener.
        if (!prepared) {
            progressBar.setProgress(0);
        }
        if (listener != null) {
            listener.onSeekStop(seekBar);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored buttons; any other view is ignored.
        if (v == playButton) {
            if (listener != null) {
                listener.onPlayClick();
            }
        } else if (v == backButton) {
            if (listener != null) {
                listener.onBackClick();
            }
        } else if (v == cutButton) {
            if (listener != null) {
                listener.onCutClick();
            }
        } else if (v == shareButton) {
            if (listener != null) {
                listener.onShareClick();
            }
        } else if (v == saveButton) {
            if (listener != null) {
                listener.onSaveClick();
            }
        }
    }

    public void updateProgress(int progress, int secondaryProgress) {
        int max = progressBar.getMax();
        // Clamps both values into 0..max, e.g. with max 1000 a progress of 1200 becomes 1000 and
        // -5 becomes 0.
        progress = Math.min(max, Math.max(0, progress));
        secondaryProgress = Math.min(max, Math.max(0, secondaryProgress));
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(secondaryProgress);
    }

    public void setPlayState(PlayState playState) {
        // PLAY shows the pause drawable; any other state shows the play drawable.
        playButton.setImageResource(playState == PlayState.PLAY ?
                R.drawable.durec_media_controller_pause_selector :
                R.drawable.durec_media_controller_play_selector);
    }

    public void setMaxProgress(int maxProgress) {
        progressBar.setMax(maxProgress);
        prepared = true;
    }

    @SuppressLint("SetTextI18n")
    public void updateTime(int nowTime, int totalTime) {
        // Current time rounds to the nearest second but total floors, e.g. 59600 ms gives 60 and a
        // total of 59900 ms gives 59, so the next line caps current at 59 to keep it from passing
        // the total.
        nowTime = Math.round(nowTime / 1000.0F);
        int totalTimeInt = (int) Math.floor(totalTime / 1000.0F);
        nowTime = Math.min(nowTime, totalTimeInt);
        currentTimeView.setText(formatCurrentTime(nowTime,
                totalTime >= 60 * 60 * 1000));
        totalTimeView.setText("/" + formatTotalTime(totalTimeInt,
                totalTime >= 60 * 60 * 1000));
    }

    public void setCutBtnVisibility(int visibility) {
        cutButton.setVisibility(visibility);
    }

    public void setShareBtnVisibility(int visibility) {
        shareButton.setVisibility(visibility);
    }

    public void setSaveBtnVisibility(int visibility) {
        saveButton.setVisibility(visibility);
    }

    private String formatCurrentTime(int time, boolean hasHour) {
        String defaultTime = getDefaultTime(hasHour);
        // Zero or negative seconds give the placeholder "00:00" or "00:00:00" instead of a
        // formatted value.
        return time > 0 ? DeviceUtil.formatTime(time) :
                defaultTime;
    }

    private String formatTotalTime(int time, boolean hasHour) {
        String defaultTime = getDefaultTime(hasHour);
        return time > 0 ? DeviceUtil.formatTime(time) :
                defaultTime;
    }

    private String getDefaultTime(boolean hasHour) {
        return hasHour ? "00:00:00" : "00:00";
    }

    /**
     * Holds a single listener, replacing any earlier one; passing null silences all callbacks.
     */
    public void setMediaControllerListener(MediaControllerListener listener) {
        this.listener = listener;
    }
}
