/*
 * Shows the row that asks for a thread's remaining replies, swapping its text for a loading
 * indicator while the item's replies load. A tap sends the bound look-up item and its current
 * adapter position to the adapter's look-up listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;

public class LookUpViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private View lookUpText;
    private View lookUpLoading;
    private PlaybackComment item;
    private CommentAdapter.LookUpClickListener listener;

    public LookUpViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        lookUpText = itemView.findViewById(R.id.look_up_text);
        lookUpLoading = itemView.findViewById(R.id.look_up_loading);
        // The position is read at tap time because rows above may have been inserted or removed
        // since bind.
        lookUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item != null) {
                    listener.onLookUpClick(item, getAdapterPosition());
                }
            }
        });
    }

    public void setListener(CommentAdapter.LookUpClickListener listener) {
        this.listener = listener;
    }

    public void bind(final PlaybackComment item) {
        this.item = item;
        // While loading, the text is disabled so taps fire no new request, and made INVISIBLE
        // rather than GONE so it keeps its space in the row.
        if (item.isLoadingReplies()) {
            lookUpText.setEnabled(false);
            lookUpText.setVisibility(View.INVISIBLE);
            lookUpLoading.setVisibility(View.VISIBLE);
        } else {
            lookUpText.setEnabled(true);
            lookUpText.setVisibility(View.VISIBLE);
            lookUpLoading.setVisibility(View.GONE);
        }
    }
}
