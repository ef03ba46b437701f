/*
 * Shows text popups one at a time as overlay windows that are added straight through
 * WindowManager, using a static queue and one shared Handler. show() enqueues a toast and starts a
 * dispatch cycle only if none is running, which pendingCount tracks as 0 or 1. dispatchNext()
 * peeks at the queue head and posts its attach, then its detach and the next dispatch, both after
 * the toast's duration. detachView() removes the head, so the next peek finds the following toast.
 * When the queue is empty the counter returns to 0 and the cycle ends.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dianxinos.notify.ui.b.b_2;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A custom toast implemented in the way of floating window.
 */
public class CustomToast {

    /**
     * A no-argument Handler binds to the Looper of the thread that initializes this class, so
     * every attach, detach and dispatch runs on that thread.
     */
    private static Handler handler = new Handler();
    /**
     * The head is the toast that is currently shown; it leaves the queue only through
     * detachView().
     */
    private static BlockingQueue<CustomToast> toastQueue = new LinkedBlockingQueue<>();
    /**
     * This is 1 while a dispatch cycle is running and 0 when idle; compareAndSet(0, 1) lets only
     * one caller start a cycle.
     */
    protected static AtomicInteger pendingCount = new AtomicInteger(0);
    private static final Runnable showNextRunnable = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    private View view;
    private long duration;
    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private Context context;

    static void showNext() {
        dispatchNext();
    }

    /**
     * Duration 0 maps to 2000 ms, and the window sits at the bottom, raised by a 64-unit offset
     * that b_2.a computes.
     */
    public static CustomToast makeText(String text) {
        // setText sets the view first, then setGravity places it using this toast's context.
        return new CustomToast(DuRecorderApplication.getAppContext())
                .setText(text)
                .setDuration(0)
                .setGravity(Gravity.BOTTOM, 0, b_2.a(DuRecorderApplication.getAppContext(), 64.0f));
    }

    /**
     * The window has TYPE_TOAST, wraps its content, uses the platform toast animation, cannot be
     * touched or focused, and sits at the bottom centre until setGravity changes that.
     */
    private CustomToast(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public CustomToast setGravity(int gravity, int xOffset, int yOffset) {
        // From API 17, relative gravity is resolved against the layout direction, so START becomes
        // RIGHT in a right-to-left layout; a FILL gravity sets a weight of 1 so the window
        // stretches along that axis.
        if (Build.VERSION.SDK_INT >= 17) {
            final int resolvedGravity =
                    Gravity.getAbsoluteGravity(gravity, context.getResources().getConfiguration().getLayoutDirection());
            params.gravity = resolvedGravity;
            if ((resolvedGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
                params.horizontalWeight = 1.0f;
            }
            if ((resolvedGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
                params.verticalWeight = 1.0f;
            }
        } else {
            params.gravity = gravity;
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
                params.horizontalWeight = 1.0f;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
                params.verticalWeight = 1.0f;
            }
        }
        // The offsets count from the gravity edge, so with BOTTOM a positive y lifts the toast
        // above the bottom of the screen.
        params.y = yOffset;
        params.x = xOffset;
        return this;
    }

    public CustomToast setDuration(long duration) {
        if (duration < 0) {
            this.duration = 0;
        }
        // 0 and 1 are the Toast LENGTH_SHORT and LENGTH_LONG codes and become 2000 and 3500 ms;
        // any other value is taken as milliseconds, so 5000 stays 5000.
        if (duration == 0) {
            this.duration = 2000;
        } else if (duration == 1) {
            this.duration = 3500;
        } else {
            this.duration = duration;
        }
        return this;
    }

    public CustomToast setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * Borrows the platform Toast's default layout and writes the text into its
     * android.R.id.message TextView; that Toast is never shown. If getView() is null, no view is
     * set, and the toast still holds its queue slot for its whole duration without showing
     * anything.
     */
    public CustomToast setText(String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        View v = toast.getView();
        if (v != null) {
            TextView textView = v.findViewById(android.R.id.message);
            textView.setText(text);
            setView(v);
        }
        return this;
    }

    public void show() {
        toastQueue.offer(this);
        // If a cycle is already running, this toast simply waits in the queue until
        // showNextRunnable reaches it.
        if (pendingCount.compareAndSet(0, 1)) {
            handler.post(showNextRunnable);
        }
    }

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            attachView();
        }
    };
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            detachView();
        }
    };

    private void attachView() {
        if (view != null) {
            // Detaching first means addView is never called on a view that is still attached.
            if (view.getParent() != null) {
                windowManager.removeView(view);
            }
            windowManager.addView(view, params);
        }
    }

    private void detachView() {
        if (view != null) {
            if (view.getParent() != null) {
                windowManager.removeView(view);
            }

            // The view is nulled so the toast cannot show twice.
            view = null;
        }
        // The queue head is removed here, after the toast's view is taken down.
        toastQueue.poll();
    }

    private static void dispatchNext() {
        // The head is peeked, not polled, so it stays queued while visible; detachView() polls it.
        CustomToast t = toastQueue.peek();
        if (t == null) {
            pendingCount.decrementAndGet();
            // This recheck catches a toast offered after the peek but before the decrement: its
            // show() saw the counter at 1 and posted nothing, so a new cycle starts here.
            if (!toastQueue.isEmpty() && pendingCount.compareAndSet(0, 1)) {
                handler.post(showNextRunnable);
            }
        } else {
            handler.post(t.showRunnable);
            // The hide runnable is posted before the next dispatch with the same delay, so it runs
            // first; a 2000 ms toast is removed and polled at t+2000, just before the next head is
            // peeked.
            handler.postDelayed(t.hideRunnable, t.duration);
            handler.postDelayed(showNextRunnable, t.duration);
        }
    }
}
