/*
 * Shows a live room chat: it joins a shared chat room on a background task, receives JSON messages
 * through a listener and lists them in a RecyclerView that stays pinned to the newest line.
 * Construction reads the user name, builds the list and starts joinRoom, which connects with the
 * stored user id or a random UUID, registers the listener once and sends the join, retrying
 * through retryJoin on failure. Incoming messages hop to the UI thread, are parsed into PollItem
 * rows (username into id, comment into title), capped at 1000 and followed unless the user dragged
 * recently. Detaching drops the listener, leaves the room and disconnects; attaching again resumes
 * a join that was skipped while detached.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.chat;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat.ChatMessageBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AthenaChatView extends FrameLayout {

    /**
     * Fallback name for outgoing comments when userName is empty; ensureUserName treats it as
     * unresolved and fetches the token again.
     */
    private static final String GUEST_NAME = "tourist";

    private Context context;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChatAdapter adapter;
    /**
     * Backing list for ChatAdapter, changed only in onMessageReceived on the UI thread; it can
     * hold null rows for messages that failed to parse.
     */
    private List<PollItem> messages = new ArrayList<>();
    /**
     * Cleared when a drag starts and set back by resumeAutoScroll; new messages scroll to the
     * bottom only while it is true.
     */
    private boolean autoScroll = true;
    private boolean joined = false;
    private String userName;
    private boolean listenerAdded = false;
    /**
     * Written by the window callbacks on the UI thread and read inside the background join task,
     * hence volatile.
     */
    private volatile boolean detached = false;
    private volatile boolean joinPaused = false;
    /**
     * One listener instance, so the removeListener call on detach matches the one that was added.
     */
    private final ChatServiceManager.MessageListener messageListener = chatMessage ->
            ThreadUtils.runOnUiThread(() -> onMessageReceived(chatMessage.getContent()));

    public AthenaChatView(Context context) {
        super(context);
        setUp(context);
    }

    public AthenaChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    public AthenaChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    private void setUp(Context context) {
        this.context = context;
        // The token may still be empty here; ensureUserName reads it again before each outgoing
        // comment.
        userName = YoutubeSettings.getInstance().getLiveChatToken();
        initView();
        joinRoom();
    }

    private void joinRoom() {
        ThreadUtils.runAsync(() -> {
            // If the view left the window before this task ran, the join is only marked as paused
            // and onAttachedToWindow starts it again.
            if (detached) {
                joinPaused = true;
                return;
            }
            String id = LiveToolsPreferences.getUserId();
            if (TextUtils.isEmpty(id)) {
                // Without a stored id each attempt makes a new UUID, so retries can connect under
                // different ids.
                id = UUID.randomUUID().toString();
            }
            ChatServiceManager.getInstance().connect(id);
            // Guards against adding the listener again on every retry; it is reset on detach so a
            // later attach registers it anew.
            if (!listenerAdded) {
                listenerAdded = true;
                ChatServiceManager.getInstance().addListener(messageListener);
            }
            joined = ChatServiceManager.getInstance().send("athena");
            // A failed join is retried with no upper limit on attempts while the view is attached.
            if (!joined) {
                retryJoin();
            }
        });
    }

    private void retryJoin() {
        // Every retry goes back through joinRoom, so its detached check is what stops the loop
        // once the view leaves the window.
        ThreadUtils.runAsync(() -> {
            Logger.info("AthenaChatView", "进入聊天房间失败，重新进入:");
            joinRoom();
        }, 2000);
    }

    private void initView() {
        inflate(context, R.layout.durec_live_room_chat_layout, this);
        recyclerView = findViewById(R.id.live_room_chat_recycle_view);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator and stack-from-end: inserts and removals appear at once and a short
        // list sits at the bottom of the view.
        recyclerView.setItemAnimator(null);
        layoutManager.setStackFromEnd(true);
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new ChatAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sends a comment to room "athena_chat" as type "1001"; nothing is added locally, so the text
     * shows up only when it comes back through the listener.
     */
    public void sendComment(String msg) {
        String content = buildCommentJson(msg);
        ChatMessage chatMessage = new ChatMessageBuilder()
                .setRoomId("athena_chat")
                .setType("1001")
                .setExtra("athena")
                .setContent(content)
                .build();
        ChatServiceManager.getInstance().emit(chatMessage);
    }

    private String buildCommentJson(String msg) {
        ensureUserName();
        JSONObject json = new JSONObject();
        try {
            // For example, an empty userName with msg "hi" gives
            // {"username":"tourist","comment":"hi"}.
            String name = TextUtils.isEmpty(userName) ? GUEST_NAME : userName;
            json.put("username", name);
            json.put("comment", msg);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    public void setUserName(String name) {
        userName = name;
    }

    public boolean isJoined() {
        return joined;
    }

    private void onMessageReceived(String content) {
        PollItem comment = parseMessage(content);
        // keep at most 1000 messages, dropping the oldest
        if (messages.size() >= 1000) {
            messages.remove(0);
            adapter.notifyItemRemoved(0);
        }
        messages.add(comment);
        // At the cap, index 0 is removed and the new row goes in at index 999, so the list stays
        // at 1000 and the adapter positions match.
        adapter.notifyItemInserted(messages.size() - 1);
        if (autoScroll) {
            scrollToBottom();
        }
    }

    /**
     * Bad JSON or a missing "username" or "comment" key returns null; that null is still listed
     * and formatMessage draws it as an empty row.
     */
    private PollItem parseMessage(String content) {
        PollItem comment = null;
        try {
            JSONObject json = new JSONObject(content);
            comment = new PollItem();
            comment.id = json.getString("username");
            comment.title = json.getString("comment");
        } catch (JSONException ignored) {
            comment = null;
        }
        return comment;
    }

    private void ensureUserName() {
        // Fetches the token again only while the name is empty or still the guest name; a name set
        // by setUserName is kept.
        if (TextUtils.isEmpty(userName) || TextUtils.equals(userName, GUEST_NAME)) {
            userName = YoutubeSettings.getInstance().getLiveChatToken();
        }

    }

    private void scrollToBottom() {
        // An empty list scrolls to position 0.
        int pos = messages.size() > 0 ? messages.size() - 1 : 0;
        layoutManager.scrollToPositionWithOffset(pos, 0);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only the start of a drag turns auto scroll off; flings and settling do not.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                autoScroll = false;
                resumeAutoScroll();
            }
        }
    };

    // auto scroll comes back 5 seconds after the user starts dragging
    private void resumeAutoScroll() {
        // Each drag posts its own restore and none is cancelled, so the first pending one turns
        // auto scroll back on.
        recyclerView.postDelayed(() -> autoScroll = true, 5000L);
    }

    /**
     * Builds "name : content" with only the content coloured white; a null item gives an empty
     * builder.
     */
    private SpannableStringBuilder formatMessage(PollItem msg) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        if (msg != null) {
            String name = msg.id;
            String content = msg.title;
            SpannableString spanContent = new SpannableString(content);
            spanContent.setSpan(new ForegroundColorSpan(context.getResources()
                            .getColor(R.color.durec_white)),
                    0, spanContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.append(name).append(" : ").append(spanContent);
        }
        return stringBuilder;
    }

    /**
     * Resumes a join that was paused while the view was detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        if (joinPaused) {
            joinPaused = false;
            joinRoom();
        }
    }

    /**
     * Leaves the room, drops the message listener and disconnects asynchronously whenever the view
     * leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        ChatServiceManager.getInstance().removeListener(messageListener);
        listenerAdded = false;
        ChatServiceManager.getInstance().leaveRoom();
        ChatServiceManager.getInstance().disconnectAsync();
    }

    /**
     * Reads messages directly, so every change to that list must be followed by the matching
     * notify call on the UI thread.
     */
    class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_room_chat_item_view, parent, false);
            return new ChatViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position) {
            PollItem comment = messages.get(position);
            holder.textView.setText(formatMessage(comment));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        class ChatViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            private ChatViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.live_room_chat_item_text_view);
            }
        }
    }
}
