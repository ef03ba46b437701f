/*
 * Drives the YouTube side of starting and ending a live broadcast from a presenter. onStart runs
 * on a background thread: it checks the account status, creates the broadcast from the
 * BroadcastState, posts onLiveReady, and then optionally sets a cover and tags. Each step waits up
 * to 20 seconds on a TaskExecutor future, and view callbacks are posted to the main looper. The
 * future field holds the step in progress so that onStop and detach can cancel it. onResume
 * cancels that step, then deletes the broadcast and, for public broadcasts, reports end
 * statistics, each on its own thread.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.BasePresenter;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session.LiveSessionApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session.LiveStopInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LiveEndTask extends BasePresenter {
    /**
     * This is the step currently awaited by startLiveSession. It is written from that thread and
     * read by onStop on another, hence volatile.
     */
    private volatile Future<?> future;
    private Handler handler;
    /**
     * Numbers the submitLiveEndInfo threads, so the first one is named "submitLiveEndInfo - 0".
     */
    private volatile int submitCount = 0;
    private BroadcastState config;

    public LiveEndTask(Context context, BroadcastState config) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
        this.config = config;
    }

    @Override
    public void onStart() {
        new Thread() {
            @Override
            public void run() {
                startLiveSession();
            }
        }.start();
    }

    /**
     * Each wait is bounded at 20 seconds. A timeout reports error code 3 with the
     * TimeoutException, and a failed task reports code 2 with the unwrapped cause. A cancel from
     * onStop reports onCancelled. An interrupt of this thread ends it with no callback.
     */
    private void startLiveSession() {
        future = TaskExecutor.submit(new LiveStatusTask());
        try {
            // A future that is already cancelled skips the wait; a cancel during get surfaces as
            // the CancellationException handled below.
            if (!future.isCancelled()) {
                // A false status result stops here with onNeedLogin, and the broadcast task is
                // never submitted.
                if (!(Boolean) future.get(20L, TimeUnit.SECONDS)) {
                    handler.post(() -> {
                                if (view != null) {
                                    view.onNeedLogin();
                                }
                            }
                    );
                } else {
                    future = TaskExecutor.submit(new LiveBroadcastTask(config));
                    if (!future.isCancelled()) {
                        future.get(20L, TimeUnit.SECONDS);
                        handler.post(() -> {
                            if (view != null) {
                                view.onLiveReady();
                            }
                        });
                        // Cover and tags run after onLiveReady (start streaming) is posted, on this same thread. The
                        // worst case is 4 steps × 20 s = 80 s before the thread ends.
                        setCoverIfNeeded();
                        setTagsIfNeeded();
                    }
                }
            }
        } catch (CancellationException e) {
            handler.post(() -> {
                if (view != null) {
                    view.onCancelled();
                }
            });
        } catch (TimeoutException e) {
            handler.post(() -> {
                if (view != null) {
                    view.onError(3, e);
                }
            });
        } catch (ExecutionException e) {
            handler.post(() -> {
                Throwable cause = e.getCause();
                if (view != null) {
                    view.onError(2, cause);
                }
            });
        } catch (InterruptedException e) {
        }
    }


    private void setCoverIfNeeded() {
        if (YoutubeSettings.getInstance().isLiveScreenCaptureEnabled()) {
            Logger.info("LiveLife", "set cover");
            String videoId = config.getVideoId();
            if (!TextUtils.isEmpty(videoId)) {
                setCover(videoId);
            }
        }
    }

    /**
     * Clears the screen-capture setting only when the task returns true. A false result, a timeout
     * or an exception leaves it enabled, so a later session tries again.
     */
    private void setCover(String videoId) {
        Future<?> future = TaskExecutor.submit(new RefreshStreamTask(videoId));
        boolean success = false;
        try {
            success = (Boolean) future.get(20L, TimeUnit.SECONDS);
            Logger.info("LiveLife", "setCover success:" + success);
        } catch (Exception e) {
            Logger.infoWithError("LiveLife", "setCover Failure", e);
        }
        YoutubeSettings.getInstance().setLiveScreenCaptureEnabled(!success);
    }


    private void setTagsIfNeeded() {
        if (YoutubeSettings.getInstance().isLiveTimeEnabled()) {
            Logger.info("LiveLife", "tags in video.");
            String videoId = config.getVideoId();
            if (!TextUtils.isEmpty(videoId)) {
                setTags(videoId);
            }
        }
    }

    /**
     * The result is only logged; unlike setCover, no setting changes either way.
     */
    private void setTags(String videoId) {
        Future<?> future = TaskExecutor.submit(new UpdateTagsTask(videoId));
        try {
            boolean tagSuccess = (Boolean) future.get(20L, TimeUnit.SECONDS);
            Logger.info("LiveLife", "tagSuccess:" + tagSuccess);
        } catch (Exception e) {
            Logger.infoWithError("LiveLife", "tag Failure", e);
        }
    }


    /**
     * Cancels any step still in flight first, so a session start that has not finished ends with
     * onCancelled. It then starts the end work without waiting for it.
     */
    @Override
    public void onResume() {
        onStop();
        new Thread(){
            @Override
            public void run() {
                String broadcastId = config.getBroadcastId();
                endBroadcast(broadcastId);
            }
        }.start();
        submitLiveEndInfo();
    }

    /**
     * Waits up to 20 seconds on its own background thread, so the deletion never blocks the
     * caller.
     */
    private void endBroadcast(String broadcastId) {
        Future<?> future = TaskExecutor.submit(new DeleteBroadcastTask(broadcastId));
        try {
            future.get(20L, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Failures are ignored.
        }
    }


    /**
     * Runs only for public broadcasts, and viewCount is always sent as 0. The stop report is sent
     * only when channel info is found, and in that case the getStopWatcher value replaces the
     * getLiveWatcher one. With no channel info, nothing is sent.
     */
    private void submitLiveEndInfo() {
        if (config.isPublicBroadcast()) {
            Thread thread = new Thread(() -> {
                        String videoId = config.getVideoId();
                        LiveStopInfo liveStopInfo = new LiveStopInfo();
                        liveStopInfo.videoId = videoId;
                        liveStopInfo.locale = DuRecorderApplication.getAppContext().getString(R.string.durec_current_language);
                        liveStopInfo.viewCount = 0L;
                        liveStopInfo.liveWatcher = config.getLiveWatcher();
                        YoutubeApiClient.ChannelInfo channelInfo = YoutubeApiClient.getChannelInfo(config.getChannelId());
                        if (channelInfo != null) {
                            liveStopInfo.liveWatcher = config.getStopWatcher();
                            liveStopInfo.subscribeCount = channelInfo.subscriberCount;
                            liveStopInfo.subscribeHide = channelInfo.subscriberCountHidden;
                            LiveSessionApi.stopLive(liveStopInfo);
                        }
                    }
            );
            thread.setName("submitLiveEndInfo - " + submitCount);
            thread.start();
            submitCount++;
        }
    }

    @Override
    public void onStop() {
        // cancel(true) also interrupts the task if it is running; a finished future is left alone.
        if (future != null && !future.isDone()) {
            future.cancel(true);
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Cancels the step held in future once the presenter detaches.
        onStop();
    }
}
