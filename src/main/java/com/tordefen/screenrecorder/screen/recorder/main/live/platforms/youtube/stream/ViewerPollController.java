/*
 * Polls the YouTube viewer count of the current broadcast through the PollTask base, which is
 * driven by the inherited interval field. Starts and stops are reference counted: with one start
 * the delay follows growing backoff brackets and the first poll skips the fetch, while with two or
 * more the delay is a fixed interval read from settings. poll fetches into pollResult, and
 * pollOnce notifies callbacks only when that result changes and feeds the elapsed time to
 * ViewerStats. release puts every counter back to its construction value and drops the singleton.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.ViewerCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.ApiErrorWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.BroadcastState;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to poll live viewers data from youtube api.
 */

public class ViewerPollController extends PollTask<ViewerCallback> {

    private static ViewerPollController instance;

    /**
     * Taken once at construction from the stream manager's live info; it stays null when that info
     * is not a BroadcastState.
     */
    private BroadcastState liveSource;
    private YouTubeApi youtubeApi;
    private List<ViewerCallback> listeners;
    /**
     * Number of outstanding starts: 1 selects backoff delays, 2 or more the fixed settings
     * interval.
     */
    private int startCount;
    private int pollCount;
    private long startTime;
    private int backoffLevel;
    private int peakViewers;

    /**
     * -1 means no result yet; as long as pollResult stays -1, pollOnce notifies nothing.
     */
    protected int lastNotified = -1;
    protected int pollResult = -1;

    public static ViewerPollController getInstance() {
        synchronized (ViewerPollController.class) {
            if (instance == null) {
                instance = new ViewerPollController();
            }
            return instance;
        }
    }

    public ViewerPollController() {
        youtubeApi = new YouTubeApi();
        constructSource();
        listeners = new ArrayList<>();
    }

    private void constructSource() {

        AccountListener liveInfo = LiveStreamManager.getInstance(DuRecorderApplication
                .getAppContext()).getLiveInfo();
        if (liveInfo instanceof BroadcastState) {
            liveSource = (BroadcastState) liveInfo;
        }
    }

    /**
     * Writes the inherited interval and also returns it; for example a 30-second setting gives
     * 30000 ms.
     */
    private long computeDelay(boolean isStart) {
        Logger.info("blpr", "RSET POLL DELAY:" + isStart + " " + pollCount);
        if (isStart) {
            interval = nextDelay();
        } else {
            long seconds = YoutubeSettings.getInstance().getLiveVideoInterval();
            Logger.info("blpr", "YouTube viewer poll interval:" + seconds + "s.");
            interval = seconds * 1000;
        }
        return interval;
    }

    /**
     * Only the first and second starts change the timing; a third start just adds its callback. On
     * the first start after construction or release, startTime is still 0 while computeDelay runs,
     * so the first delay is 300000 ms; startTime is set only after the base start.
     */
    @Override
    public void start(ViewerCallback listener) {
        Logger.info("blpr", "startPoll,START COUNT:" + startCount);
        if (listener != null) {
            listeners.add(listener);
        }
        startCount++;
        if (startCount == 1) {
            pollCount = 0;
            computeDelay(true);
            super.start(listener);
            startTime = SystemClock.elapsedRealtime();
        } else if (startCount == 2) {
            // Counted before the poke: the poll it starts reads the count on the poll thread.
            pollCount = 0;
            computeDelay(false);
            poke();
        }
    }

    /**
     * Falling back to one start restores backoff delays and pokes the poll, and reaching zero
     * stops the base task.
     */
    @Override
    public void stop() {
        Logger.info("blpr", "stopPoll,START COUNT:" + startCount);
        startCount--;
        // A stop names no callback: it takes back that of the latest start that gave one.
        if (!listeners.isEmpty()) {
            listeners.remove(listeners.size() - 1);
        }
        if (startCount == 1) {
            pollCount = 0;
            computeDelay(true);
            poke();
        } else if (startCount == 0) {
            super.stop();
        }
    }


    private boolean isSingleStart() {
        return startCount == 1;
    }

    /**
     * Brackets grow as 5, 15, 35, 55, ... minutes; the delay runs to the next bracket bound.
     */
    private long computeBackoffDelay(long time) {
        Logger.info("blpr", "-------------" + backoffLevel + "------------------");
        Logger.info("blpr", "get delay:" + "duration:" + time);
        // Level 0 gives [300000, 900000) ms and level 1 gives [900000, 2100000); from level 2 the
        // brackets are 20 minutes wide. At level 0 with 20 minutes elapsed (1200000 ms) the time
        // is past the upper bound, so the level rises to 1 and the retry returns 2100000 - 1200000
        // = 900000 with the level at 2. Every branch raises the level, so the recursion ends as
        // the bounds grow.
        long lowerBound = 0L;
        long upperBound = 0L;
        if (backoffLevel < 2) {
            lowerBound = (long) ((Math.pow(2d, backoffLevel + 2 - 1) - 1) * 5 * 60 * 1000);
            upperBound = (long) ((Math.pow(2d, backoffLevel + 3 - 1) - 1) * 5 * 60 * 1000);
        } else {
            int offset = 20;
            lowerBound = ((backoffLevel - 2) * offset + 35) * 60000L;
            upperBound = ((backoffLevel - 1) * offset + 35) * 60000L;
        }
        long val = 0L;
        if (time >= lowerBound && time < upperBound) {
            val = upperBound - time;
            backoffLevel += 1;
        } else if (time < lowerBound) {
            val = lowerBound - time;
            backoffLevel += 1;
        } else {
            backoffLevel += 1;
            val = computeBackoffDelay(time);
        }
        return val;
    }

    private long nextDelay() {
        // Five minutes until polling has a start time.
        return startTime > 0 ? computeBackoffDelay(
                SystemClock.elapsedRealtime() - startTime) : 300000L;
    }

    /**
     * With one start the first poll (pollCount 0) fetches nothing, so the first fetch comes one
     * delay later; with several starts every poll fetches. When logged out, or when the fetch
     * throws, pollResult keeps its last value.
     */
    @Override
    protected void poll() {
        Logger.info("blpr", "poll data:" + isSingleStart() + " " + pollCount);
        if (!isSingleStart() || pollCount >= 1) {
            try {
                if (YouTubeApi.isLoggedIn()) {
                    pollResult = fetchLiveViewers();
                }
            } catch (Exception e) {
                reportError(e);
            }
        }
        pollCount++;
        if (isSingleStart()) {
            interval = nextDelay();
        }
    }

    private int fetchLiveViewers() {
        // Returns 0 when the id is empty; a failed request keeps the last poll result.
        if (!TextUtils.isEmpty(liveSource.getLiveVideoId())) {
            try {
                int viewCount = YouTubeApi.getLiveViewCount(liveSource.getLiveVideoId());
                // The peak only ever rises: counts of 12 and then 8 leave the peak at 12 and the
                // viewer count at 8.
                if (peakViewers < viewCount) {
                    peakViewers = viewCount;
                }
                liveSource.setPeakViewers(peakViewers);
                liveSource.setViewerCount(viewCount);
                return liveSource.getViewerCount();
            } catch (Exception e) {
                reportError(e);
                return pollResult;
            }
        }
        Logger.info("blpr", "live video id is null.");
        return 0;
    }


    /**
     * Each call hands ViewerStats the time elapsed since the first start, once startTime is set,
     * even when the result is unchanged.
     */
    @Override
    protected void pollOnce() {
        Logger.info("blpr", "result:" + pollResult + " " + lastNotified);
        if (lastNotified != pollResult) {
            lastNotified = pollResult;
            notifyListeners(lastNotified);
        }
        if (startTime > 0) {
            ViewerStats.recordDuration(SystemClock.elapsedRealtime() - startTime);
        }
    }

    /**
     * The loop runs when the posted task runs, so callbacks added or removed between the post and
     * the run are seen.
     */
    private void notifyListeners(final int result) {
        Logger.info("blpr", "notify result:" + result);
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                for (ViewerCallback listener : listeners) {
                    if (listener != null) {
                        listener.onViewerCount(result);
                    }
                }
            }
        });
    }

    /**
     * Resetting startCount and startTime lets a later first start begin again with the 5-minute
     * delay; clearing instance makes the next getInstance build a new controller with a fresh
     * liveSource.
     */
    @Override
    public void release() {
        super.release();
        lastNotified = -1;
        pollResult = -1;
        pollCount = 0;
        startCount = 0;
        startTime = 0;
        backoffLevel = 0;
        peakViewers = 0;
        listeners.clear();
        synchronized (ViewerPollController.class) {
            instance = null;
        }
    }

    /**
     * Exceptions that are not Google JSON responses report code -1 with no message; a code of 403
     * with message "x" becomes "403_x", and a blank message leaves only "403".
     */
    private void reportError(Exception e) {
        int errorCode = -1;
        String errorMessage = null;
        if (e instanceof GoogleJsonResponseException) {
            ApiErrorWrapper error = new ApiErrorWrapper((GoogleJsonResponseException) e);
            errorCode = error.getCode();
            errorMessage = error.getMessage();
        }
        String error = String.valueOf(errorCode);
        if (errorMessage != null && errorMessage.trim().length() > 0) {
            error = error + "_" + errorMessage;
        }
        LiveEventLogger.logError("YouTube", error, e);
    }
}
