/*
 * Reads the viewer count of the current Facebook live video at a fixed interval and reports
 * changes to its target on the main thread. poll fetches the count, stores it in the live session
 * and copies it into viewCount; pollOnce compares it with lastViewCount and notifies only when it
 * differs. getInstance shares one instance, and release discards it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class ViewerCountPoller extends PollTask<ViewerCallback> {
    private static ViewerCountPoller instance;

    private FacebookLiveSession liveSession;
    protected int lastViewCount = -1;
    protected int viewCount = -1;

    public ViewerCountPoller() {
        AccountListener liveInfo = LiveStreamManager.getInstance(DuRecorderApplication.getAppContext()).getLiveInfo();

        if (liveInfo instanceof FacebookLiveSession) {
            this.liveSession = (FacebookLiveSession) liveInfo;
        }

        // getCheckInterval is in seconds and is multiplied by 1000; for example, 5 becomes 5000
        // ms.
        long interval = FbLiveSettings.getInstance().getCheckInterval();
        Logger.info("blpr", "Facebook viewer poll interval:" + interval + "s.");

        // Interval is configured in seconds
        this.interval = interval * 1000;
    }

    /**
     * The session and interval are read once, when the instance is built, so changes take effect
     * only after release and a new getInstance.
     */
    public static ViewerCountPoller getInstance() {
        synchronized (ViewerCountPoller.class) {
            if (instance == null) {
                instance = new ViewerCountPoller();
            }
            return instance;
        }
    }

    @Override
    protected void poll() {
        Logger.info("blpr", "mCurViewCount: " + this.viewCount);
        int count = FacebookApi.getLiveViews(liveSession.getLiveVideoId());
        liveSession.setViewerCount(count);

        // viewCount is read back from the session after the fetched value is stored, so it holds
        // whatever the session keeps.
        viewCount = liveSession.getViewerCount();
    }

    @Override
    protected void pollOnce() {
        // Notify only when the viewer count has changed
        if (lastViewCount != viewCount) {
            // Both counts start at -1, so the first fetched value is reported. For example, -1
            // then 12 reports 12, and a second 12 reports nothing.
            lastViewCount = viewCount;
            notifyListeners(lastViewCount);
        }
    }

    private void notifyListeners(final int count) {
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // target is read when the posted task runs on the main thread, not when it is
                // posted.
                if (target != null) {
                    target.onViewerCount(count);
                }
            }
        });
    }

    @Override
    public void release() {
        // Resetting both counts to -1 and dropping the singleton means the next getInstance starts
        // fresh and reports its first count again.
        lastViewCount = -1;
        viewCount = -1;
        synchronized (ViewerCountPoller.class) {
            instance = null;
        }
    }
}
