/*
 * Screen for editing the chat robot's custom reply text, started for a result with the current
 * text in the "reply_extra_text" extra. Typing updates a character counter, turns the save button
 * on or off, and cuts the input to 200 characters. Saving, or choosing save in the exit dialog,
 * sends the trimmed text (or the default content when it is empty) to ChatRobotHelper and shows a
 * loading overlay. On success the text is returned in the same extra and the screen finishes; on
 * failure the overlay is hidden and a toast is shown. Leaving without changes just finishes, with
 * no result set.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.ChatRobotHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class CustomReplyEditActivity extends AffinityActivity {
    private TextView saveButton;
    private EditText inputView;
    private TextView countView;
    private ViewGroup loadingView;
    /**
     * The text received at start, or "" when none was given. isTextChanged compares the trimmed
     * input against this untrimmed value, so an original with trailing spaces counts as changed
     * even if untouched.
     */
    private String originalText;
    private CustomDialog confirmDialog;
    /**
     * Guards the loading overlay so repeated show or hide calls change its visibility only once.
     */
    private boolean saving;

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return "CustomReplyEditActivity";
    }

    private String valueOrDefault(String text) {
        // Example: a reply cleared to spaces trims to "" and is replaced with the default custom
        // content string, so an empty reply is never saved or returned.
        return TextUtils.isEmpty(text) ? getResources().getString(com.tordefen.screenrecorder.editor.R.string.durec_robot_default_custom_content) : text;
    }

    private String getTrimmedText() {
        // Returns "" before inputView is bound, so callers never get null.
        return inputView != null && inputView.getText() != null ? inputView.getText().toString().trim() : "";
    }

    private void setSaveResult() {
        Intent data = new Intent();
        // The returned text is trimmed and defaulted, so it can differ from what was shown in the
        // input.
        data.putExtra("reply_extra_text", valueOrDefault(getTrimmedText()));
        setResult(RESULT_OK, data);
    }

    private void setSaveEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }

    private boolean isTextChanged() {
        // Example: original "Hi" and input "Hi  " trim to "Hi", which counts as unchanged, so
        // pressing save just finishes.
        return !getTrimmedText().equals(originalText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.tordefen.screenrecorder.editor.R.layout.durec_custom_reply_edit_activity);
        initToolbar();
        inputView = findViewById(com.tordefen.screenrecorder.editor.R.id.textInputView);
        countView = findViewById(com.tordefen.screenrecorder.editor.R.id.textCountView);
        loadingView = findViewById(com.tordefen.screenrecorder.editor.R.id.save_content_loading_view);
        // The watcher is added before the setText below, so restoring the original text also runs
        // afterTextChanged.
        inputView.addTextChangedListener(textWatcher);
        inputView.requestFocus();

        int length = 0;
        // A missing extra becomes "", which leaves the save button disabled below.
        originalText = getIntent().getStringExtra("reply_extra_text");
        if (!TextUtils.isEmpty(originalText)) {
            inputView.setText(originalText);
            inputView.setSelection(originalText.length());
            length = originalText.length();
        } else {
            originalText = "";
        }
        updateCounter(length);

        // Covers the empty case, where setText was skipped and the watcher never ran.
        setSaveEnabled(!TextUtils.isEmpty(originalText));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keyboard request is posted on the input view with a 200 ms delay instead of being
        // made directly in onResume.
        inputView.postDelayed(() -> {
            showKeyboard();
        },200);
    }

    private void updateCounter(int length) {
        // Shows the raw length with spaces included, not the trimmed length.
        countView.setText(getResources().getString(com.tordefen.screenrecorder.editor.R.string.durec_reply_content_text_counts, length));
    }

    private final View.OnClickListener saveClickListener = v -> {
        hideKeyboard();
        // Unchanged text closes the screen without a server call and without setting a result.
        if (isTextChanged()) {
            showLoading();
            saveReply(valueOrDefault(getTrimmedText()));
        } else {
            finish();
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateCounter(s.length());
            // Whitespace-only input disables save, although the counter still counts those
            // characters.
            if (TextUtils.isEmpty(s.toString().trim())) {
                setSaveEnabled(false);
            } else {
                setSaveEnabled(true);
            }

            // Example: pasting 250 characters puts the first 200 back into the view. That setText
            // runs this watcher again with length 200, which updates the counter to 200 and leaves
            // the text alone, so the recursion stops after one step.
            if (s.toString().length() > 200) {
                inputView.setText(s.subSequence(0, 200));
                inputView.setSelection(200);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Sends the back key through the same unsaved-changes check as the toolbar back button.
        onExitRequested();
    }

    private void onExitRequested() {
        if (isTextChanged()) {
            showPanel();
        } else {
            finish();
        }
    }

    private void initToolbar() {
        Toolbar actionbar = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_toolbar);
        actionbar.setTitle("Reply Content");
        setSupportActionBar(actionbar);
        ((TextView) findViewById(com.tordefen.screenrecorder.editor.R.id.durec_title)).setText(com.tordefen.screenrecorder.editor.R.string.durec_add_texts_watermark);
        findViewById(com.tordefen.screenrecorder.editor.R.id.durec_back).setOnClickListener(v -> {
            hideKeyboard();
            // Same check as onExitRequested, done after hiding the keyboard.
            if (isTextChanged()) {
                showPanel();
            } else {
                finish();
            }
        });
        saveButton = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(com.tordefen.screenrecorder.editor.R.string.durec_common_ok);
        saveButton.setOnClickListener(saveClickListener);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && inputView != null) {
            imm.showSoftInput(inputView, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && inputView != null) {
            imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
        }
    }

    /**
     * A null text leaves the extra out, and onCreate treats that as an empty reply.
     */
    public static void start(Activity from, String text, int requestCode) {
        Intent intent = new Intent(from, CustomReplyEditActivity.class);
        if (text != null) {
            intent.putExtra("reply_extra_text", text);
        }
        from.startActivityForResult(intent, requestCode);
    }

    protected void showPanel() {
        // The dialog is built once and reused; later calls only show it again when it is not
        // already showing.
        if (confirmDialog == null) {
            View view = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
            ((ImageView) view.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon)).setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_share_guide_dialog_img);
            view.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
            ((TextView) view.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message)).setText(com.tordefen.screenrecorder.editor.R.string.durec_cut_save_query);
            confirmDialog = new CustomDialog.Builder(this).setTitle3((String) null).setCustomView(view).setCancelable(true).setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_common_save, (dialog, which) -> {
                dialog.dismiss();
                showLoading();
                // Saves the current trimmed text even when it is empty; in that case
                // valueOrDefault sends the default content.
                saveReply(valueOrDefault(getTrimmedText()));
            }).setNegativeButton(com.tordefen.screenrecorder.editor.R.string.durec_common_no, (dialog, which) -> {
                dialog.dismiss();
                // Discards the edit: the activity finishes without a result.
                finish();
            }).build();
        }

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    private void showLoading() {
        if (!saving) {
            saving = true;
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (saving) {
            saving = false;
            loadingView.setVisibility(View.GONE);
        }
    }

    private void saveReply(String newText) {
        ChatRobotHelper.updateCustomSettings(newText, new ChatRobotHelper.CustomUpdateCallback() {
            @Override
            public void onSuccess() {
                // The callback may arrive after the user has left; these checks skip the result
                // and UI work on a finishing or destroyed activity.
                if (!isFinishing() && !isDestroyed()) {
                    // Set before finish so the caller receives the text in onActivityResult.
                    setSaveResult();
                    LiveToolsReporter.reportCustomMessageSuccess();
                    finish();
                }
            }

            @Override
            public void onFailure(String error) {
                if (!isFinishing() && !isDestroyed()) {
                    // Restores editing after a failed save; the screen stays open with the text
                    // unchanged.
                    hideLoading();
                    ToastUtils.show(com.tordefen.screenrecorder.editor.R.string.durec_robot_custom_content_save_failed);
                }
            }
        });
    }
}
