/*
 * Shows a dialog for choosing a playback speed from 0.25x to 2.0x on a 0–100 seek bar, and a start
 * and end time on two pickers, then reports the choice through SpeedCallback. The seek bar
 * listener keeps selectedSpeed and the speed label in step with the bar. The caller uses setSpeed,
 * setStartTime and setEndTime to prime the views before show(). Confirm passes the speed and times
 * to onConfirm only when the range passes its checks. The negative button and a tap outside both
 * report onCancel.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class SpeedDialog {

    private Context context;
    private CustomDialog dialog;
    private TextView titleView;
    private TextView curSpeedView;
    private SeekBar speedSeekBar;
    /**
     * Speed last chosen on the bar or by setSpeed; it starts at 1.0, matching the bar's starting
     * progress of 50.
     */
    private float selectedSpeed = 1.0f;
    /**
     * Read only when an event fires, so setCallback may come after construction; while it is null,
     * cancel and confirm report nothing.
     */
    private SpeedCallback callback;
    private TimePickerView startTimePicker;
    private TimePickerView endTimePicker;

    public SpeedDialog(Context context) {
        this.context = context;
        dialog = new CustomDialog(context);
        View customView = LayoutInflater.from(context.getApplicationContext())
                .inflate(R.layout.durec_speed_dialog, null);
        dialog.setCustomView(customView);
        bindViews(customView);
        dialog.setCloseButtonVisible(false);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });

        // Width fits four picker widths, the three margins between them and the dialog padding on
        // both sides.
        dialog.setWidth(
                context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_width) * 4
                        + context.getResources().getDimensionPixelSize(R.dimen.durec_caption_time_pick_margin) * 3
                        + context.getResources().getDimensionPixelSize(R.dimen.durec_dialog_padding) * 2 );

    }

    private void bindViews(View customView) {
        titleView = customView.findViewById(R.id.durec_speed_dialog_title);
        titleView.setText(R.string.durec_edit_change_speed);
        startTimePicker = customView.findViewById(R.id.start_time_picker);
        endTimePicker = customView.findViewById(R.id.end_time_picker);

        customView.findViewById(R.id.neg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() so the cancel listener runs and onCancel is
                // reported, the same as a tap outside the dialog.
                dialog.cancel();
            }
        });

        customView.findViewById(R.id.pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so it reflects the last bar move or setSpeed call.
                float speed = selectedSpeed;
                long start = startTimePicker.getTime();
                long end = endTimePicker.getTime();
                // Times must strictly increase, so an equal start and end are rejected here with
                // the time warning.
                if (start >= end) {
                    ToastUtils.showLong(R.string.durec_subtitles_time_warn);
                    return;
                }
                // The range must also span at least 1000 units of picker time: start 5000 and end
                // 5800 pass the first check but fail here.
                if (start + 1000 > end) {
                    ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
                    return;
                }
                if (callback != null) {
                    callback.onConfirm(speed, start, end);
                }
                // dismiss() does not trigger the cancel listener, so a confirmed choice never also
                // reports onCancel.
                dialog.dismiss();
            }
        });

        TextView minSpeedView = customView.findViewById(R.id.min_speed);
        minSpeedView.setText(String.format("%.2fx", 0.25f));
        TextView maxSpeedView = customView.findViewById(R.id.max_speed);
        maxSpeedView.setText(String.format("%.2fx", 2.0f));
        curSpeedView = customView.findViewById(R.id.cur_speed);
        speedSeekBar = ((SeekBar) customView.findViewById(R.id.speed_seek_bar));
        // Progress 0–100 maps piecewise onto 0.25x–2.0x, with 50 as 1.0x.
        speedSeekBar.setMax(100);
        speedSeekBar.setProgress(speedToProgress(1.0f));
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change, including programmatic ones from setProgress, because
                // fromUser is not checked.
                selectedSpeed = progressToSpeed(progress);
                curSpeedView.setText(String.format("%.2fx", progressToSpeed(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reported once per drag, when the finger lifts, not on every progress step.
                TrimReport.reportSpeedSlide();
            }
        });
    }

    /**
     * The lower half of the bar maps linearly onto 0.25x–1.0x and the upper half onto 1.0x–2.0x,
     * each with its own slope. Progress 20 gives 0.25 + 0.2 × 1.5 = 0.55x, and progress 75 gives
     * 0.75 × 2 = 1.5x. Progress outside 0–100 is clamped first.
     */
    private float progressToSpeed(int progress) {
        progress = Math.min(100, progress);
        progress = Math.max(0, progress);
        float p = progress / 100f;

        if (p == 0.5f) { // real speed is 1.0
            return 1f;
        }

        if (p < 0.5f) {
            return 0.25f + p * 1.5f;
        } else {
            return p * 2f;
        }
    }

    // inverse of progressToSpeed
    private int speedToProgress(float speed) {
        // Clamps to 0.25x–2.0x, then inverts the matching half of progressToSpeed; 1.5x gives 1.5
        // × 50 = 75.
        speed = Math.min(2f, speed);
        speed = Math.max(0.25f, speed);
        if (speed == 1.0f) {
            return 50;
        }

        float p;
        if (speed < 1.0f) {
            // Below 1.0x, p = 2s/3 − 1/6, so 0.25x gives about 0. The int cast truncates toward
            // zero.
            p = speed * 2f / 3f - 0.16666667f;
            return (int) (p * 100);
        } else {
            return (int) (speed * 50);
        }
    }

    public void setSpeed(float speed) {
        // Both bounds are inclusive; values outside them throw instead of being clamped as
        // speedToProgress would do.
        if (speed > 2.0f || speed < 0.25f) {
            throw new IllegalArgumentException("speed should between 0.25~2.0");
        }
        // setProgress can fire onProgressChanged, which sets selectedSpeed from the truncated
        // progress. Assigning speed afterwards keeps the exact requested value, and the label is
        // rewritten to match.
        speedSeekBar.setProgress(speedToProgress(speed));
        selectedSpeed = speed;
        curSpeedView.setText(String.format("%.2fx", speed));
    }

    public void setStartTime(long startTime, long endTime, long duration) {
        // Times are narrowed to int for the picker.
        startTimePicker.setTime((int)startTime, (int)endTime, (int)duration);
    }

    /**
     * Like setStartTime but for the end picker, with the end time passed first.
     */
    public void setEndTime(long endTime, long startTime, long duration) {
        endTimePicker.setTime((int)endTime, (int)startTime, (int)duration);
    }

    public void setCallback(SpeedCallback callback) {
        this.callback = callback;
    }

    public void show() {
        dialog.show();
    }

    /**
     * onConfirm receives the speed and the validated start and end; onCancel covers the negative
     * button and a tap outside.
     */
    public interface SpeedCallback {
        void onCancel();
        void onConfirm(float speed, long start, long end);
    }
}
