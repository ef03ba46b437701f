/*
 * A confirm/cancel dialog that holds one text field for a new file name. The constructor inflates
 * the layout, binds the editor and wires the two buttons. While the user types, a watcher replaces
 * any text that RecordFileManager.sanitizeFileName changes, shows a toast naming the banned
 * characters, and enables the confirm button only while the field is not empty. Callers fill the
 * field with setName and get the typed text through the ConfirmListener when confirm is pressed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class RenameDialog extends CustomDialog {
    private EditText nameEditor;
    /**
     * Set only through setConfirmListener; while it is null, pressing confirm sends the text
     * nowhere.
     */
    private ConfirmListener confirmListener;

    public interface ConfirmListener {
        void onConfirm(String name);
    }

    public RenameDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.durec_rename_dialog_layout, null);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        bindViews(view);
        setCustomView(view);
        // Reads the editor text at click time and hands it to the listener exactly as typed; the
        // dialog itself does not check it any further.
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEditor.getText().toString();
                if (confirmListener != null) {
                    confirmListener.onConfirm(name);
                }
            }
        });
        setNegativeButton(R.string.durec_common_cancel, null);
        setCanceledOnTouchOutside(true);
    }

    private void bindViews(View view) {
        nameEditor = view.findViewById(R.id.et_name_editor);
        nameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // doing nothing
            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit compares the text with its sanitized form. When they differ, the field
                // is replaced and the caret moved to the end, and setText runs this watcher again
                // with the replaced text.
                String fileName = RecordFileManager.sanitizeFileName(s.toString());
                if (!TextUtils.equals(fileName, s.toString())) {
                    ToastUtils.showLong(getContext().getString(R.string.durec_rename_video_dialog_illegal_tip, "* \\ / \" : ? | < >"));
                    nameEditor.setText(fileName);
                    nameEditor.setSelection(nameEditor.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = nameEditor.getText().toString();
                // Runs after every change, including the replacement above, so an empty field
                // always leaves confirm disabled; positiveButton comes from the base dialog.
                positiveButton.setEnabled(content.length() > 0);
            }
        });
        nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Keeps the soft keyboard shown whenever the editor gains focus, for example
                    // after setName requests focus.
                    RenameDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Fills in the starting name, gives the editor focus and selects all of it, so the first
     * keystroke replaces the whole name.
     */
    public void setName(String name) {
        nameEditor.setText(name);
        nameEditor.setFocusable(true);
        nameEditor.setFocusableInTouchMode(true);
        nameEditor.requestFocus();
        nameEditor.selectAll();
    }

    public void setConfirmListener(ConfirmListener listener) {
        // A null listener is ignored, so an earlier listener stays in place.
        if (listener != null) this.confirmListener = listener;
    }
}
