/*
 * Draws queued donation notifications into the overlay canvas, one at a time. The constructor
 * measures a DonationInfoView against the container size, lays it out at the saved anchor, hides
 * it and registers with DonationInfoSource. Each incoming DonationInfo goes into a static queue,
 * and the first one starts a QueueWorker. For each item, the worker binds and positions the view,
 * shows it for the configured number of seconds, then hides it. When driven by DonationOverlay,
 * draw runs on the timer thread and shares the view's lock with the worker. release unregisters,
 * stops the worker and empties the queue.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoListener;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoSource;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationInfoView;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * Draws the donation info view
 */
public class DonationView implements Widget {

    private final int containerWidth;
    private final int containerHeight;
    private final int widthSpec;
    private final int heightSpec;
    private RectF anchor;
    private QueueWorker<DonationInfo> worker;
    private int offsetX;

    /**
     * This queue is static, so every DonationView shares it, and release on any one of them clears
     * it.
     */
    private static final BlockingQueue<DonationInfo> pending = new LinkedBlockingDeque<>();
    private DonationInfoView infoView;
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Listen for messages from the live chat room
     * And add new messages to pending
     */
    private final DonationInfoListener infoListener = new DonationInfoListener() {
        @Override
        public void onDonationInfo(DonationInfo info) {
            pending.add(info);
            // Only the first event starts the worker, and the flag is never reset, so later events
            // simply wait in the queue.
            if (running.compareAndSet(false, true)) {
                worker = new QueueWorker<>(new QueueWorker.Consumer<DonationInfo>() {
                    @Override
                    public void accept(DonationInfo info) {
                        try {
                            synchronized (infoView) {
                                infoView.setVisibility(View.VISIBLE);
                                infoView.bindDonation(info);
                                infoView.measure(widthSpec,
                                        heightSpec);
                                int viewWidth = infoView.getMeasuredWidth();
                                int viewHeight = infoView.getMeasuredHeight();
                                int right = viewWidth;
                                // A view as wide as the container or wider starts at 0. Otherwise
                                // it starts at anchor.left times the container width; an all -1
                                // anchor centers it, and an anchor with right and top set aligns
                                // it right. With a 2160 container and an 800 view, these give 680
                                // and 1360.
                                if (viewWidth >= containerWidth) {
                                    offsetX = 0;
                                } else {
                                    offsetX = (int) (anchor.left * containerWidth);
                                    if (anchor.left == -1 && anchor.top == -1 && anchor.right == -1 && anchor.bottom == -1) {
                                        offsetX = (containerWidth - viewWidth) / 2;
                                    } else if (anchor.right != -1 && anchor.top != -1) {
                                        offsetX = containerWidth - viewWidth;
                                    }
                                    right += offsetX;
                                    // Pulls an overflowing view back inside the container: a left
                                    // of 0.8 gives 1728 with right at 2528, so the view moves back
                                    // by 368 to 1360, with right at 2160.
                                    if (right > containerWidth) {
                                        int out = right - containerWidth;
                                        offsetX = offsetX - out;
                                        right = viewWidth + offsetX;
                                    }
                                }
                                infoView.layout(offsetX, 0, right, viewHeight);
                            }
                            // Sleeps outside the lock so draw can keep painting while the message
                            // is on screen; this also spaces queued messages apart by the display
                            // duration.
                            Thread.sleep(TimeUnit.SECONDS.toMillis(LiveToolsPreferences.getDisplayDuration()));
                            synchronized (infoView) {
                                infoView.setVisibility(View.GONE);
                            }
                        } catch (Throwable ee) {
                            // An InterruptedException from the sleep escapes unchanged and is
                            // caught by QueueWorker's InterruptedException handler, which ends the
                            // worker loop.
                            throw rethrow(ee);
                        }
                    }

                    // rethrows any throwable, checked ones included, unchanged
                    @SuppressWarnings("unchecked")
                    private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                        throw (E) thrown;
                    }
                });
                worker.start(pending);
            }
        }
    };

    public DonationView(Context context, int width, int height, boolean isLand) {
        containerWidth = width;
        containerHeight = height;
        infoView = new DonationInfoView(context);
        if (isLand) {
            infoView.setScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            infoView.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        infoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        // Height is fixed to the container height, while width may shrink to the content, up to
        // the container width.
        heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        infoView.measure(widthSpec, heightSpec);
        int viewWidth = infoView.getMeasuredWidth();
        int viewHeight = infoView.getMeasuredHeight();
        if (isLand) {
            anchor = LiveToolsPreferences.getRewardInfoRect(true);
        } else {
            anchor = LiveToolsPreferences.getRewardInfoPortRect(true);
        }

        int offsetX = (int) (anchor.left * width);
        infoView.layout(offsetX, 0, offsetX + viewWidth, viewHeight);
        // Hidden until the first donation arrives, so draw paints nothing before then.
        infoView.setVisibility(View.GONE);
        // Must be paired with release, which removes this listener again.
        DonationInfoSource.getInstance().addListener(infoListener);
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (infoView) {
            if (infoView.getVisibility() == View.VISIBLE) {
                canvas.save();
                // View.draw paints in the view's own coordinates, so the canvas is shifted to
                // place the view at offsetX.
                canvas.translate(offsetX, 0f);
                infoView.invalidate();
                infoView.draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public void release() {
        DonationInfoSource.getInstance().removeListener(infoListener);
        if (worker != null) {
            worker.stop();
        }
        pending.clear();
    }
}
