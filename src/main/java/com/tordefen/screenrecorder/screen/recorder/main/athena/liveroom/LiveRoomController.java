/*
 * Polls the audience count for a live room and passes each result to a CountListener. start
 * schedules a poll task on a TaskPoller, and each check of that task calls requestAudienceCount.
 * stop cancels and releases the poller and nulls both poller fields, so a later start does nothing
 * and a new controller is needed to poll again.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.audience.AudienceRequest;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.audience.AudienceResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.TaskPoller;

public class LiveRoomController {
    private TaskPoller timer = new TaskPoller();
    /**
     * Each check fires a request and returns false every time, whatever the request later returns.
     */
    private TaskPoller.PollTask timerTask = new TaskPoller.PollTask(5000, 29992) {
        @Override
        public boolean checkCompleted(Object anObject) {
            requestAudienceCount();
            return false;
        }
    };
    private AudienceRequest audienceRequest;
    /**
     * Must be set before the first response arrives, because both callbacks call it without a null
     * check.
     */
    private CountListener countListener;

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    public void start() {
        if (timer != null && timerTask != null) {
            timer.schedule(timerTask, false, false);
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel(timerTask);
            timer.release();
            timer = null;
            timerTask = null;
        }
        audienceRequest = null;
    }


    private void requestAudienceCount() {
        // The request object is built once and reused on every poll. stop nulls it, so the next
        // call would build a fresh one.
        if (audienceRequest == null) {
            audienceRequest = new AudienceRequest(new BaseBdussRequest.RequestCallback<AudienceResponse.Data>() {
                @Override
                public void onSuccess(AudienceResponse.Data result) {
                    countListener.onCountUpdated(result.count);
                }

                @Override
                public void onError(String msg) {
                    // A failed request shows as an audience count of 0, not as the last known
                    // value.
                    countListener.onCountUpdated(0);
                }

                @Override
                public void onStart() {

                }
            });
        }
        // Skips this poll while the previous request is still running, so slow responses never
        // stack up.
        if (!audienceRequest.isStarted())
            audienceRequest.executeRequest();

    }

    public interface CountListener {
        void onCountUpdated(int count);
    }
}
