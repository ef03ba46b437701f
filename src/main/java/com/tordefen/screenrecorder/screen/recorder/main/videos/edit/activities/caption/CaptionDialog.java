/*
 * Collects a caption's text and its start and end times in a dialog and passes them to a
 * DialogListener. The positive button validates the input and, on success, sets confirmed, calls
 * onConfirm and then dismisses. The dismiss listener reports onCancel only while confirmed is
 * false, so the negative button, an outside touch or any other dismissal counts as a cancel.
 * confirmed is not reset, so after one confirm, later dismissals of the same instance report no
 * cancel.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.timepicker.TimePickerView;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class CaptionDialog {


    private Context context;
    private CustomDialog dialog;
    private DialogListener listener;

    private TextView titleView;
    private EditText editText;
    private TimePickerView startPicker;
    private TimePickerView endPicker;
    private boolean confirmed;

    public CaptionDialog(Context ctx) {
        context = ctx;
        dialog = new CustomDialog(ctx);

        Context contextApplication = context.getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(contextApplication);
        View v = inflater.inflate(R.layout.durec_caption_dialog, null);
        dialog.setCustomView(v);
        bindViews(v);

        dialog.setCloseButtonVisible(false);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!confirmed && listener != null) {
                    listener.onCancel();
                }
            }
        });

        // The width fits four time-picker columns, the three gaps between them and the dialog
        // padding on both sides. For example, widths of 60, margins of 8 and padding of 16 pixels
        // give 240 + 24 + 32 = 296.
        int w = context.getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_caption_time_pick_width) * 4
                + context.getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_caption_time_pick_margin) * 3
                + context.getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_dialog_padding) * 2;

        dialog.setWidth(w);
    }

    private void bindViews(View view) {
        titleView = view.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_caption_dialog_title);
        titleView.setText(com.tordefen.screenrecorder.editor.R.string.durec_add_subtitle);


        editText = view.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_caption_dialog_edittext);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Once the text field gains focus, the dialog window asks for the soft keyboard to
                // stay visible.
                if (hasFocus) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down on the text field, the parent is told not to intercept
                // touches, so the gesture stays with the field instead of being taken by an
                // enclosing container; the flag is released on up.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event to the field's normal handling.
                return false;
            }
        });
        view.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_caption_dialog_edittext_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText("");
            }
        });

        startPicker = view.findViewById(com.tordefen.screenrecorder.editor.R.id.start_time_picker);
        startPicker.setOnTimeScrollingListener(timeScrollListener);

        endPicker = view.findViewById(com.tordefen.screenrecorder.editor.R.id.end_time_picker);
        endPicker.setOnTimeScrollingListener(timeScrollListener);




        view.findViewById(com.tordefen.screenrecorder.editor.R.id.neg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing from here ends up as onCancel, because confirmed is still false.
                dialog.dismiss();
            }
        });

        view.findViewById(com.tordefen.screenrecorder.editor.R.id.pos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = editText.getText().toString();
                // Empty text shows a prompt and keeps the dialog open.
                if (TextUtils.isEmpty(text)) {
                    ToastUtils.show(com.tordefen.screenrecorder.editor.R.string.durec_enter_subtitle_prompt);
                    return;
                }

                long startTime = startPicker.getTime();
                long endTime = endPicker.getTime();
                // Two checks apply in turn: the end must come after the start, and then the gap
                // must be at least 1000. For example, a start of 5000 with an end of 5800 fails
                // the second check, while 5000 with 6000 passes.
                if (startTime >= endTime) {
                    ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_subtitles_time_warn);
                    return;
                }

                if (startTime + 1000 > endTime) {
                    ToastUtils.showLong(com.tordefen.screenrecorder.editor.R.string.durec_subtitle_duration_limit_prompt);
                    return;
                }

                // Set before dismiss so that the dismiss listener does not also report a cancel.
                confirmed = true;
                if (listener != null) {
                    listener.onConfirm(text, startTime, endTime);
                }
                dialog.dismiss();
            }
        });
    }

    public void setTitle(int resId) {
        setTitle(context.getResources().getString(resId));
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shared by both time pickers: starting to scroll either one hides the soft keyboard opened
     * for the text field.
     */
    private TimePickerView.TimePickerListener timeScrollListener = new TimePickerView.TimePickerListener() {
        @Override
        public void onScrollStart() {
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        @Override
        public void onScrollEnd() {

        }
    };

    /**
     * The values are narrowed to int before reaching the picker.
     */
    public void setStartTime(long hour, long minute, long second) {
        startPicker.setTime((int)hour, (int)minute, (int)second);
    }

    public void setEndTime(long hour, long minute, long second) {
        endPicker.setTime((int)hour, (int)minute, (int)second);
    }

    /**
     * sub must be non-null, because the cursor is placed at sub.length(), the end of the new text.
     */
    public void setText(String sub) {
        if (editText != null) {
            editText.setText(sub);
            editText.setSelection(sub.length());
            editText.invalidate();
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }


    public interface DialogListener {
        void onCancel();
        void onConfirm(String content, long startTime, long endTime);
    }
}
