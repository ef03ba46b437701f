/*
 * Keeps a live chat's message list in step with the YouTube API and lets the user post and delete
 * comments in it. A polling task fetches pages of messages using the saved page token. It drops
 * any that match comments sent from this device, appends the rest to a list capped at 1500 entries
 * and hands that list to the listener on the UI thread. Sent comments appear at once with no id,
 * are posted on a background thread and get their server id afterwards. Three lists are shared by
 * the poll, send and UI threads, each guarded by locking on itself. setLiveChatId must be called
 * before start.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.common.collect.Lists;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.ApiErrorWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.TaskPoller;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LiveChatPresenter {

    private static final String TAG = "LiveChatPresenter";

    /**
     * All messages shown in the chat, oldest first. The same list object is passed to the listener
     * inside its lock, so every read and change must hold that lock.
     */
    private final LinkedList<ChatMessage> messages = new LinkedList<>();
    /**
     * Comments sent from this device whose server copy has not yet arrived in a poll; a fetched
     * message with the same author and text consumes one entry.
     */
    private final LinkedList<ChatMessage> localMessages = new LinkedList<>();
    /**
     * Comments the user deleted before their send returned an id; sendToServer deletes them on the
     * server once the id is known.
     */
    private final LinkedList<ChatMessage> unsentMessages = new LinkedList<>();

    private TaskPoller poller;
    private ChatListener listener;
    /**
     * Keeps start from scheduling the poll task twice; pause and destroy clear it.
     */
    private boolean polling = false;
    private String liveChatId;
    private boolean ownerDisabledChat;
    private TaskPoller.PollTask pollTask;
    /**
     * Makes sure the page-load outcome is reported only for the first fetch, whether it succeeds,
     * fails or finds chat disabled; it is volatile because the fetch runs on the poller's thread.
     */
    private volatile boolean firstRequest = true;

    public LiveChatPresenter() {
        // The setting is in seconds; for example, 5 becomes 5000 ms, which is also the lowest
        // interval the task will ever use.
        final long intervalMillis = YoutubeSettings
                .getInstance().getOnlineChatPollInterval() * 1000L;

        Log.d(TAG, "LiveChatManager: " + intervalMillis);

        // checkCompleted runs one fetch per tick and returns false on every path.
        pollTask = new TaskPoller.PollTask((int) intervalMillis, 565) {
            // Starts empty and is replaced by each enabled page's next token, so each request
            // continues from where the previous one ended.
            private String nextPage = "";

            @Override
            public boolean checkCompleted(Object param) {
                Logger.info(TAG, "start request chat message");
                ChatPage chatPage = fetchChatPage(liveChatId, nextPage);
                // Be sure to get valid data
                if (chatPage == null || localMessages == null) {
                    // A failed fetch leaves nextPage and the lists unchanged, so the next tick
                    // asks for the same page again.
                    return false;
                }

                // A disabled page carries no messages; notifyUpdate then makes dispatchMessages
                // call onChatDisabled instead of onMessagesUpdated.
                ownerDisabledChat = !chatPage.chatEnabled;

                if(ownerDisabledChat){
                    notifyUpdate();
                } else {
                    // Never poll faster than the configured interval
                    setInterval((int) Math.max(intervalMillis, chatPage.pollIntervalMillis));
                    nextPage = chatPage.nextPageToken;

                    List<ChatMessage> fetchedMsg = chatPage.messages;
                    // deal with the local message
                    synchronized (localMessages) {
                        // Must run before the append, or a comment already shown locally would be
                        // added a second time when its server copy arrives.
                        removeMatchingMessages(fetchedMsg, localMessages);
                    }
                    // Make sure that messages is NOT null
                    if (messages != null) {
                        synchronized (messages) {
                            messages.addAll(fetchedMsg);
                            trimMessages(messages);
                        }
                        // Callback to update the chat list
                        dispatchMessages(fetchedMsg);
                    }
                }
                return false;
            }
        };
    }

    public void setLiveChatId(String liveChatId) {
        Logger.info("LiveChatPresenter", "the live chat id = " + liveChatId);
        this.liveChatId = liveChatId;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the server delete on its own thread; an IOException counts as failure, and either
     * result reaches the listener on the UI thread.
     */
    private void deleteMessage(String messageId){
        new Thread(){
            @Override
            public void run(){
                try {
                    YouTubeApi.deleteChatMessage(messageId);
                    notifyDeleteResult(true);
                } catch (IOException e) {
                    ReportHelper.getInstance().reportError(e);
                    notifyDeleteResult(false);
                }
            }
        }.start();
    }

    /**
     * Collects the matched pairs first and removes them after the loops, because removing inside
     * the loops would break the iterators. removeAll compares with equals, which checks message
     * ids.
     */
    private void removeMatchingMessages(List<ChatMessage> fetchedMsg,
                                        List<ChatMessage> localMsg) {
        LinkedList<ChatMessage> fetchedRemoved = new LinkedList<>();
        LinkedList<ChatMessage> localRemoved = new LinkedList<>();
        for (ChatMessage fetched : fetchedMsg) {
            for (ChatMessage local : localMsg) {
                if (fetched.isSameAs(local)) {
                    fetchedRemoved.add(fetched);
                    localRemoved.add(local);
                    break;
                }
            }
        }
        fetchedMsg.removeAll(fetchedRemoved);
        localMsg.removeAll(localRemoved);
    }

    private void trimMessages(List<ChatMessage> list) {
        // Removes from the front, so the oldest entries go first; for example, 1503 entries lose
        // their first three. A list of 1500 or fewer gives an excess of zero or less and is left
        // unchanged.
        int excess = list.size() - 1500;
        for (int i = 0; i < excess; i++) {
            list.remove(0);
        }
    }

    /**
     * The poller is created on the first start and reused after pause. Calling start while already
     * polling does nothing.
     */
    public void start() {
        if (TextUtils.isEmpty(liveChatId)) {
            throw new IllegalStateException("Please call setLiveChatId(String id) before start()");
        }

        if (poller == null) {
            poller = new TaskPoller();
        }

        if (!polling) {
            poller.schedule(pollTask, false, false);
            polling = true;
        }
    }

    /**
     * Sends an empty delta so the listener redraws the current list, or learns that chat is
     * disabled.
     */
    private void notifyUpdate(){
        dispatchMessages(Lists.newArrayList());
    }

    /**
     * The disabled flag is read when the UI thread runs the callback, not when the dispatch was
     * queued.
     */
    private void dispatchMessages(final List<ChatMessage> newMsg) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "mIsOwnerDisableChat: " + ownerDisabledChat);
                if (ownerDisabledChat) {
                    if (listener != null) {
                        listener.onChatDisabled();
                    }
                } else {
                    synchronized (messages) {
                        if (listener != null) {
                            listener.onMessagesUpdated(messages, newMsg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Cancels only the task; the poller and the page token are kept, so start can resume from the
     * same page.
     */
    public void pause() {
        if (poller != null) {
            poller.cancel(pollTask, false);
            polling = false;
        }
    }

    /**
     * Clears the listener first, so UI callbacks already queued find no listener; a later start
     * builds a new poller.
     */
    public void destroy() {
        listener = null;
        if (poller != null) {
            poller.release();
            poller = null;
            polling = false;
        }
    }

    /**
     * Load the channel info and send the new comment.
     */
    private void postComment(final String text, final String commentTag) {
        // An empty channel result and a fetch failure both end with the same toast, and no
        // ChatMessage is created in either case.
        LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {
            @Override
            public void onChannelLoaded(LiveAuthHelper.ChannelInfo info) {
                insertAndSend(info, text, commentTag);
            }

            @Override
            public void onEmpty() {
                ToastUtils.showLong(R.string.durec_fail_to_send_comment);
            }

            @Override
            public void onFailure(Exception e) {
                ToastUtils.showLong(R.string.durec_fail_to_send_comment);
            }
        });
    }

    /**
     * When not signed in, it starts the login flow and posts the comment from onReset. onCount is
     * handled as a failed login: it logs, reports "Not login" with the tag and shows the failure
     * toast.
     */
    public void sendComment(Context context, final String text, final String commentTag) {
        if (YouTubeLoginManager.getInstance(context).isLoggedIn()) {
            // Login YouTube already.
            postComment(text, commentTag);
        } else {
            // Not login should trigger login process
            Activity activity = null;
            // Login is called with null when the context is not an Activity.
            if (context instanceof Activity) {
                activity = (Activity) context;
            }
            YouTubeLoginManager.getInstance(context)
                    .setCallback(new CountCallback() {

                        @Override
                        public void onReset() {
                            postComment(text, commentTag);
                        }

                        @Override
                        public void onCount(int result) {
                            Logger.info("dev", "onLoginFail");
                            LiveReport.reportCommentSendFailReason(commentTag, "Not login");
                            ToastUtils.showLong(R.string.durec_fail_to_send_comment);
                        }
                    })
                    .login(activity);
        }
    }

    /**
     * Adds the comment with no id before the server replies, so it shows at once; sendToServer
     * fills in the id later.
     */
    private void insertAndSend(LiveAuthHelper.ChannelInfo info, String text, String commentTag) {
        String name = info.getChannelTitle();
        String authorId = info.getChannelId();
        ChatMessage newMsg = new ChatMessage(
                null,
                authorId,
                name,
                text,
                ChatMessage.SendType.CLIENT_SEND);

        // Insert into list
        synchronized (messages) {
            messages.add(newMsg);
            trimMessages(messages);
        }

        // Send to server
        sendToServer(newMsg, commentTag);

        // Remember it so the server's copy is not shown twice
        synchronized (localMessages) {
            localMessages.add(newMsg);
        }

        // Show in UI
        dispatchMessages(Lists.newArrayList(newMsg));
    }

    /**
     * Async execute comment send request.
     */
    private void sendToServer(final ChatMessage pending, final String commentTag) {
        ThreadUtils.runInBackground((new Runnable() {
            @Override
            public void run() {
                try {
                    LiveChatMessage liveMsg = YouTubeApi.sendChatMessage(liveChatId, pending.text);
                    // A null reply is handled like an IOException: the comment leaves both lists
                    // and onSendFailed fires.
                    if (liveMsg == null) {
                        removeFailedMessage(pending, commentTag);
                        return;
                    }

                    // This callback runs on the background thread, unlike the others, which are
                    // posted to the UI thread.
                    if (listener != null) {
                        listener.onSendSucceeded(commentTag);
                    }

                    // Successful, assign messageId
                    boolean deletedBeforeSent;
                    // deleteComment reads the id and parks the comment under this same lock. So
                    // each comment is either seen there with an id, or parked for this thread to
                    // delete.
                    synchronized (unsentMessages) {
                        pending.messageId = liveMsg.getId();
                        // remove matches by message id, so it must come after the id is assigned.
                        deletedBeforeSent = unsentMessages.remove(pending);
                    }
                    // Deleted by the user while the send was in flight
                    if (deletedBeforeSent) {
                        try {
                            // A failure here is only reported, because deleteComment has already
                            // sent onRemoveSucceeded.
                            YouTubeApi.deleteChatMessage(pending.messageId);
                        } catch (IOException e) {
                            ReportHelper.getInstance().reportError(e);
                        }
                        return;
                    }
                    synchronized (messages) {
                        // Searches newest first for the entry with the same author and text and
                        // copies the id onto it, so deleteComment can later delete it on the
                        // server.
                        for (int i = messages.size() - 1; i >= 0; --i) {
                            if (messages.get(i).isSameAs(pending)) {
                                messages.get(i).messageId = pending.messageId;
                                break;
                            }
                        }
                    }

                    notifyUpdate();
                } catch (IOException e) {
                    removeFailedMessage(pending, commentTag);
                    ReportHelper.getInstance().reportError(e);
                }
            }
        }));
    }

    /**
     * Removes the comment from both lists, then queues a refresh and the onSendFailed callback on
     * the UI thread.
     */
    private void removeFailedMessage(ChatMessage failed, final String commentTag) {
        synchronized (messages) {
            messages.remove(failed);
        }
        synchronized (localMessages) {
            localMessages.remove(failed);
        }
        notifyUpdate();

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSendFailed(commentTag);
                }
            }
        });
    }

    /**
     * Fetch one page of chat messages.
     */
    private ChatPage fetchChatPage(String chatId, String pageToken) {
        // Returns null on any error except a 403 with reason liveChatDisabled, which gives a
        // disabled page. The first call that ends in a response or an error reports the outcome
        // and clears firstRequest.
        Logger.info(TAG, String.format("request chat(%s) message pageToken(%s)", chatId, pageToken));
        LiveChatMessageListResponse chatResponse = null;
        try {
            chatResponse = YoutubeApiClient.listLiveChatMessages(chatId, pageToken);
        } catch (Exception e) {
            if (e instanceof GoogleJsonResponseException) {
                ApiErrorWrapper apiError = new ApiErrorWrapper(((GoogleJsonResponseException) e));
                if (apiError.getCode() == 403 &&
                        TextUtils.equals(apiError.getReason(), "liveChatDisabled")) {
                    // The owner has disabled the live chat
                    if (firstRequest) {
                        LiveReport.reportPageLoadFail("owner disable");
                        firstRequest = false;
                    }
                    return new ChatPage(false);
                }
            }
            ReportHelper.getInstance().reportError(e);
            if (firstRequest) {
                LiveReport.reportPageLoadFail(e.getMessage());
                firstRequest = false;
            }
            return null;
        }

        // A null response is not reported and leaves firstRequest set.
        if (chatResponse == null) {
            return null;
        }

        ChatPage chatPage = new ChatPage(true);

        List<LiveChatMessage> liveChatMessages = chatResponse.getItems();
        List<ChatMessage> newMessages;
        if (liveChatMessages == null) {
            newMessages = new ArrayList<>();
        } else {
            newMessages = new ArrayList<>(liveChatMessages.size());
            for (LiveChatMessage item : liveChatMessages) {
                LiveChatMessageAuthorDetails author = item.getAuthorDetails();
                // Items without author details or a snippet are skipped.
                if (author != null) {
                    LiveChatMessageSnippet snippet = item.getSnippet();
                    if (snippet != null) {
                        ChatMessage message = new ChatMessage(
                                item.getId(), // message id
                                author.getChannelId(), // channel id
                                author.getDisplayName(), // display name
                                snippet.getDisplayMessage(), // display message
                                ChatMessage.SendType.NORMAL);
                        newMessages.add(message);
                    }
                }
            }

        }

        chatPage.messages = newMessages;
        chatPage.nextPageToken = chatResponse.getNextPageToken();
        // A missing server interval becomes 0, and the poll task's max then falls back to the
        // configured interval.
        chatPage.pollIntervalMillis = chatResponse.getPollingIntervalMillis() == null ? 0 : chatResponse.getPollingIntervalMillis();

        if (firstRequest) {
            LiveReport.reportPageLoadSuccess();
            firstRequest = false;
        }

        return chatPage;
    }

    /**
     * Finds the shown entry by id or by author and text, removes it from the list and refreshes.
     * It then deletes the entry on the server if it has an id. A comment that is not found reports
     * failure.
     */
    public void deleteComment(ChatMessage toRemove) {
        ChatMessage msg = findMessage(toRemove);
        if (msg == null) {
            notifyDeleteResult(false);
        } else {
            // Remove from UI
            synchronized (messages) {
                messages.remove(msg);
            }
            notifyUpdate();

            // No id means the send is still in flight: the message is parked in unsentMessages
            // and sendToServer deletes it once the server answers, so success is reported here.
            String messageId;
            synchronized (unsentMessages) {
                messageId = msg.messageId;
                if (TextUtils.isEmpty(messageId)) {
                    unsentMessages.add(msg);
                }
            }
            if (TextUtils.isEmpty(messageId)) {
                /* The message id is invalid, the message has not sent success or has been removed.*/
                notifyDeleteResult(true);
            } else {
                deleteMessage(messageId);
            }
        }
    }

    private void notifyDeleteResult(final boolean success) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    if (listener != null) {
                        listener.onRemoveSucceeded();
                    }
                } else {
                    if (listener != null) {
                        listener.onRemoveFailed();
                    }
                }
            }
        });
    }

    private ChatMessage findMessage(ChatMessage toFind) {
        synchronized (messages) {
            for (ChatMessage msg : messages) {
                // The id is checked first. The author-and-text match lets a copy with no id, or a
                // different id, find the shown entry, and the first match in list order wins.
                if (msg.equals(toFind) || msg.isSameAs(toFind)) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Result of one fetch: the messages, the token for the next request, the server's suggested
     * interval in ms, and whether chat is enabled. A disabled page leaves the other fields at
     * their defaults.
     */
    class ChatPage {

        List<ChatMessage> messages;
        String nextPageToken;
        long pollIntervalMillis;
        boolean chatEnabled;

        ChatPage(boolean enabled) {
            chatEnabled = enabled;
        }
    }
}
