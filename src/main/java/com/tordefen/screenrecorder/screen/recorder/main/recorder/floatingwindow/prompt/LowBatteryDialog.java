/*
 * Shows a low-battery warning as a cancelable custom dialog with a warning icon, the caller's
 * message and a single button that only dismisses it. The dialog is assembled with
 * CustomDialog.Builder and handed to DialogActivity together with a report label string.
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

public class LowBatteryDialog {
    private Context context;
    /**
     * This holds a string resource ID, not text. setText(int) looks the ID up, so a value that is
     * not a valid resource ID makes show throw Resources.NotFoundException.
     */
    private int message;

    public LowBatteryDialog(final Context context, int msg) {
        this.context = context;
        this.message = msg;
    }

    public void show() {
        // The layout is inflated without a parent, so its root layout parameters are not applied
        // here. The title view is hidden and the builder's title is null, so no title appears.
        View content = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
        TextView emojiMessage = content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message);
        ImageView emojiIcon = content.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon);

        emojiMessage.setText(message);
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
        // Display is delegated to DialogActivity, which receives the builder rather than a built
        // dialog.
        DialogActivity.show(context, builder, true, true, null, "低电量提示");
    }
}
