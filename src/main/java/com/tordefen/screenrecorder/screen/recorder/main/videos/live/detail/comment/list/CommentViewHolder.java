/*
 * Shows one top-level comment row, with author avatar, name and text, and passes taps on the whole
 * row to the adapter's shared item listener. A tap before bind does nothing, since the bound
 * comment is still null; setListener must be called before the first tap.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;

public class CommentViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private ImageView authorImage;
    private TextView authorName, commentText;
    private PlaybackComment comment;
    private CommentAdapter.ItemClickListener listener;

    public CommentViewHolder(View normalCommentView) {
        super(normalCommentView);
        this.context = normalCommentView.getContext();
        // The click reads the comment field at tap time, so after the holder is rebound it reports
        // the newest item, not the one bound first.
        normalCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (comment != null) {
                    listener.onItemClick(comment);
                }
            }
        });
        authorImage = normalCommentView.findViewById(R.id.normal_item_author_image);
        authorName = (TextView) normalCommentView.findViewById(R.id.normal_item_author_name);
        commentText = (TextView) normalCommentView.findViewById(R.id.normal_item_comment_text);
    }

    public void bind(PlaybackComment item) {
        // Kept for the row click listener set in the constructor.
        this.comment = item;
        // An empty URL, name or text resets that field, so a reused holder does not keep what it
        // showed before.
        if (!TextUtils.isEmpty(item.getAuthorProfileImageUrl())) {
            // The default icon shows while loading and stays if the load fails.
            ImageLoader.with(context).load(item.getAuthorProfileImageUrl())
                    .placeholder(R.drawable.durec_live_default_icon_big)
                    .error(R.drawable.durec_live_default_icon_big)
                    .into(authorImage);
        } else {
            // Cancels a load still running for the previous item, which would overwrite the icon.
            ImageLoader.with(context).clear(authorImage);
            authorImage.setImageResource(R.drawable.durec_live_default_icon_big);
        }

        if (!TextUtils.isEmpty(item.getAuthorDisplayName())) {
            authorName.setText(item.getAuthorDisplayName());
        } else {
            authorName.setText("");
        }

        if (!TextUtils.isEmpty(item.getTextDisplay())) {
            commentText.setText(item.getTextDisplay());
        } else {
            commentText.setText("");
        }
    }

    public void setListener(CommentAdapter.ItemClickListener listener) {
        this.listener = listener;
    }
}
