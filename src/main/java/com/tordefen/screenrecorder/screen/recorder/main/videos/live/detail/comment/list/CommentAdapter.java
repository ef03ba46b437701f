/*
 * Adapts a flat list of PlaybackComment rows to a RecyclerView, picking layout and holder from
 * each row's own type, and owns the bottom action sheet for reply and delete. Comment and reply
 * rows share one ReplyListener, which checks login and channel ownership before calling
 * showActionDialog; look-up rows go to the host's loadMoreReplies. The listeners call itemListener
 * with no null check, so setListener must run before the first click. After disable, taps on
 * comment and reply rows open nothing, while look-up taps still work.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list is stored as given and only read here, so the host changes it and sends
     * the change notifications itself.
     */
    private List<PlaybackComment> items;
    private LayoutInflater inflater;
    Context context;
    /**
     * Built on the first showActionDialog call and reused afterwards; the three views below belong
     * to its content and stay null until then.
     */
    private CustomDialog replyDialog;
    private View replyButton, deleteButton, dividerLine;
    CommentItemListener itemListener;

    public interface CommentItemListener {
        void loadMoreReplies(PlaybackComment parentComment, int position);

        void onReply(String commentId, String authorName);

        void onDelete(PlaybackComment comment);

        void showLoading();

        void hideLoading();
    }

    /**
     * Set by disable and read by ReplyListener; nothing in this code sets it back to false.
     */
    boolean disabled;

    public void setListener(CommentItemListener listener) {
        this.itemListener = listener;
    }

    public CommentAdapter(Context context, List<PlaybackComment> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    // view types: 0 head, 1 comment, 2 look up, 3 reply
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 0, 2 or 3, including 1, falls through to the normal comment layout.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_head_item, parent, false);
            return new HeadViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_lookup_item, parent, false);
            LookUpViewHolder lookUpViewHolder = new LookUpViewHolder(view);
            lookUpViewHolder.setListener(lookUpListener);
            return lookUpViewHolder;
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_reply_item, parent, false);
            CommentViewHolder2 replyViewHolder = new CommentViewHolder2(view);
            replyViewHolder.setClickListener(replyListener);
            return replyViewHolder;
        } else {
            View view = inflater.inflate(R.layout.durec_live_detail_playback_comment_normal_item, parent, false);
            CommentViewHolder commentViewHolder = new CommentViewHolder(view);
            commentViewHolder.setListener(replyListener);
            return commentViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same type test as onCreateViewHolder, so each cast meets the holder built for
        // that type; the head row binds no item.
        int type = getItemViewType(position);
        if (type == 0) {
            ((HeadViewHolder) holder).bind();
        } else if (type == 2) {
            ((LookUpViewHolder) holder).bind(items.get(position));
        } else if (type == 3) {
            ((CommentViewHolder2) holder).bind(items.get(position));
        } else {
            ((CommentViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the type field CommentFetcher put on the row, so the data alone decides
        // the layout.
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Forwards the tapped look-up row and its position to the host, then reports the click.
     */
    private LookUpClickListener lookUpListener = new LookUpClickListener() {
        @Override
        public void onLookUpClick(PlaybackComment parentComment, int position) {
            itemListener.loadMoreReplies(parentComment, position);
            LiveReport.reportCommentMore();
        }
    };
    /**
     * One instance serves every comment and reply holder; it keeps this adapter to reach context,
     * disabled, itemListener and showActionDialog.
     */
    private ItemClickListener replyListener = new ReplyListener(this);

    public interface LookUpClickListener {
        void onLookUpClick(PlaybackComment parentComment, int position);
    }

    public interface ItemClickListener {
        void onItemClick(PlaybackComment comment);
    }

    public void disable() {
        disabled = true;
    }

    /**
     * same tells whether the signed-in channel wrote the item. Example: same false hides the
     * divider and delete button, leaving a reply-only sheet; same true shows both.
     */
    final void showActionDialog(final PlaybackComment item, boolean same) {
        if (replyDialog == null) {
            replyDialog = new CustomDialog(context);
            replyDialog.setTitlePanelVisible(false);
            replyDialog.setCloseButtonVisible(false);
            replyDialog.setGravity(Gravity.BOTTOM);
            replyDialog.setWindowAnimations(R.style.durec_bottom_dialog_anim);
            replyDialog.setDimAmount(0.7f);
            replyDialog.setCancelable(true);
            replyDialog.setCanceledOnTouchOutside(true);

            View contentView = LayoutInflater.from(context).inflate(R.layout.durec_live_detail_playback_comment_dialog_layout, null);
            replyButton = contentView.findViewById(R.id.reply_btn);
            dividerLine = contentView.findViewById(R.id.divider_line);
            deleteButton = contentView.findViewById(R.id.delete_btn);
            // Stretches the sheet to the full screen width.
            contentView.findViewById(R.id.root_view).setMinimumWidth(DeviceUtils.getScreenWidth(context));
            replyDialog.setContentView(contentView);
        }

        // Listeners are set again on each call because the dialog is reused and each tap must act
        // on the item passed this time.
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A top-level comment is answered under its own id, a reply under its parent id,
                // so both end up in the same thread; any other type calls nothing but still
                // dismisses and reports.
                if (item.getType() == 1) {
                    itemListener.onReply(item.getId(), item.getAuthorDisplayName());
                } else if (item.getType() == 3) {
                    itemListener.onReply(item.getParentId(), item.getAuthorDisplayName());
                }
                replyDialog.dismiss();
                LiveReport.reportCommentReply();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemListener.onDelete(item);
                replyDialog.dismiss();
                LiveReport.reportCommentDelete();
            }
        });

        dividerLine.setVisibility(same ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(same ? View.VISIBLE : View.GONE);
        replyDialog.show();
    }
}
