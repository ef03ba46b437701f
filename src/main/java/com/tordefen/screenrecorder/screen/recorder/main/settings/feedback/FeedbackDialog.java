package com.tordefen.screenrecorder.screen.recorder.main.settings.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

/**
 * Asks for the user's feedback and hands it to the mail app, addressed to the feedback address,
 * with the place the dialog was opened from in the subject.
 */
public class FeedbackDialog {
    private final Context context;
    private String source;

    public FeedbackDialog(Context context) {
        this.context = context;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_feedback_dialog, null);
        final EditText input = view.findViewById(R.id.feedback_input);
        new CustomDialog.Builder(context)
                .setTitle(R.string.durec_feedback)
                .setCustomView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_feedback_send, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        ToastUtils.show(R.string.durec_feedback_empty);
                        return;
                    }
                    send(text);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> dialog.dismiss())
                .build()
                .show();
    }

    private void send(String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.durec_feedback_email_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " feedback ("
                + (source == null ? "" : source) + ")");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(R.string.durec_feedback_no_mail_app);
        }
    }
}
