/*
 * Turns raw orientation degrees into one of 0, 90, 180 or 270 and calls the callback only when
 * that value changes. Each start creates and enables a new listener. stop disables the latest
 * listener and throws if start was never called.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * monitor the orientation change
 */
public class OrientationMonitor {
    private OrientationEventListener listener;
    private Context context;
    private OrientationCallback callback;
    /**
     * Starts at 0, so a first reading that rounds to 0 is not reported.
     */
    private int lastRotation;

    public interface OrientationCallback {
        void onRotationChanged(int rotation);
    }

    public OrientationMonitor(Context context) {
        this.context = context;
    }

    public void setCallback(OrientationCallback callback) {
        this.callback = callback;
    }

    public void start() {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                // Rounds to the nearest multiple of 90: 50 gives 95/90*90 = 90, and 44 gives
                // 89/90*90 = 0. For 350, 395/90*90 = 360, and the next line folds 360 back to 0.
                int rotation = (orientation + 45) / 90 * 90;
                rotation = rotation % 360;

                if (rotation != lastRotation) {
                    lastRotation = rotation;
                    if (callback != null) {
                        callback.onRotationChanged(lastRotation);
                    }
                }
            }
        };

        listener.enable();
    }

    public void stop() {
        if (listener == null) {
            throw new IllegalStateException("You can't stop monitor when you're not start");
        }

        listener.disable();
    }
}
