/*
 * Polls the video info for one video id on a repeating TaskPoller task and hands a count plus a
 * live flag to the listener on the main thread. start creates the poller and the task lazily, and
 * the task's checkCompleted answer comes from checkStatus. stop cancels the task but keeps it for
 * a later start. release also drops the poller and the task, so the next start rebuilds both.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo2;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.TaskPoller;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * Polls the video info for one video id and posts its live state to the listener on the main thread.
 */
public class LiveStatusChecker {
    private TaskPoller scheduler;
    private TaskPoller.PollTask task;
    private StatusListener listener;
    private String videoId;

    public interface StatusListener {
        void onStatus(String count, boolean live);
    }

    public LiveStatusChecker(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Returns false both when the fetch fails and while the video is live. Only a fetched,
     * non-live video returns true as the completion answer.
     */
    private boolean checkStatus() {
        LiveVideoInfo2 videoInfo = YoutubeApiClient.getVideoInfo(videoId);
        if (videoInfo == null) {
            Logger.error("LiveStatusChecker", "video info is null");
            return false;
        }

        // Null counts become "0", so the listener never receives a null string.
        final String viewersNum = videoInfo.concurrentViewers == null ? Integer.toString(0) : videoInfo.concurrentViewers.toString();
        final String viewsNum = videoInfo.viewCount == null ? Integer.toString(0) : videoInfo.viewCount.toString();
        // Any nonzero status counts as live; only 0 means not live.
        final boolean isLive = videoInfo.status != 0;

        // The values are final locals captured by the runnable, so the main-thread callback sees
        // this poll's snapshot even if a later poll runs first.
        if (listener != null) {
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // The first argument carries a count: viewers while live, views otherwise.
                    listener.onStatus(isLive ? viewersNum : viewsNum, isLive);
                }
            });
        }

        if (isLive) {
            return false;
        }

        return true;
    }

    public void start() {
        if (scheduler == null) {
            scheduler = new TaskPoller();
        }

        if (task == null) {
            // The setting is treated as seconds and converted to milliseconds; for example, an
            // interval of 5 becomes 5000.
            int polling = ((int) YoutubeSettings.getInstance().getOnlineVideoPollInterval()) * 1000;
            task = new TaskPoller.PollTask(polling, 21556) {
                @Override
                public boolean checkCompleted(Object data) {
                    return checkStatus();
                }
            };
        }

        // An existing task is reused, so a start after stop keeps the interval read when the task
        // was first built.
        scheduler.schedule(task, false, false);
    }

    public void stop() {
        if (scheduler != null) {
            scheduler.cancel(task, false);
        }
    }

    public void release() {
        if (scheduler != null) {
            scheduler.cancel(task, false);
            scheduler.release();
            scheduler = null;
            task = null;
        }
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }
}
