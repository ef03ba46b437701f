/*
 * Shows a dialog with one text field, a title, an optional subtitle and send and cancel buttons,
 * configured through InputDialogBuilder. An InputCallback decides three things: isValidInput
 * enables the send button as the text changes, isSubmittable decides whether a send closes the
 * dialog, and formatResult turns accepted text into the value restored next time. Each show() puts
 * that stored value back into the field, so text left by a cancel is discarded.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.input;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public class InputDialog extends Dialog implements View.OnClickListener {
    private TextView sendButton;
    private TextView cancelButton;
    private EditText inputEditText;
    private String originalValue;
    private InputCallback validator;

    private InputDialog(Context context, String title, String subTitle, int inputType,
                        String value, InputCallback validator, boolean softInput) {
        super(context, R.style.DurecTheme_CustomDialog);

        // A null validator is replaced by the base InputCallback, which accepts everything and
        // returns text unchanged.
        this.validator = new InputCallback();
        if (validator != null) {
            this.validator = validator;
        }

        setContentView(R.layout.durec_single_edittext_dialog);
        // A touch outside closes the dialog like cancel does, leaving originalValue untouched.
        setCanceledOnTouchOutside(true);

        TextView titleView = findViewById(R.id.title);
        TextView subTitleView = findViewById(R.id.sub_title);
        inputEditText = findViewById(R.id.input_editor);

        titleView.setText(title);
        // An empty or null subtitle hides its view.
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitle);
        }

        inputEditText.setInputType(inputType);
        originalValue = value;

        sendButton = findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enable = InputDialog.this.validator.isValidInput(s.toString());
                sendButton.setEnabled(enable);
            }
        });
        // The watcher only fires on later edits, so the starting enabled state of the send button
        // is computed here from the initial value.
        sendButton.setEnabled(this.validator.isValidInput(String.valueOf(value)));

        if (softInput) {
            // Requests the soft keyboard when the dialog window gets input focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void show() {
        // Resets the field on every open and puts the cursor after the last character.
        inputEditText.setText(originalValue);
        inputEditText.setSelection(originalValue.length());
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String value = inputEditText.getText().toString();
            // A refused submit leaves the dialog open with the typed text; the activity's
            // validators show a toast in that case.
            if (validator.isSubmittable(value)) {
                // The formatted text becomes the value shown on the next open; for example, the
                // subscribe validator stores "007" as "7".
                originalValue = validator.formatResult(value);
                dismiss();
            }
        } else if (v == cancelButton) {
            dismiss();
        }
    }

    /**
     * Base callback with permissive defaults; callers override only the checks they need, as the
     * activity does with isSubmittable and formatResult.
     */
    public static class InputCallback {
        public boolean isValidInput(String value) {
            return true;
        }

        public boolean isSubmittable(String input) {
            return true;
        }

        public String formatResult(String value) {
            return value;
        }
    }

    public static class InputDialogBuilder {
        private final Context context;
        private String title = "";
        private String subTitle = "";
        /**
         * TYPE_NULL is 0, so the default is plain text input.
         */
        private int inputType = EditorInfo.TYPE_NULL | EditorInfo.TYPE_CLASS_TEXT;
        private String value = "";
        private InputCallback validator = new InputCallback();
        /**
         * Defaults are an empty title and subtitle (an empty subtitle hides its view), an empty
         * starting value, the accept-all callback and no requested keyboard.
         */
        private boolean softInput = false;

        public InputDialogBuilder(Context context) {
            this.context = context;
        }

        public InputDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public InputDialogBuilder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public InputDialogBuilder setInputType(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public InputDialogBuilder setValue(String value) {
            this.value = value;
            return this;
        }

        public InputDialogBuilder setValidator(InputCallback validator) {
            this.validator = validator;
            return this;
        }

        public InputDialogBuilder setSoftInput(boolean softInput) {
            this.softInput = softInput;
            return this;
        }

        public InputDialog build() {
            return new InputDialog(this.context, this.title, this.subTitle, this.inputType,
                    this.value, this.validator, this.softInput);
        }
    }
}
