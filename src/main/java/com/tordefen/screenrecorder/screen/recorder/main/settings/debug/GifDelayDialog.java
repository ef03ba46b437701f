/*
 * Shows a dialog with two seek bars that edit the stored GIF frame delay and quality. The bars
 * work in offset units: the stored delay is progress plus 100, and the stored quality is progress
 * plus 5. Each bar therefore starts at its stored value minus that offset. Values are written to
 * GifPreferences, and the labels updated, only when a drag ends, after clamping progress to 0..900
 * and 0..15. That gives stored values of 100..1000 for delay and 5..20 for quality.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.debug;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class GifDelayDialog {

    public void show(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.durec_gif_delay_quality_dialog, null);
        TextView tvDelayReduce = content.findViewById(R.id.gif_delay_reduce);
        tvDelayReduce.setText("- 延迟");
        TextView tvDelayIncrease = content.findViewById(R.id.gif_delay_increase);
        tvDelayIncrease.setText("+ 延迟");
        TextView tvQualityReduce = content.findViewById(R.id.gif_quality_reduce);
        tvQualityReduce.setText("- 质量");
        TextView tvQualityIncrease = content.findViewById(R.id.gif_quality_increase);
        tvQualityIncrease.setText("+ 质量");

        final TextView delayLabel = content.findViewById(R.id.gif_delay_seekbar_value);
        final TextView qualityLabel = content.findViewById(R.id.gif_quality_seekbar_value);
        SeekBar delaySeekBar = content.findViewById(R.id.gif_delay_seekbar);
        SeekBar qualitySeekBar = content.findViewById(R.id.gif_quality_seekbar);

        int delay = GifPreferences.getDelay();
        int quality = GifPreferences.getQuality();
        // For example, a stored delay of 250 places the bar at 150, and a stored quality of 10
        // places its bar at 5.
        delaySeekBar.setProgress(delay - 100);
        qualitySeekBar.setProgress(quality - 5);
        setLabelValue(delayLabel, delay);
        setLabelValue(qualityLabel, quality);

        // The listener is attached after the initial setProgress, so that call never reaches its
        // field. onStartTrackingTouch reseeds the field from the bar, so a tap with no movement
        // saves the current value.
        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, a progress of 950 is clamped to 900 and saved as a delay of 1000; a
                // negative progress becomes 0, which gives 100.
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 900) {
                    progress = 900;
                }
                setLabelValue(delayLabel, progress + 100);
                GifPreferences.setDelay(progress + 100);
            }
        });

        qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                progress = value;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // For example, a progress of 20 is clamped to 15 and saved as a quality of 20.
                if (progress < 0) {
                    progress = 0;
                } else if (progress > 15) {
                    progress = 15;
                }
                setLabelValue(qualityLabel, progress + 5);
                GifPreferences.setQuality(progress + 5);
            }
        });

        Resources resources = context.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.durec_gif_delay_quality_dialog_width);

        // A fixed width from resources is used, and the dialog can be closed by its close button,
        // by back, or by touching outside it.
        CustomDialog dialog = new CustomDialog.Builder(context).setWidth(width).setTitle("调整GIF图片的延迟和质量").setCustomView(content).setCloseButtonVisible(true)
                .setCancelable(true).build();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }

    /**
     * The label update goes through ThreadUtils.runOnUiThread so the view is changed on the UI
     * thread. The label and value are captured as finals for the Runnable.
     */
    private void setLabelValue(final TextView label, final int value) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                label.setText(String.valueOf(value));
            }
        });
    }
}
