/*
 * Guesses when the soft keyboard opens or closes by watching the root view's layouts and comparing
 * the window's visible frame height with a stored baseline. A drop of more than 200 pixels reports
 * shown, a rise of more than 200 reports hidden, and either one moves the baseline. start or
 * startWithOrientation must be called to attach the layout listener, and stop detaches it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardDetector {
    private View rootView;
    private int lastOrientation;
    /**
     * Baseline visible height; 0 means there is no baseline yet, so the next layout only records
     * one.
     */
    private int previousHeight;
    private SoftKeyboardListener listener;

    /**
     * ORIENTATION_UNDEFINED means layouts in every orientation are checked.
     */
    private int orientationFilter = Configuration.ORIENTATION_UNDEFINED;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visibleFrame = new Rect();
            rootView.getWindowVisibleDisplayFrame(visibleFrame);
            int orientation = rootView.getResources().getConfiguration().orientation;
            if (orientationFilter != Configuration.ORIENTATION_UNDEFINED && orientation != orientationFilter) {
                return;
            }

            // The first layout after a rotation only records the new orientation. previousHeight
            // is reset, so the next layout records a new baseline.
            if (lastOrientation != orientation) {
                lastOrientation = orientation;
                previousHeight = 0;
                return;
            }

            int newHeight = visibleFrame.height();
            // init previousHeight
            if (previousHeight == 0) {
                previousHeight = newHeight;
                return;
            }

            if (previousHeight == newHeight) {
                return;
            }
            // Changes of 200 pixels or less keep the old baseline, so small shifts are measured
            // against it later. From a baseline of 1000, a frame of 1100 is ignored while a frame
            // of 1250 reports hidden.
            if (previousHeight - newHeight > 200) {
                // soft-keyboard is opened
                if (listener != null) {
                    listener.onKeyboardShown();
                }
                previousHeight = newHeight;
            } else if (newHeight - previousHeight > 200) {
                // soft-keyboard is hidden
                if (listener != null) {
                    listener.onKeyboardHidden();
                }
                previousHeight = newHeight;
            }
        }
    };

    public SoftKeyboardDetector(View rootView) {
        this.rootView = rootView;
    }

    public void start() {
        startWithOrientation(Configuration.ORIENTATION_UNDEFINED);
    }

    public void startWithOrientation(int orientation) {
        orientationFilter = orientation;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Recording the orientation here keeps the first layout from being treated as a rotation.
        // previousHeight is not cleared, so a restart reuses any earlier baseline.
        lastOrientation = rootView.getResources().getConfiguration().orientation;
    }

    public void stop() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void setListener(SoftKeyboardListener listener) {
        this.listener = listener;
    }

    public interface SoftKeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }
}
