/*
 * Runs doWork for one request on a new thread and reports back on the main thread through a
 * Handler. Its message codes mean prepared (0), result (2), cancelled (3), timeout (4), timeout
 * check (5) and cancel request (6). execute posts prepared, starts the worker and schedules the
 * timeout check. The shared state reference settles races: whichever of the worker, the timeout
 * check or a cancel request first moves it away from WORKING wins, and a result that arrives after
 * a timeout or cancel is dropped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.concurrent.atomic.AtomicReference;

public abstract class RequestJob<PARAM, RESULT> {

    /**
     * Shared by all instances to number worker threads; for example, the first job named "upload"
     * runs on thread "upload_0".
     */
    private static int jobCount;

    private enum JobState {
        WORKING,
        TIMEOUT,
        COMPLETED,
        CANCELLED
    }

    public interface Callback<RESULT> {
        void onPrepared();

        void onError(Exception e);

        void onResult(RESULT result);

        void onTimeout();

        void onCancelled();
    }

    /**
     * Defaults to 20,000 ms. setTimeout must be called before execute to change the check that
     * execute schedules.
     */
    private long timeoutMillis = 20 * 1000;
    private PARAM[] params;
    private Handler handler;
    private Thread thread;
    private Callback<RESULT> callback;
    private Runnable worker = new Runnable() {

        @Override
        public void run() {
            Logger.info("RequestJob", "Job[" + name + "] working.");
            // State becomes WORKING only once the thread runs, so a cancel request made before
            // then finds it null and does nothing.
            state.set(JobState.WORKING);
            Logger.info("RequestJob", "parmas is " + params);
            try {
                final RESULT result = doWork(params);
                // If a timeout or cancel has already won this race, the result is never delivered.
                if (state.compareAndSet(JobState.WORKING, JobState.COMPLETED)) {
                    Logger.info("RequestJob", "finish working:" + name);
                    state.set(JobState.COMPLETED);
                    handler.sendMessage(handler.obtainMessage(2, result));
                } else {
                    Logger.info("RequestJob", "work has been cancelled or timeout.");
                }
            } catch (final Exception e) {
                // The error is posted whatever the outcome of this switch; notifyError does
                // nothing if a timeout or cancel has already cleared the callback.
                state.compareAndSet(JobState.WORKING, JobState.COMPLETED);
                postToMain(new Runnable() {

                    @Override
                    public void run() {
                        notifyError(e);
                    }
                });
            }
            // Drop the pending timeout and cancel requests.
            handler.removeMessages(5);
            handler.removeMessages(6);
        }
    };
    private AtomicReference<JobState> state;
    public String name;

    protected abstract RESULT doWork(PARAM... params);

    public RequestJob(String taskName) {
        super();
        this.name = taskName;
        state = new AtomicReference<>();
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        Logger.info("RequestJob", "Job[" + name + "] prepared.");
                        if (callback != null) {
                            callback.onPrepared();
                        }
                        break;
                    case 2:
                        Logger.info("RequestJob", "Job[" + name + "] result.");
                        if (callback != null) {
                            callback.onResult((RESULT) msg.obj);
                        }
                        // Clears everything still queued on this handler, including the pending
                        // timeout check.
                        removeCallbacksAndMessages(null);
                        break;
                    case 3:
                        Logger.info("RequestJob", "Job[" + name + "] cancelled.");
                        if (callback != null) {
                            callback.onCancelled();
                        }
                        // Dropping the callback stops a later error post from reaching the caller.
                        callback = null;
                        break;
                    case 4:
                        Logger.info("RequestJob", "Job[" + name + "] timeout.");
                        if (callback != null) {
                            callback.onTimeout();
                        }
                        callback = null;
                        break;
                    case 5:
                        Logger.info("RequestJob", "Job[" + name + "] excute timeout." + state.get());
                        // Clearing the queue drops any pending cancel or prepared message before
                        // message 4 is queued. markCancelled then leaves the state CANCELLED, so a
                        // worker that finishes later sees a state other than WORKING and drops its
                        // result.
                        if (state.compareAndSet(JobState.WORKING, JobState.TIMEOUT)) {
                            state.set(JobState.TIMEOUT);
                            removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(4));
                            markCancelled();
                        }
                        break;
                    case 6:
                        Logger.info("RequestJob", "Job[" + name + "] excute cancel." + state.get());
                        if (state.compareAndSet(JobState.WORKING, JobState.CANCELLED)) {
                            state.set(JobState.CANCELLED);
                            removeCallbacksAndMessages(null);
                            handler.sendMessage(handler.obtainMessage(3));
                            markCancelled();
                        }
                        break;
                    default:
                        break;
                }
            }

        };
    }


    public void setTimeout(long timeout) {
        this.timeoutMillis = timeout;
    }

    public void postToMain(Runnable action) {
        handler.post(action);
    }

    /**
     * The prepared message is queued on the main thread before the worker starts, so it sits ahead
     * of any result or error from this run.
     */
    public void execute(Callback callback, PARAM... params) {
        Logger.info("RequestJob", "execute :" + name);
        this.params = params;
        this.callback = callback;
        handler.sendMessage(handler.obtainMessage(0));
        String jobName = name + "_" + jobCount;
        thread = new Thread(worker, jobName);
        jobCount++;
        thread.start();
        boolean post = handler.sendMessageDelayed(handler.obtainMessage(5), timeoutMillis);
        Logger.info("RequestJob", "schedule timeout : " + post);
    }

    /**
     * Only asks the main thread to cancel; the switch to CANCELLED happens in case 6, and a job
     * not in WORKING is left as it is.
     */
    public void cancel() {
        if (state.get() == JobState.WORKING) {
            handler.sendMessage(handler.obtainMessage(6));
        }
    }

    /**
     * Only marks the state. The worker thread is not interrupted, so doWork runs on and its result
     * is dropped.
     */
    private void markCancelled() {
        Logger.info("RequestJob", "cancel job thread.");
        state.set(JobState.CANCELLED);
    }

    protected void notifyError(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
