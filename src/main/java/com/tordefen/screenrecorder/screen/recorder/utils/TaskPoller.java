/*
 * Repeatedly calls PollTask.checkCompleted on either the main looper or a lazily started "Poller"
 * HandlerThread until it returns true. A task's id doubles as the Message what, so scheduling a
 * task drops pending messages with the same id and each id runs at most one loop per handler. The
 * tasks SparseArray maps ids to tasks and is locked on itself because handler threads read it.
 * After release, schedule and cancel do nothing and the worker looper is quit.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

public class TaskPoller {

    private final SparseArray<PollTask> tasks = new SparseArray<>();
    private volatile Handler mainHandler;
    private volatile Handler workerHandler;
    private boolean released = false;

    /**
     * interval is the delay in milliseconds between checks, and payload rides in Message.obj into
     * each checkCompleted call.
     */
    public static abstract class PollTask {
        private int taskId;
        private long interval;
        private Object payload;

        public PollTask(int interval, int taskId) {
            this.interval = interval;
            this.taskId = taskId;
        }

        /**
         * handleMessage reads interval after each check, so a new value takes effect from the next
         * round.
         */
        public void setInterval(long interval) {
            this.interval = interval;
        }

        public abstract boolean checkCompleted(Object payload);
    }

    /**
     * Synchronized so that concurrent first calls start only one HandlerThread and build only one
     * handler for each kind.
     */
    private synchronized Handler getHandler(boolean mainThread) {
        if (mainThread) {
            if (mainHandler == null) {
                mainHandler = createHandler(Looper.getMainLooper());
            }
            return mainHandler;
        }
        if (workerHandler == null) {
            HandlerThread thread = new HandlerThread("Poller");
            thread.start();
            workerHandler = createHandler(thread.getLooper());
        }
        return workerHandler;
    }

    @SuppressLint("HandlerLeak")
    private Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                int taskId = msg.what;
                PollTask task;
                synchronized (tasks) {
                    task = tasks.get(taskId);
                }
                // A task that has been cancelled or cleared is no longer in the map, so its
                // message is dropped and the loop ends.
                if (task != null) {
                    Object payload = msg.obj;
                    boolean completed = task.checkCompleted(payload);
                    // On completion the task stays in the map; removeMessages only clears queued
                    // messages for the id.
                    if (completed)
                        removeMessages(taskId);
                    else {
                        Message msg2 = Message.obtain();
                        msg2.what = taskId;
                        msg2.obj = payload;
                        sendMessageDelayed(msg2, task.interval);
                    }
                }
            }
        };
    }

    public void schedule(PollTask task) {
        schedule(task, true, true);
    }

    /**
     * With delay true the first check runs after interval ms, otherwise at once. Example: interval
     * 500 with delay true checks at 500 ms, then every 500 ms until checkCompleted returns true.
     */
    public void schedule(PollTask task, boolean mainThread, boolean delay) {
        if (task == null || released)
            return;
        Handler handler = getHandler(mainThread);
        synchronized (tasks) {
            tasks.put(task.taskId, task);
        }
        // Clearing pending messages for this id stops a second loop from running alongside the new
        // one.
        handler.removeMessages(task.taskId);

        Message msg = Message.obtain();
        msg.what = task.taskId;
        msg.obj = task.payload;
        if (delay) {
            handler.sendMessageDelayed(msg, task.interval);
        } else {
            handler.sendMessage(msg);
        }
    }

    public void cancel(PollTask task) {
        cancel(task, true);
    }

    /**
     * mainThread should match the value used in schedule, because only that handler's messages are
     * removed; the map entry is removed either way, so a message left on the other handler finds
     * no task and stops.
     */
    public void cancel(PollTask task, boolean mainThread) {
        if (task == null || released)
            return;
        Handler handler = getHandler(mainThread);
        handler.removeMessages(task.taskId);
        synchronized (tasks) {
            tasks.remove(task.taskId);
        }
    }

    /**
     * Clearing the map first makes any message still delivered find no task; the worker looper is
     * quit, while the main looper keeps running with its messages removed.
     */
    public void release() {
        if (released)
            return;
        released = true;
        synchronized (tasks) {
            tasks.clear();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (workerHandler != null) {
            workerHandler.removeCallbacks(null);
            workerHandler.getLooper().quit();
        }
    }

}
