/*
 * Informs the user that the shake feature was closed automatically, using a cancelable dialog that
 * shows a message, an icon and a confirm button that only dismisses it. It follows the same
 * build-and-delegate pattern as the other prompt dialogs, handing a CustomDialog.Builder to
 * DialogActivity with its own report label string.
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

public class ShakeCloseDialog {
    private Context context;

    public ShakeCloseDialog(final Context context) {
        this.context = context;
    }

    public void show() {
        // The layout is inflated without a parent, and the title view is hidden, so the dialog
        // shows only the icon and the message.
        View content = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
        TextView emojiMessage = content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message);
        ImageView emojiIcon = content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon);

        emojiMessage.setText(com.tordefen.screenrecorder.editor.R.string.durec_shake_automatic_close_prompt);
        // Uses a different warning drawable from the low-battery and no-space prompts.
        emojiIcon.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_system_lacked_dialog_warn);

        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle((String) null)
                .setCancelable(true)
                .setCustomView(content)
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_common_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        // Display is delegated to DialogActivity with the builder and this dialog's own label
        // string.
        DialogActivity.show(context, builder, true, true, null, "录制异常关闭摇一摇功能");
    }
}
