/*
 * Hosts the chat list of a live detail screen and switches between a loading view, an empty view
 * with a message, and the list itself. showComments pushes messages into the adapter and, while
 * the reader is at the bottom, scrolls toward the newest one. The scroll listener and
 * updateSlideButton show a jump-to-bottom button once the reader has scrolled up, and its
 * visibility sets autoScroll. Tapping one's own message while logged in to YouTube and online
 * opens a bottom dialog whose delete button hands the message to the delete listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat2;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuEmptyView;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

import java.util.List;

public class ChatView extends FrameLayout {
    private ChatAdapter adapter;
    private RecyclerView chatList;
    private CustomDialog commentDialog;
    private DuEmptyView emptyView;
    private View loadingView;
    /**
     * True while the list should follow new messages; updateSlideButton sets it to whether the
     * jump button is invisible.
     */
    private boolean autoScroll = true;
    /**
     * Remembers the previous scroll state so updateSlideButton can skip showing the button on a
     * SETTLING state that follows a different state.
     */
    private int lastScrollState = RecyclerView.SCROLL_STATE_IDLE;
    private OnChatItemDeleteListener deleteListener;
    private View slideDownButton;

    /**
     * Set when the dialog is first built and reused by every later dialog.
     */
    View deleteButton = null;

    public interface OnChatItemDeleteListener {
        void onDelete(ChatMessage message);
    }

    public ChatView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.durec_live_detail_comment_layout, this);
        emptyView = findViewById(R.id.playback_comment_empty_view);
        emptyView.setIcon(R.drawable.durec_live_no_comment_icon);
        emptyView.setMessage(R.string.durec_say_something_to_live);
        loadingView = findViewById(R.id.durec_live_chat_loading_view);

        chatList = findViewById(R.id.durec_live_chat_list);
        chatList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateSlideButton(newState);
            }
        });
        slideDownButton = findViewById(R.id.durec_recycle_view_slide_down_button);
        slideDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                chatList.smoothScrollToPosition(chatList.getAdapter().getItemCount());
            }
        });
        adapter = new ChatAdapter();
        adapter.setItemClickListener(new ChatAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final ChatMessage message) {
                if (YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
                    if (!NetworkUtils.isNetworkConnected(getContext())) {
                        ToastUtils.showLong(R.string.durec_network_error);
                        return;
                    }

                    // Only the viewer's own messages, whose author channel matches the live
                    // channel id, open the delete dialog; taps on others do nothing.
                    if (TextUtils.equals(message.authorChannelId, YoutubeSettings.getInstance().getLiveChannelId())) {
                        showCommentDialog(message);
                    }
                }
            }
        });
        chatList.setAdapter(adapter);
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                Log.e("LiveChatView", "onLayoutChange: " + bottom);
                // When the bottom edge moves, for example when the view is resized, the list jumps
                // without animation to the last row, the newest message.
                if (bottom != oldBottom) {
                    chatList.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });
    }

    /**
     * Shows the jump button while the list is visible and its last visible row is not the final
     * row, and hides it only once scrolling is idle. Example: with 8 rows and row 5 last visible
     * it is shown; with row 7 last visible and an idle state it is hidden. If nothing is laid out,
     * findLastVisibleItemPosition gives NO_POSITION and nothing changes, not even lastScrollState.
     */
    private void updateSlideButton(int newState) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) chatList.getLayoutManager();
        int pos = layoutManager.findLastVisibleItemPosition();
        int isHidden = 1;
        if (pos != RecyclerView.NO_POSITION) {
            boolean isAtEnd = layoutManager.getItemCount() - 1 == pos;
            if (chatList.isShown() && !isAtEnd) {
                isHidden = 0;
            }
            if (isHidden != 0) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    slideDownButton.setVisibility(INVISIBLE);
                }

            } else if (isHidden == 0) {
                // The button is shown on any state except a SETTLING state that directly follows a
                // different state.
                if (newState != RecyclerView.SCROLL_STATE_SETTLING ||
                        (newState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollState
                                == RecyclerView.SCROLL_STATE_SETTLING)) {
                    slideDownButton.setVisibility(VISIBLE);
                }
            }
            lastScrollState = newState;
            // A hidden button means the reader is at the end, so new messages should scroll into
            // view.
            autoScroll = slideDownButton.getVisibility() == INVISIBLE;
        }

    }

    private void showCommentDialog(final ChatMessage message) {
        // Built once and kept; later calls reuse the same dialog and delete button.
        if (commentDialog == null) {
            commentDialog = new CustomDialog(getContext());
            commentDialog.setTitlePanelVisible(false);
            commentDialog.setCloseButtonVisible(false);
            commentDialog.setGravity(Gravity.BOTTOM);
            commentDialog.setWindowAnimations(R.style.durec_bottom_dialog_anim);
            commentDialog.setDimAmount(0.7F);
            commentDialog.setCancelable(true);
            commentDialog.setCanceledOnTouchOutside(true);
            View dialogView = LayoutInflater.from(getContext())
                    .inflate(R.layout.durec_live_detail_playback_comment_dialog_layout, null);
            // Only the delete action is offered; reply and its divider are hidden.
            dialogView.findViewById(R.id.reply_btn).setVisibility(GONE);
            dialogView.findViewById(R.id.divider_line).setVisibility(GONE);
            deleteButton = dialogView.findViewById(R.id.delete_btn);
            dialogView.findViewById(R.id.root_view).
                    setMinimumWidth(DeviceUtils.getScreenWidth(getContext()));
            commentDialog.setContentView(dialogView);
        }

        // Replaced on every show so delete acts on the message just tapped, not the one from an
        // earlier opening.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteListener != null) {
                    deleteListener.onDelete(message);
                }
                commentDialog.dismiss();
            }
        });
        commentDialog.show();
    }

    /**
     * Both empty states hide the loading view, list and jump button and differ only in the empty
     * view's message.
     */
    public void showEmptyAsFirst() {
        loadingView.setVisibility(INVISIBLE);
        chatList.setVisibility(INVISIBLE);
        slideDownButton.setVisibility(INVISIBLE);
        emptyView.setMessage(R.string.durec_be_the_first_comment);
        emptyView.setVisibility(VISIBLE);
    }

    public void showNoComments() {
        loadingView.setVisibility(INVISIBLE);
        chatList.setVisibility(INVISIBLE);
        slideDownButton.setVisibility(INVISIBLE);
        emptyView.setMessage(R.string.durec_no_comments);
        emptyView.setVisibility(VISIBLE);
    }

    public void showComments(List<ChatMessage> comments) {
        emptyView.setVisibility(INVISIBLE);
        loadingView.setVisibility(INVISIBLE);
        chatList.setVisibility(VISIBLE);
        // Posted, so the button check runs later on the UI thread, after the adapter has been
        // given the new rows below.
        chatList.post(new Runnable() {
            @Override
            public void run() {
                updateSlideButton(RecyclerView.SCROLL_STATE_IDLE);
            }
        });
        adapter.setItems(comments);
        adapter.notifyDataSetChanged();

        // autoScroll still reflects the last button check, which ran before these rows were added.
        if (autoScroll) {
            chatList.smoothScrollToPosition(chatList.getAdapter().getItemCount());
        }
    }

    /**
     * A null listener is allowed; delete then only dismisses the dialog.
     */
    public void setOnChatItemDeleteListener(OnChatItemDeleteListener listener) {
        this.deleteListener = listener;
    }
}
