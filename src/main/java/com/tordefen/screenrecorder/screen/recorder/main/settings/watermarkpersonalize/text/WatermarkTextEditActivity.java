/*
 * Provides a text entry screen for a watermark's wording, started for a result and optionally
 * prefilled. A TextWatcher enables OK only while the trimmed input is non-blank. It also reports
 * each time the field goes from empty to non-blank through typing, but not for the prefill. OK
 * returns the untrimmed input under "extra_text" with RESULT_OK; back first closes the keyboard,
 * and only then finishes without a result.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class WatermarkTextEditActivity extends BaseActivity {

    private static final String EXTRA_TEXT = "extra_text";
    private EditText inputView;
    private TextView saveView;
    /**
     * True from the prefill in onCreate until the first afterTextChanged that sees non-blank text,
     * so the initial text is not reported as user input.
     */
    private boolean prefilled;

    /**
     * Set when a change starts from empty text; cleared once a non-blank result has been reported
     * or the prefill has been consumed.
     */
    private boolean wasEmpty;

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Returns the raw input; trimming only decides whether saving is allowed.
            intent.putExtra(EXTRA_TEXT, inputView.getText().toString());
            setResult(RESULT_OK, intent);
            WatermarkReporter.reportTextOk(WatermarkState.isLive() ? "live" : "record");
            finish();
        }
    };
    private void setSaveEnabled(boolean enabled) {
        saveView.setEnabled(enabled);
    }
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (TextUtils.isEmpty(s)) {
                wasEmpty = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString().trim();
            if (TextUtils.isEmpty(text)) {
                setSaveEnabled(false);
            } else {
                setSaveEnabled(true);
                // Trace: the user clears the field and types "a". beforeTextChanged sees "", so
                // wasEmpty becomes true; afterTextChanged sees "a" with prefilled false, so it
                // reports and clears wasEmpty. Typing "b" next does not report, because
                // beforeTextChanged saw "a".
                if (wasEmpty && !prefilled) {
                    WatermarkReporter.reportTextEnter(WatermarkState.isLive() ? "live" : "record");
                    wasEmpty = false;
                }
                if (prefilled) {
                    prefilled = false;
                    wasEmpty = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_watermark_text_edit_activity);
        initToolbar();
        inputView = findViewById(R.id.textInputView);
        // The watcher is attached before the prefill, so the setText below runs through it with
        // prefilled already true.
        inputView.addTextChangedListener(textWatcher);
        inputView.requestFocus();

        String prefilledText = getIntent().getStringExtra(EXTRA_TEXT);
        if (!TextUtils.isEmpty(prefilledText)) {
            prefilled = true;
            inputView.setText(prefilledText);
            inputView.setSelection(prefilledText.length());
        }
        // Sets the starting state of OK from the raw prefill, after the watcher has already run
        // for setText.
        setSaveEnabled(!TextUtils.isEmpty(prefilledText));
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_add_texts_watermark);

        final View backBT = findViewById(R.id.durec_back);
        backBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A first back tap with the keyboard up only hides the keyboard; a second tap
                // finishes with no result set, which the caller receives as RESULT_CANCELED.
                if (isKeyboardShown()) {
                    hideKeyboard();
                } else {
                    finish();
                }
            }
        });

        saveView = findViewById(R.id.durec_save);
        saveView.setVisibility(View.VISIBLE);
        saveView.setText(R.string.durec_common_ok);
        saveView.setOnClickListener(saveClickListener);
    }

    // The soft keyboard is taken as shown when the content area is below 90% of the screen height
    private boolean isKeyboardShown() {
        // E.g. with a real screen height of 2000 px the threshold is 1800, so a visible content
        // area of 1100 px counts as the keyboard being shown.
        final Rect rect = new Rect();
        Window window = getWindow();
        View decorView = window.findViewById(Window.ID_ANDROID_CONTENT);
        decorView.getGlobalVisibleRect(rect);

        return rect.height() < DeviceUtils.getRealScreenHeight(this) * 0.9f;
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    @Override
    public String getActivityAlias() {
        return "WatermarkTextEditActivity";
    }

    /**
     * Opens the editor with an empty field.
     */
    public static void start(Activity context, int reqstCode) {
        startWithText(context, null, reqstCode);
    }

    public static void startWithText(Activity context, String text, int reqstCode) {
        Intent intent = new Intent(context, WatermarkTextEditActivity.class);
        if (text != null) {
            intent.putExtra(EXTRA_TEXT, text);
        }
        context.startActivityForResult(intent, reqstCode);
    }
}
