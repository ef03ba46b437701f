/*
 * Runs a callback once on the main thread five minutes after start. cancel removes every pending
 * post on this handler, including those from repeated start calls.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup;

import android.os.Handler;
import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class SubGuideTimer {
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onTimeout();
    }

    /**
     * The callback is invoked without a null check, so it must be non-null.
     */
    public void start(final Callback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.info("subChecker", "sub guide checked");
                callback.onTimeout();
            }

        }, 5 * 60 * 1000);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
