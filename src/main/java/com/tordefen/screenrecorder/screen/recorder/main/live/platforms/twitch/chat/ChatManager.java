/*
 * Polls the chat of the live stream whose config is captured when the singleton is built, and
 * passes messages newer than the last seen timestamp to the registered target. It also reports the
 * running message count whenever that count changes. getInstance creates the one instance lazily
 * under the class lock. release resets the counters and drops the instance, so the next
 * getInstance reads a fresh config and poll interval. Each poll cancels any earlier request under
 * TAG before asking again, and pollListener filters the reply by timestamp before dispatching it
 * through ThreadUtils.post.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.chat;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatManager extends PollTask<PollCallback> {

    private static final String TAG = "twilichatmanager";

    private static volatile ChatManager instance;

    private TwitchLiveConfig config;

    /**
     * Timestamp of the newest message already handled; -1 means none yet, so the next non-empty
     * reply only records its newest time.
     */
    private long lastTimestamp;
    /**
     * Count last reported to the config and target; -1 until the first report.
     */
    protected int chatTotal = -1;
    protected int currentTotal = -1;

    private ChatManager() {
        AccountListener accountListener = LiveStreamManager
                .getInstance(DuRecorderApplication.getAppContext())
                .getLiveInfo();
        // Stays null when the current live info is not a Twitch config.
        this.config = accountListener instanceof TwitchLiveConfig
                ? (TwitchLiveConfig)accountListener
                : null;
        long pollInterval = TwitchLiveSettings.getInstance().getCheckInterval();
        Logger.info(TAG,"Twitch chat poll interval:"+pollInterval+"s.");
        // The setting is in seconds and interval is in milliseconds, so a setting of 5 gives 5000.
        interval = pollInterval * 1000;
    }

    public static ChatManager getInstance() {
        synchronized (ChatManager.class) {
            if (instance == null) {
                instance = new ChatManager();
            }
            return instance;
        }
    }

    @Override
    public void start(PollCallback callback) {
        super.start(callback);
        // Marks the next reply as a first poll, so the existing backlog is not delivered as new
        // messages.
        lastTimestamp = -1;
    }

    @Override
    protected void pollOnce() {
        Logger.info(TAG, "notifyResult");
    }

    @Override
    protected void poll() {
        Logger.info(TAG,"POLL data......");
        // Drops a still-running chat request under the same tag, so replies from two polls cannot
        // overlap and move lastTimestamp twice.
        TwitchRequestManager.cancelRequest(TAG);
        TwitchAccountManager.obtainChatMessages(config.getStreamKey(),
                TAG, pollListener);
    }

    private TwitchAccountManager.ChatListCallback pollListener = new TwitchAccountManager.ChatListCallback() {
        @Override
        public void onMessages(List<ChatMessage> messages) {
            List<PollItem> items = new ArrayList<>();
            long currentTime = lastTimestamp;
            // Counting resumes from the last reported total, or from 0 before any report.
            currentTotal = (chatTotal == -1) ? 0 : chatTotal;
            // On the first poll only the newest timestamp is remembered, older messages are skipped
            if (currentTime == -1 && messages.size() > 0) {
                // The last element is taken as the newest, so the list is expected in ascending
                // time order.
                currentTime = messages.get(messages.size() - 1).timestamp;
                Logger.info(TAG,"update time = "+currentTime);
            } else {
                // A first poll with an empty list also lands here; the loop does nothing and
                // lastTimestamp stays -1, so the next non-empty reply is still treated as first.
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage msg = messages.get(i);
                    long timestamp = msg.timestamp;
                    // Compared against lastTimestamp, so a message equal to it is skipped: with
                    // last = 30 and timestamps 20, 30, 40, 50, only 40 and 50 are added and
                    // currentTime ends at 50.
                    if (lastTimestamp < timestamp) {
                        PollItem item = new PollItem();
                        item.id = msg.userName;
                        item.title = msg.message;
                        items.add(item);
                        currentTime = msg.timestamp;
                    }
                }
            }
            currentTotal += items.size();
            lastTimestamp = currentTime;
            Logger.info(TAG,"current stemp = "+lastTimestamp+" "+currentTotal
                    +" "+chatTotal);

            // Dispatched even when the list is empty.
            dispatchMessages(items);
            // On a first poll of 10, 20, 30, items is empty, so currentTotal is 0, which differs
            // from -1; the total 0 is reported once and lastTimestamp becomes 30.
            if (chatTotal != currentTotal) {
                chatTotal = currentTotal;
                config.reportChatTotal(chatTotal);
                Logger.info(TAG,"mChatTotal = "+chatTotal);
                dispatchTotal(chatTotal);
            }
        }

        @Override
        public void onError(int code, VolleyError error) {
            // Counters and timestamp are left unchanged, so the next poll retries from the same
            // point.
            Logger.info(TAG, "obtain chat message error.");
        }
    };

    /**
     * The target is checked when the posted task runs, not when it is posted.
     */
    private void dispatchMessages(final List<PollItem> messages) {
        ThreadUtils.post(() -> {
            if (target != null) {
                target.onItems(messages);
            }
        });
    }

    /**
     * The same number goes to both onInterval and onCount.
     */
    private void dispatchTotal(final int total) {
        ThreadUtils.post(() -> {
            if (target != null) {
                target.onInterval(total);
                target.onCount(total);
            }
        });
    }


    @Override
    public void stop() {
        super.stop();
    }


    @Override
    public void release() {
        super.release();
        chatTotal = -1;
        currentTotal = -1;
        lastTimestamp = -1;
        synchronized (ChatManager.class) {
            instance = null;
        }
    }

}
