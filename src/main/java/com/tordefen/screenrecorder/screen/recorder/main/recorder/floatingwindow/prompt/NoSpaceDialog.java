/*
 * Tells the user that storage space for a recording has run out, using a cancelable dialog with a
 * warning icon and one button that just dismisses it. The message is a fixed string resource, and
 * the built CustomDialog.Builder is passed to DialogActivity with a report label string.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.playup.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

public class NoSpaceDialog {
    private Context context;

    public NoSpaceDialog(final Context context) {
        this.context = context;
    }

    public void show() {
        // Same emoji dialog layout as the other prompts; the title view is hidden and the builder
        // title is null, so only the icon and message show.
        View content = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
        TextView emojiMessage = content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message);
        ImageView emojiIcon = content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon);

        // The message is fixed here, unlike the low-battery dialog, which takes its message from
        // the caller.
        emojiMessage.setText(com.tordefen.screenrecorder.editor.R.string.durec_no_space);
        emojiIcon.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);

        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle((String) null)
                .setCancelable(true)
                .setCustomView(content)
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_record_disable_btn_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        // DialogActivity receives the builder itself, together with a label string that differs
        // from the other prompts' labels.
        DialogActivity.show(context, builder, true, true, null, "录制存储空间不足提示对话框");
    }
}
