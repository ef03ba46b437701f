/*
 * Renders one chat message into a single TextView as styled text: the author's name in a color,
 * then a colon and the message text. Messages whose author channel matches the robot channel id
 * from the live tools preferences get a leading image and the app's dark primary color instead of
 * a per-name color.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat2;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.CenteredImageSpan;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatMessage;

class ChatMessageViewHolder extends RecyclerView.ViewHolder {

    private final TextView messageView;

    public ChatMessageViewHolder(View itemView) {
        super(itemView);
        this.messageView = itemView.findViewById(R.id.message);
    }

    public void bind(ChatMessage message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int color;
        if (TextUtils.equals(message.authorChannelId, LiveToolsPreferences.getRobotChannelId())) {
            // The image span covers only "icon" (indices 0 to 4, end excluded), so the trailing
            // space stays as plain text between the image and the name.
            builder.append("icon ");
            builder.setSpan(new CenteredImageSpan(DuRecorderApplication.getAppContext(),
                    R.drawable.durec_robot_message_icon,
                    1), 0, "icon ".length() - 1, 1);
            color = DuRecorderApplication.getAppContext().getResources().getColor(R.color.durec_colorPrimaryDark);
        } else {
            // Other authors get a color from ColorCache keyed by name, so one name keeps the same
            // color across rows.
            color = ColorCache.getColor(message.authorName);
        }
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        builder.append(message.authorName, foregroundColorSpan, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(": ");
        builder.append(message.text);
        messageView.setText(builder);

    }
}
