/*
 * Base for media controller bars. Subclasses supply the pause button, seek bar and time labels,
 * and this class turns playback positions in ms into seek bar progress and formatted time text.
 * Any view getter may return null, and each method then skips that view. Time strings are built in
 * one shared StringBuilder and Formatter, which are reset on each call.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public abstract class MediaControllerBase extends FrameLayout {

    public Context context;

    /**
     * Destination of formatter; formatTime clears it before each use so that results do not pile
     * up.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /** Whether play times are shown with tenths of a second. */
    protected abstract boolean showsMillis();

    protected abstract ImageView getPauseButton();

    protected abstract TextView getTotalTimeTextView();

    protected abstract TextView getPlayTimeTextView();

    protected abstract SeekBar getProgressSeekBar();

    public MediaControllerBase(Context context) {
        this(context, null);
    }

    public MediaControllerBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaControllerBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        formatBuilder = new StringBuilder();
        // The default locale decides the digits used in the time text.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * Does nothing when duration is 0 or less. pos feeds the seek bar as is, so setMax() must use
     * the same unit. percent is scaled to duration, so 45 becomes 45 percent of duration.
     */
    public void updateProgress(int pos, int duration, int percent) {
        if (duration > 0) {
            int progress = pos;
            // The long cast avoids int overflow: a duration of 30,000,000 ms times 100 is
            // 3,000,000,000, above the int maximum.
            int secondaryProgress = (int) ((long) duration * percent / 100);
            setProgressValues(progress, secondaryProgress);
            updateTimeText(pos, duration);
        }
    }

    public void updateTimeText(int pos, int duration) {
        TextView timeTextView = getTotalTimeTextView();
        if (timeTextView != null) {
            timeTextView.setText(formatTime(duration));
        }
        TextView playTextView = getPlayTimeTextView();
        if (playTextView != null) {
            playTextView.setText(formatTime(pos));
        }
    }

    public void setProgressValues(int progress, int secondaryProgress) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(progress);
            seekBar.setSecondaryProgress(secondaryProgress);
        }
    }

    /**
     * Splits ms into hours, minutes, seconds and tenths. For 3725400 ms that is 3725 seconds,
     * tenth 4, seconds 5, minutes 2 and hours 1, giving 1:02:05.4 or 1:02:05. For 65000 ms, with
     * no hours, it gives 01:05.0 or 01:05.
     */
    public String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int milli = (timeMs / 100) % 10;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter appends to formatBuilder, so the builder is emptied first, and toString copies
        // the text out before the next call reuses the buffer.
        formatBuilder.setLength(0);
        if (showsMillis()) {
            return hours > 0 ? formatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, milli).toString()
                    : formatter.format("%02d:%02d.%1d", minutes, seconds, milli).toString();
        } else {
            return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                    : formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    public void setMax(int duration) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            seekBar.setMax(duration);
        }
    }

    /**
     * Returns -1 when the subclass has no seek bar.
     */
    public int getMax() {
        SeekBar seekBar = getProgressSeekBar();
        return seekBar != null ? seekBar.getMax() : -1;
    }

    public void setOnPauseClickListener(View.OnClickListener listener) {
        ImageView pause = getPauseButton();
        if (pause != null) {
            pause.setOnClickListener(listener);
        }
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(listener);
        }
    }

}
