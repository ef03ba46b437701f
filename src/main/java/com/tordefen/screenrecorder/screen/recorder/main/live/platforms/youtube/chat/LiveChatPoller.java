/*
 * Polls chat in two phases. poll fetches one page with the stored page token and updates a running
 * message count. pollOnce then drops incomplete messages, converts the rest to PollItems and posts
 * them, plus any count change, to the target. Both phases share pendingMessages, currentCount,
 * lastSentCount and nextPageToken, so pollOnce reports whatever the latest poll left. getInstance
 * keeps one shared instance under a class lock. release resets the counters and token and drops
 * that instance, so the next getInstance reads the chat service and interval afresh.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.chat;

import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.ApiErrorWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.exception.LiveApiException;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.BroadcastState;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls YouTube live chat messages and delivers them, together with the message count,
 * to the attached callback.
 */
public class LiveChatPoller extends PollTask<PollCallback> {

    private static LiveChatPoller instance;
    private BroadcastState chatService;
    /**
     * Set from each fetched page; it is null on the first fetch and again after release.
     */
    private String nextPageToken;
    private List<LiveChatMessage> pendingMessages;
    /**
     * A value of -1 means no count has been reported yet; release puts both counts back to -1.
     */
    protected int lastSentCount = -1;
    protected int currentCount = -1;
    /**
     * Lower bound for the poll interval in milliseconds, after the constructor converts it from
     * seconds.
     */
    private long pollIntervalMs;

    public static LiveChatPoller getInstance() {
        synchronized (LiveChatPoller.class) {
            if (instance == null) {
                instance = new LiveChatPoller();
            }
            return instance;
        }
    }

    /**
     * chatService stays null unless the live info is a BroadcastState; while it is null, every
     * poll returns early.
     */
    public LiveChatPoller() {
        LiveStreamManager liveStreamManager = LiveStreamManager.getInstance(DuRecorderApplication.getAppContext());
        AccountListener accountListener = liveStreamManager.getLiveInfo();
        if (accountListener instanceof BroadcastState) {
            this.chatService = (BroadcastState) accountListener;
        }
        pollIntervalMs = YoutubeSettings.getInstance().getLiveCheckInterval();
        Logger.info("blpr", "YouTube chat poll interval:" + pollIntervalMs + "s.");
        // the configured interval is in seconds
        pollIntervalMs *= 1000;
        // For example, a setting of 5 gives 5000 ms, which becomes the base task's starting
        // interval.
        this.interval = pollIntervalMs;
    }

    @Override
    protected void poll() {
        Logger.info("blpr", "POLL CHAT......");
        // With no chat service or chat id there is nothing to fetch; the page token and counts
        // are left as they were.
        if (chatService == null || chatService.getLiveChatId() == null) {
            Logger.info("blpr", "Failed to poll chat,chat id is null.");
            return;
        }
        YouTubeApi.ChatMessagesPage page = fetchMessages(chatService.getLiveChatId(), nextPageToken);
        // The count starts from the last reported total, or 0 before the first report. If the
        // first fetch fails, currentCount becomes 0 against a lastSentCount of -1, so pollOnce
        // reports 0.
        currentCount = lastSentCount == -1 ? 0 : lastSentCount;
        if (page == null) {
            // A failed fetch is treated as an empty page, and nextPageToken is kept.
            page = new YouTubeApi.ChatMessagesPage();
            pendingMessages = null;
        } else {
            // The server's suggested delay can lengthen the configured one but never shorten it: a
            // suggestion of 2000 against 5000 gives 5000, and 8000 against 5000 gives 8000.
            interval = Math.max(page.pollingIntervalMillis, pollIntervalMs);
            pendingMessages = page.messages;
            if (pendingMessages != null) {
                // Messages are counted before invalid ones are removed; for example, a
                // lastSentCount of 10 plus 3 fetched messages gives 13.
                currentCount = currentCount + pendingMessages.size();
            }
            nextPageToken = page.nextPageToken;
        }
    }

    @Override
    protected void pollOnce() {
        // Filters pendingMessages in place; the list it returns is the same object.
        removeInvalid(pendingMessages);
        dispatchMessages(pendingMessages);
        // currentCount only moves away from lastSentCount after poll passes its chat service
        // check, so chatService is set whenever this branch runs.
        if (lastSentCount != currentCount) {
            lastSentCount = currentCount;
            chatService.setChatMessageCount(lastSentCount);
            notifyCount(lastSentCount);
        }
    }

    /**
     * Remove invalid messages.
     */
    private List<LiveChatMessage> removeInvalid(List<LiveChatMessage> messages) {
        // Invalid entries are collected first and removed after the loop, because removing from
        // the list while iterating it would throw ConcurrentModificationException. A null list
        // passes through unchanged.
        List<LiveChatMessage> invalidMessages = null;
        if (messages != null) {
            for (LiveChatMessage message : messages) {
                // A message is dropped when it is null, when its author details or snippet is
                // null, or when its display message or author name is empty.
                if (message == null || message.getAuthorDetails() == null
                    || message.getSnippet() == null
                    || TextUtils.isEmpty(message.getSnippet().getDisplayMessage())
                    || TextUtils.isEmpty(message.getAuthorDetails().getDisplayName())) {
                    if (invalidMessages == null) {
                        invalidMessages = new ArrayList<>();
                    }
                    invalidMessages.add(message);
                }
            }
        }
        if (invalidMessages!=null){
            messages.removeAll(invalidMessages);
        }
        return messages;
    }

    private void dispatchMessages(List<LiveChatMessage> messages) {
        // An empty list is still posted when messages is null.
        final List<PollItem> items = new ArrayList<>();
        if (messages != null) {
            for (LiveChatMessage message : messages) {
                // Relies on removeInvalid having already dropped entries with null author details
                // or snippet.
                PollItem item = new PollItem();
                item.id = message.getAuthorDetails().getDisplayName();
                item.title = message.getSnippet().getDisplayMessage();
                item.url = message.getAuthorDetails().getProfileImageUrl();
                items.add(item);
            }
        }

        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // target is checked when the runnable runs, not when it is posted.
                if (target != null) {
                    target.onItems(items);
                }
            }
        });
    }

    private void notifyCount(final int count){
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onInterval(count);
                }
            }
        });
    }

    /**
     * Returns null when the user is not logged in or when the call throws; the error is reported,
     * not rethrown.
     */
    private YouTubeApi.ChatMessagesPage fetchMessages(String chatId, String pageToken) {
        YouTubeApi.ChatMessagesPage chatMessagesPage = null;
        try {
            if (YouTubeApi.isLoggedIn()) {
                chatMessagesPage = YouTubeApi.listChatMessages(chatId, pageToken);
            }
        } catch (Exception e) {
            reportError(e);
        }
        return chatMessagesPage;
    }

    @Override
    public void start(PollCallback target) {
        super.start(target);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void release() {
        super.release();
        // Because instance is cleared below, the next getInstance builds a new poller.
        lastSentCount = -1;
        currentCount = -1;
        nextPageToken = null;
        synchronized (LiveChatPoller.class) {
            instance = null;
        }
    }

    private void reportError(Exception e) {
        // Exceptions that are not GoogleJsonResponseException are logged with code -1 and no
        // message or reason.
        int code = -1;
        String errorMessage = null;
        String reason = null;
        if (e instanceof GoogleJsonResponseException) {
            ApiErrorWrapper error = new ApiErrorWrapper(((GoogleJsonResponseException) e));
            code = error.getCode();
            errorMessage = error.getMessage();
            reason = error.getReason();
        }
        String eventValue = String.valueOf(code);
        // For example, code 403 with message Forbidden gives 403_Forbidden, while a blank message
        // leaves just 403.
        if (errorMessage != null && errorMessage.trim().length() > 0) {
            eventValue = eventValue + "_" + errorMessage;
        }
        LiveApiException exception = new LiveApiException(reason, e);
        LiveEventLogger.logError("YouTube", eventValue, exception);
    }


}
