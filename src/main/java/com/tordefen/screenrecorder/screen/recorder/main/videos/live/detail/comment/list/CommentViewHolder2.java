/*
 * Holds the views of one comment row and fills them from a PlaybackComment. The constructor looks
 * up the author image, name and text views once and installs a row click handler. bind stores the
 * comment and fills every view, falling back to a default icon or empty text, so a recycled row
 * keeps nothing from its previous item. The click handler passes the bound comment to the listener
 * given through setClickListener, and does nothing until bind has run.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;

public class CommentViewHolder2 extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView authorImage;
    private TextView authorName;
    private TextView commentText;
    /**
     * Set by bind and null before the first bind, which is what makes row clicks do nothing until
     * then.
     */
    private PlaybackComment comment;
    private CommentAdapter.ItemClickListener clickListener;

    public CommentViewHolder2(@NonNull View itemView) {
        super(itemView);
        context = itemView.getContext();
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (comment != null) {
                    clickListener.onItemClick(comment);
                }
            }
        });

        authorImage = itemView.findViewById(R.id.normal_item_author_image);
        authorName = itemView.findViewById(R.id.normal_item_author_name);
        commentText = itemView.findViewById(R.id.normal_item_comment_text);
    }

    /**
     * Each field is set on both branches because the holder is reused for other items. If an empty
     * URL, name or text were skipped, the previous row's picture or text would stay visible.
     */
    public void bind(PlaybackComment playbackComment) {
        comment = playbackComment;
        if (!TextUtils.isEmpty(playbackComment.getAuthorProfileImageUrl())) {
            ImageLoader.with(context).load(playbackComment.getAuthorProfileImageUrl())
                    .placeholder(R.drawable.durec_live_default_icon_big)
                    .error(R.drawable.durec_live_default_icon_big)
                    .into(authorImage);
        } else {
            // Cancels a load still running for the previous item, which would overwrite the icon.
            ImageLoader.with(context).clear(authorImage);
            authorImage.setImageResource(R.drawable.durec_live_default_icon_big);
        }
        if (!TextUtils.isEmpty(playbackComment.getAuthorDisplayName())) {
            authorName.setText(playbackComment.getAuthorDisplayName());
        } else {
            authorName.setText("");
        }
        if (!TextUtils.isEmpty(playbackComment.getTextDisplay())) {
            commentText.setText(comment.getTextDisplay());
        } else {
            commentText.setText("");
        }
    }

    public void setClickListener(CommentAdapter.ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
