/*
 * Runs repeating polls on Android Handlers, either on the main looper or on one lazily started
 * background HandlerThread. Each PollTask is stored by id in a shared map and posted as a Message
 * whose what is that id. The handler looks the task up, calls onPoll with the payload and, unless
 * onPoll returns true, posts the same id again after task.delay. Tasks are identified only by id,
 * so two tasks with the same id replace each other, even across the two threads.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

public class MessagePoller {
    private final SparseArray<PollTask> tasks = new SparseArray<>();
    private boolean stopped = false;
    private volatile Handler mainHandler;
    private volatile Handler backgroundHandler;

    /**
     * Synchronized so concurrent first calls create one handler per looper; the background thread
     * is started once and reused from then on.
     */
    private synchronized Handler getHandler(boolean main) {
        Handler handler;
        if (main) {
            if (mainHandler == null) {
                mainHandler = createHandler(Looper.getMainLooper());
            }
            handler = mainHandler;
        } else {
            if (backgroundHandler == null) {
                HandlerThread handlerThread = new HandlerThread("Poller");
                handlerThread.start();
                backgroundHandler = createHandler(handlerThread.getLooper());
            }
            handler = backgroundHandler;
        }

        return handler;
    }

    @SuppressLint("HandlerLeak")
    private Handler createHandler(Looper looper) {
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                PollTask task;
                // The lookup happens under the map lock, but onPoll runs outside it, so other
                // threads can schedule or cancel during a long poll.
                synchronized (tasks) {
                    task = tasks.get(what);
                }
                if (task != null) {
                    final boolean stopPoll = task.onPoll(msg.obj);
                    if (stopPoll) {
                        // Clears any other pending message for this id, such as one queued by a
                        // concurrent schedule.
                        removeMessages(what);
                    } else {
                        Message nextMsg = Message.obtain();
                        nextMsg.what = what;
                        nextMsg.obj = msg.obj;
                        // delay is read each round, so setDelay changes the interval from the next
                        // repost on. For example, PollTask(500, 7) polls every 500 ms until
                        // setDelay(1000) is called.
                        sendMessageDelayed(nextMsg, task.delay);
                    }
                }
            }
        };
    }

    public void schedule(MessagePoller.PollTask task) {
        scheduleOnThread(task, true, true);
    }

    public void scheduleOnThread(MessagePoller.PollTask task, boolean mainThread, boolean delayed) {
        if (task == null || stopped) {
            return;
        }

        Handler handler = getHandler(mainThread);
        synchronized (tasks) {
            tasks.put(task.id, task);
        }
        // Drops a pending poll for this id on this thread first, so rescheduling restarts the
        // timer instead of adding a second poll loop. Messages on the other thread's handler are
        // untouched.
        handler.removeMessages(task.id);
        Message msg = Message.obtain();
        msg.what = task.id;
        msg.obj = task.payload;
        if (delayed) {
            handler.sendMessageDelayed(msg, task.delay);
        } else {
            handler.sendMessage(msg);
        }
    }

    public void cancel(MessagePoller.PollTask task) {
        cancelOnThread(task, true);
    }

    public void cancelOnThread(MessagePoller.PollTask task, boolean mainThread) {
        if (task == null || stopped) {
            return;
        }

        // Removing the map entry also covers a message that slips through: it finds no task and is
        // not reposted.
        getHandler(mainThread).removeMessages(task.id);
        synchronized (tasks) {
            tasks.remove(task.id);
        }
    }

    public static abstract class PollTask {
        private int id;
        private long delay;
        private Object payload;

        public PollTask(int delay, int id) {
            this.delay = delay;
            this.id = id;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }

        public abstract boolean onPoll(Object payload);
    }
}
