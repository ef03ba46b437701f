/*
 * Advances a progress value by 1 per Handler message, reports each step to a listener, and stops
 * at max or when the target is reached. start() spaces the messages so that the remaining steps
 * fill the given duration.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

public class ProgressCounter {
    private int max;
    private long interval = 10;
    private int target = 100;
    private int progress;
    private ProgressListener listener;
    private FinishListener finishListener;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The target check comes before the increment, so onFinish fires on the tick after
                // progress reaches target. It only fires on an exact match; a target above max
                // stops silently at max.
                if (finishListener != null && progress == target) {
                    removeMessages(1);
                    finishListener.onFinish();
                } else if (progress < max) {
                    progress++;
                    listener.onProgress(progress);
                    sendEmptyMessageDelayed(1, interval);
                }
            }
        }

    };

    public interface ProgressListener {
         void onProgress(int progress);
    }

    public interface FinishListener {
        void onFinish();
    }

    public ProgressCounter() {

    }
    public ProgressCounter(ProgressBar progressBar) {
        bindProgressBar(progressBar);
    }

    public void bindProgressBar(final ProgressBar progressBar) {
        listener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
            }
        };
    }

    public void start(int max, long duration) {
        this.max = max;
        // With progress 20, max 100 and duration 4000, the 80 remaining steps give 4000 / 80 = 50
        // ms each; integer division rounds down.
        int remain = this.max - progress;
        if (remain > 0) {
            interval = duration / remain;
        } else {
            interval = 10;
        }
        handler.sendEmptyMessageDelayed(1, interval);
    }

    public void setTarget(int progress, FinishListener finishListener) {
        target = progress;
        this.finishListener = finishListener;
    }
}
