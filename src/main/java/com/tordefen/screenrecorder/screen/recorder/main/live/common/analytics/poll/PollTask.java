/*
 * Base class for repeating a fetch on its own HandlerThread. start records the target, starts the
 * thread and posts message 0 at once. Each time message 0 is handled while running, poll and then
 * pollOnce run, and the next message is queued after interval milliseconds. poke skips the wait
 * and polls now. stop clears the queue, quits the thread, calls onStopped and drops the target,
 * and a later start builds a new thread.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

/**
 * 定时获取数据
 */
public abstract class PollTask<T> {

    /**
     * 30 * 1000 ms, so 30 seconds between polls unless a subclass changes interval.
     */
    protected static long DEFAULT_INTERVAL = 30 * 1000;

    protected Context context;

    private Handler pollHandler;
    private HandlerThread pollThread;

    private boolean running;
    /**
     * Stays true until the first start call, so onStarted receives true only once per object.
     */
    private boolean firstRun = true;

    protected T target;

    protected abstract void poll();

    protected abstract void pollOnce();

    protected long interval = DEFAULT_INTERVAL;

    public PollTask() {
        context = DuRecorderApplication.getAppContext();
    }

    /**
     * A call while already running is ignored apart from clearing firstRun. For example, start,
     * stop, start calls onStarted(true) and then onStarted(false).
     */
    public void start(T target) {
        if (!running) {
            running = true;
            this.target = target;

            pollThread = new HandlerThread("PollData");
            pollThread.start();
            pollHandler = createHandler(pollThread.getLooper());
            pollHandler.sendMessage(pollHandler.obtainMessage(0));

            onStarted(firstRun);
        }
        if (firstRun) {
            firstRun = false;
        }
    }

    protected Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Checked so that a message already taken off the queue when stop ran does
                        // no polling and does not reschedule.
                        if (running) {
                            poll();
                            pollOnce();
                            // Reads interval each time it reschedules, so a change made during
                            // poll affects the very next delay.
                            pollHandler.sendMessageDelayed(pollHandler.obtainMessage(0), interval);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    protected void onStarted(boolean firstRun) {

    }

    protected void onStopped() {

    }

    /**
     * Removing every pending message first keeps one chain of scheduled polls instead of two.
     */
    public void poke() {
        if (running) {
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
                pollHandler.sendMessage(pollHandler.obtainMessage(0));
            }
        }
    }

    public void stop() {
        if (running) {
            running = false;
            if (pollHandler != null) {
                pollHandler.removeCallbacksAndMessages(null);
            }
            if (pollThread != null) {
                pollThread.quit();
            }
            onStopped();
            target = null;
        }
    }

    /**
     * After release, context is null, so subclasses that use context must not be started again.
     */
    public void release() {
        stop();
        context = null;
    }
}
