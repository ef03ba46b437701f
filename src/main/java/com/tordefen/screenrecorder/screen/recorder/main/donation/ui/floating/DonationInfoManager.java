/*
 * Shows donation and subscription alerts one at a time in a single overlay window. enqueue appends
 * to a shared blocking queue. The first call also builds the window and starts a QueueWorker on
 * that queue, whose consumer shows an item, sleeps for the configured display duration and then
 * dismisses it. The AtomicBoolean lets only the first caller do this setup, and later calls just
 * add to the queue. Orientation and the anchor rectangle are pushed into the window before items
 * are shown.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating;

import android.content.res.Configuration;
import android.graphics.RectF;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.QueueWorker;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DonationInfoManager {

    /**
     * Last orientation seen, applied to the window when it is created and on each configuration
     * change.
     */
    private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;

    public static void onConfigurationChanged(Configuration configuration) {
        orientation = configuration.orientation;
        if (DonationInfoManager.window != null) {
            DonationInfoManager.window.updateOrientation(orientation);
        }
    }

    private static volatile DonationInfoWindow window;
    /**
     * Unbounded queue, so add neither blocks nor rejects; dismiss empties it, dropping alerts not
     * yet shown.
     */
    private static final BlockingQueue<DonationInfo> pendingItems = new LinkedBlockingDeque<>();
    private static final AtomicBoolean showing = new AtomicBoolean(false);

    public static void enqueue(DonationInfo donationInfo) {
        pendingItems.add(donationInfo);
        createAndShow();
    }

    public static void dismiss() {
        pendingItems.clear();
        if (window != null) {
            window.dismiss();
        }
    }

    private static void createAndShow() {
        // Only the caller that flips false to true builds the window and worker. This class never
        // resets the flag, dismiss included.
        if (showing.compareAndSet(false, true)) {
            window = new DonationInfoWindow(DuRecorderApplication.getAppContext());
            RectF anchor = computeAnchorRect();
            window.setAnchorRect(anchor);
            window.updateOrientation(orientation);
            new QueueWorker<>(
                    new QueueWorker.Consumer<DonationInfo>() {
                        @Override
                        public void accept(DonationInfo item) {
                            try {
                                // The anchor is reread before every item, so changes to the stored
                                // positions apply to the next alert.
                                RectF anchor = computeAnchorRect();
                                window.setAnchorRect(anchor);

                                // Type 0 is logged as a donation and any other type as a
                                // subscription.
                                if (item.getType() == 0) {
                                    LiveEventLogger.logBroadcasterShowDonation("suc");
                                } else {
                                    LiveEventLogger.logBroadcasterShowSubscription("suc");
                                }
                                window.show(item);
                                // Blocks the calling thread for getDisplayDuration seconds (5
                                // gives 5000 ms) before hiding the alert, so the next item waits
                                // until then.
                                Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsPreferences.getDisplayDuration()));
                                window.dismiss();
                            } catch (InterruptedException e) {
                                // Interruption is rethrown unchecked because accept declares no
                                // checked exceptions.
                                throw rethrow(e);
                            }
                        }

                        // Rethrows a checked exception without declaring it.
                        @SuppressWarnings("unchecked")
                        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                            // The cast is erased at runtime, so the original exception is thrown
                            // unchanged; the RuntimeException return type lets the caller write
                            // throw rethrow(e).
                            throw (T) thrown;
                        }
                    }
            ).start(pendingItems);
        }
    }

    private static RectF computeAnchorRect() {
        RectF rectPort = LiveToolsPreferences.getRewardInfoPortRect(false);
        RectF rectLand = LiveToolsPreferences.getRewardInfoRect(false);
        // Packs two points into one RectF: left/top hold the portrait position and right/bottom
        // the landscape position, which DonationInfoWindow picks by orientation.
        RectF anchor = new RectF(rectPort.left, rectPort.top, rectLand.left, rectLand.top);
        return anchor;
    }
}
