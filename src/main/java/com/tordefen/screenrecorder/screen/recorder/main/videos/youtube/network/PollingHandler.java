/*
 * Keeps a running flag on the handler's thread through START and STOP messages, and the subclass
 * checks decide whether each message takes effect. With repeat on, each accepted START schedules a
 * STOP intervalMillis (3000 ms) later, so running turns off again after that interval.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.network;

import android.os.Handler;
import android.os.Message;

public abstract class PollingHandler extends Handler {
    private static final int START = 0;
    private static final int STOP = 1;


    private long intervalMillis = 3000;
    private boolean running;
    private boolean repeat = true;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case START:
                if (canStart()) {
                    running = true;
                    if (repeat) {
                        sendEmptyMessageDelayed(STOP, intervalMillis);
                    }
                }
                break;

            case STOP:
                if (canStop()) {
                    running = false;
                }
                break;
        }
    }

    public abstract boolean canStart();

    public abstract boolean canStop();

    public void start() {
        // Clearing queued messages first drops a STOP still pending from an earlier start, so the
        // interval restarts from this call.
        removeCallbacksAndMessages(null);
        sendEmptyMessage(START);
    }

    public void stop() {
        removeCallbacksAndMessages(null);
        sendEmptyMessage(STOP);
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void toggle() {
        // running changes only when a queued message is handled, so toggle reads the state as of
        // the last handled message.
        if (running) {
            stop();
        } else {
            start();
        }
    }
}
