package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.timepicker;

import android.content.Context;
import android.content.DialogInterface;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

/**
 * A dialog with one TimePickerView; confirming hands the picked time to the listener.
 */
public class TimePickerDialog extends CustomDialog {
    private final TimePickerView pickerView;
    private OnTimeSetListener listener;

    public interface OnTimeSetListener {
        void onTimeSet(long selectedTime);
    }

    public TimePickerDialog(Context context) {
        super(context);
        pickerView = new TimePickerView(context);
        setCustomView(pickerView);
        setTitlePanelVisible(false);
        setCloseButtonVisible(false);
        setCanceledOnTouchOutside(true);
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onTimeSet(pickerView.getTime());
                }
                dismiss();
            }
        });
        setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    /** All in ms. */
    public void setTimeRange(int min, int max, int current) {
        pickerView.setTime(min, max, current);
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }
}
