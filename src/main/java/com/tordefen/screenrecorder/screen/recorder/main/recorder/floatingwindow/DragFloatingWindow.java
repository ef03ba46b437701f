/*
 * Turns a floating window into one the user can drag by its content, then fling and snap to a
 * screen edge. Every content view is wrapped in a DragContainer. Its touch handlers record the
 * finger position, take over the gesture once it passes the touch slop, move the window through
 * updatePosition and feed a VelocityTracker2. Drag phases go to a DragListener;
 * DefaultDragListener answers them by showing and hiding a CloseCircleWindow and, on fling,
 * chaining flingTo into adsorbToEdge. The finger fields are shared by the container and the outer
 * window, and dispatchTouchEvent must refresh them before the intercept and touch handlers read
 * them.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.close.CloseCircleWindow;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.LinkedList;
import java.util.List;

public abstract class DragFloatingWindow extends FloatingWindow {

    private DragListener dragListener;
    /**
     * Finger position at ACTION_DOWN; onInterceptTouchEvent measures the slop from here.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Latest raw finger position, written by dispatchTouchEvent for every event that reaches an
     * enabled container.
     */
    private float rawX;
    private float rawY;
    /**
     * Distance from the window origin to the finger at ACTION_DOWN, so the grabbed point stays
     * under the finger while dragging.
     */
    private float offsetX;
    private float offsetY;
    /**
     * True from the first ACTION_MOVE that reaches onTouchEvent until ACTION_UP or ACTION_CANCEL;
     * it decides which code path calls onRelease.
     */
    private boolean dragging = false;
    /**
     * Scaled system distance, in pixels, the finger must travel on either axis before the
     * container takes the gesture from its children.
     */
    private int touchSlop;
    /**
     * When false, the container neither intercepts nor handles touches, so children get the events
     * and the window cannot be dragged.
     */
    private boolean touchEnabled = true;

    public DragFloatingWindow(Context context) {
        super(context);

        WindowUtils.disableMoveAnimation(layoutParams);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setContentView(View contentView) {
        // A DragContainer is used as is; any other view is wrapped, so the drag touch handling
        // sits at the root of the window content.
        if (contentView instanceof DragContainer)
            super.setContentView(contentView);
        else {
            DragContainer container = createContainer(context);
            container.addView(contentView);
            super.setContentView(container);
        }
    }

    /**
     * Subclasses can override this to supply their own DragContainer subclass.
     */
    protected DragContainer createContainer(Context context) {
        return new DragContainer(context);
    }

    private void reportMoveEvent() {
        ReportHelper.getInstance().reportEvent("record_details", "fw_mv", null);
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public void show() {
        // A close circle left over from an earlier drag is hidden before the window appears again.
        hideCloseCircle();
        super.show();
    }

    @Override
    protected void reportShow() {
        super.reportShow();
        ReportHelper.reportDailyActive();
    }

    /**
     * When true, drag positions go through setPosition and refresh; when false, updatePosition
     * only writes the layout params.
     */
    private boolean autoAdsorb = true;

    public void setAutoAdsorb(boolean autoAdsorb) {
        this.autoAdsorb = autoAdsorb;
    }

    public boolean getAutoAdsorb() {
        return autoAdsorb;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isInteractive() {
        return touchEnabled;
    }

    /**
     * Re-clamps the position to the current screen size, which a rotation may have changed.
     */
    protected void updateBounds() {
        setPosition(getX(), getY());
    }

    private void updatePosition() {
        // Window origin is the finger minus the grab offset: grabbed at rawX 500 with
        // layoutParams.x 400 gives offsetX 100, and a finger at 650 then puts the window at x 550.
        int x = (int) (rawX - offsetX);
        int y = (int) (rawY - offsetY);
        if (autoAdsorb) {
            setPosition(x, y);
            refresh();
        } else {
            // Only the layout params change on this path; no refresh is called here.
            layoutParams.x = x;
            layoutParams.y = y;
        }
    }

    public interface MoveEndListener {
        void onMoveEnd();
    }

    private void hideCloseCircle() {
        // The close circle is reached only through DefaultDragListener's controller; other
        // listeners leave nothing to hide.
        if (dragListener instanceof DefaultDragListener) {
            CloseCircleWindow closeCircle = ((DefaultDragListener) dragListener).controller;
            if (closeCircle != null) {
                closeCircle.hideIfDetached();
            }
        }
    }

    public int getCenterX() {
        return getX() + getWidth() / 2;
    }

    public int getCenterY() {
        return getY() + getHeight() / 2;
    }

    public void animateToX(final int x, final MoveEndListener listener) {
        // Animates layoutParams.x alone from its current value to x over 300 ms, refreshing each
        // frame; content stays unclickable until onAnimationEnd restores it, and only then is
        // listener told.
        ValueAnimator animator = ValueAnimator.ofInt(layoutParams.x, x);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                layoutParams.x = value;
                refresh();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                content.setClickable(true);
                if (listener != null)
                    listener.onMoveEnd();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator(0.5f));
        animator.start();
        content.setClickable(false);
    }


    /**
     * Same as animateToX, on the y axis only.
     */
    public void animateToY(final int y, final MoveEndListener listener) {
        ValueAnimator animator = ValueAnimator.ofInt(layoutParams.y, y);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                layoutParams.y = value;
                refresh();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                content.setClickable(true);
                if (listener != null)
                    listener.onMoveEnd();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator(0.5f));
        animator.start();
        content.setClickable(false);
    }

    /**
     * Expects velocities in pixels per millisecond, as onTouchEvent supplies them with a cap of 3.
     */
    public void flingTo(float vx, float vy, final MoveEndListener listener) {
        Point screenSize = DeviceUtils.getScreenSize(context);
        // Each axis duration is the time to cross the screen at that speed, capped at 300 ms.
        float xDuration = Math.min(Math.abs(screenSize.x / vx), 300);
        float yDuration = Math.min(Math.abs(screenSize.y / vy), 300);

        float f = 0.02f;
        // Worked case: on a 1080 x 1920 screen with vx 2 and vy 0.5, both axis durations cap at
        // 300, vx / f gives 100 and vy / f gives 25, so duration is max(100, 25) = 100 ms.
        long duration = (long) Math.max(Math.min(Math.abs(vx / f), xDuration), Math.min(Math.abs(vy / f), yDuration));
        // Travel is velocity times half the duration; with the numbers above the target is 100 px
        // along x and 25 px along y from the start.
        final int toX = (int) (layoutParams.x + vx * duration / 2);
        int toY = (int) (layoutParams.y + vy * duration / 2);


        // Interpolates both coordinates together so x and y arrive at the same time under the
        // linear interpolator.
        ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator() {
            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                Point start = (Point) startValue;
                Point end = (Point) endValue;

                int x = (int) (start.x + fraction * (end.x - start.x));
                int y = (int) (start.y + fraction * (end.y - start.y));
                return new Point(x, y);
            }
        }, new Point(layoutParams.x, layoutParams.y), new Point(toX, toY)).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point p = (Point) animation.getAnimatedValue();
                Logger.info("DragFloatingWindow", "p = " + p);
                // Unlike animateToX and animateToY, each frame goes through setPosition rather
                // than writing layoutParams directly.
                setPosition(p.x, p.y);
                refresh();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                content.setClickable(true);
                if (listener != null)
                    listener.onMoveEnd();
            }
        });
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
        content.setClickable(false);
    }

    public void snapToEdge() {
        adsorbToEdge(null);
    }

    public void adsorbToEdge(MoveEndListener listener) {
        // Bounds are refreshed first so the edge and the limits below use the current screen size.
        updateBounds();
        int edge = getEdgeDirection();
        // edges 0 and 3 are reached along y, the others along x
        if (edge == 0 || edge == 3) {
            // Edge 0 targets getPadding() and edge 3 targets getMaxY() minus the window height.
            int y = edge == 0 ? getPadding() : getMaxY() - getHeight();
            animateToY(y, listener);
        } else {
            // Edge 1 targets getMargin(); any other edge targets getMaxX() minus the window width.
            int x = edge == 1 ? getMargin() : getMaxX() - getWidth();
            animateToX(x, listener);
        }
    }

    /**
     * Maps the nearest edge to a rotation: 0 gives 90, 2 gives 180, 3 gives 270, and 1 or any
     * other value gives 0.
     */
    protected float getRotationAngle() {
        float angle = 0;
        switch (getEdgeDirection()) {
            case 0:
                angle = 90f;
                break;
            case 2:
                angle = 180f;
                break;
            case 3:
                angle = 270f;
                break;
            default:
                break;
        }
        return angle;
    }

    public int getEdgeDirection() {
        // The edge is chosen from the window centre, not its origin.
        return WindowUtils.getNearestEdge(context, getCenterX(), getCenterY());
    }

    /**
     * Keeps the last few touch points of a gesture to estimate fling speed from raw screen
     * coordinates and event times.
     */
    private class VelocityTracker2 {

        private List<TouchPoint> touchPoints = new LinkedList<>();
        private float velocityX, velocityY;

        public VelocityTracker2() {
        }

        public void addEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture discards points from the previous one.
                    touchPoints.clear();
                    break;
            }

            // At five points the oldest is dropped before adding, so the list never holds more
            // than five.
            if (touchPoints.size() == 5)
                touchPoints.remove(0);

            TouchPoint touchPoint = new TouchPoint(event.getRawX(), event.getRawY(), event.getEventTime());
            touchPoints.add(touchPoint);
        }

        public class TouchPoint {
            float rawX, rawY;
            long eventTime;

            public TouchPoint(float rawX, float rawY, long eventTime) {
                this.rawX = rawX;
                this.rawY = rawY;
                this.eventTime = eventTime;
            }
        }

        /**
         * Averages per-segment speeds over at most four segments, in px per ms times unit;
         * magnitudes above maxVelocity are clamped. Example: x at 0, 10 and 20 at times 0, 5 and 10
         * gives (2 + 2) / 2 = 2.
         */
        public void computeVelocity(int unit, float maxVelocity) {
            int size = touchPoints.size() >= 5 ? 4 : touchPoints.size() - 1;
            float vx = 0;
            float vy = 0;
            for (int i = 0; i < size; i++) {
                TouchPoint p1 = touchPoints.get(i);
                TouchPoint p2 = touchPoints.get(i + 1);
                float iX = p2.rawX - p1.rawX;
                float iY = p2.rawY - p1.rawY;
                long iT = p2.eventTime - p1.eventTime;
                vx += iX / iT;
                vy += iY / iT;
            }

            vx = vx / size * unit;
            velocityX = Math.max(-maxVelocity, Math.min(maxVelocity, vx));
            vy = vy / size * unit;
            velocityY = Math.max(-maxVelocity, Math.min(maxVelocity, vy));
        }

        public float getVelocityX() {
            return velocityX;
        }

        public float getVelocityY() {
            return velocityY;
        }
    }

    public class DragContainer extends FrameLayout {

        /**
         * Created lazily in onTouchEvent and set to null on each ACTION_DOWN, so it only holds
         * events of the current gesture that reached onTouchEvent.
         */
        private VelocityTracker2 touchTracker;

        public DragContainer(Context context) {
            super(context);
        }

        @Override
        public void addView(View child) {
            super.addView(child);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // A disabled container reports the event unhandled without dispatching it to children.
            if (!isEnabled())
                return false;

            int action = ev.getAction();
            // Raw coordinates are stored before any branch, so the intercept and touch handlers
            // run later in this same dispatch read the current finger position.
            rawX = ev.getRawX();
            rawY = ev.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The offset is measured against layoutParams at the moment of the press,
                    // matching how updatePosition subtracts it.
                    offsetX = rawX - layoutParams.x;
                    offsetY = rawY - layoutParams.y;

                    downRawX = rawX;
                    downRawY = rawY;
                    touchTracker = null;

                    if (dragListener != null)
                        dragListener.onPress();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A drag calls onRelease itself from onTouchEvent; this branch covers presses
                    // that never became a drag, so each release reaches onRelease from only one
                    // place.
                    if (!dragging && dragListener != null)
                        dragListener.onRelease();
                    break;
            }

            return super.dispatchTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Once the finger has moved beyond touchSlop from the press on either axis,
                    // the gesture is taken from the children and the move is reported; under
                    // standard ViewGroup rules later events then go straight to onTouchEvent.
                    if (touchEnabled &&
                            (Math.abs(downRawX - rawX) > touchSlop || Math.abs(downRawY - rawY) > touchSlop)) {
                        reportMoveEvent();
                        return true;
                    }
            }

            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false lets the event fall back to the parent.
            if (!touchEnabled)
                return false;

            if (touchTracker == null)
                touchTracker = new VelocityTracker2();

            // Every event, including the final ACTION_UP, is recorded before the branches below
            // read the velocity.
            touchTracker.addEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        if (dragListener != null) {
                            // Listeners see this order: onEnd with the final layout params, then
                            // onRelease, then onFling with the computed speed.
                            dragListener.onEnd(layoutParams);
                        }
                        if (dragListener != null) {
                            dragListener.onRelease();
                        }
                        if (touchTracker != null) {
                            // Unit 1 keeps the velocity in pixels per millisecond, capped at 3 in
                            // either direction, the form flingTo expects.
                            touchTracker.computeVelocity(1, 3);
                            Logger.info("DragFloatingWindow", "(" + touchTracker.getVelocityX() + ", " + touchTracker.getVelocityY() + ")");
                            if (dragListener != null) {
                                dragListener.onFling(touchTracker.getVelocityX(), touchTracker.getVelocityY());
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move starts the drag and reports onStart with the params before
                    // this move is applied; later moves report onMove.
                    if (!dragging) {
                        dragging = true;
                        if (dragListener != null) {
                            dragListener.onStart(layoutParams);
                        }
                    } else {
                        if (dragListener != null) {
                            dragListener.onMove(layoutParams);
                        }
                    }
                    updatePosition();
                    break;
            }

            // Consuming every event keeps the rest of the gesture coming to this container.
            return true;
        }
    }

    /**
     * Callbacks for a gesture: onPress and onRelease bracket each touch, while onStart, onMove,
     * onEnd and onFling come only from drags.
     */
    public static interface DragListener {
        void onStart(WindowManager.LayoutParams params);

        void onMove(WindowManager.LayoutParams params);

        void onEnd(WindowManager.LayoutParams params);

        void onFling(float vx, float vy);

        void onPress();

        void onRelease();
    }

    //拖动监听
    public static class DefaultDragListener implements DragListener {

        /**
         * Target of flingTo and adsorbToEdge in onFling; set through setWindow.
         */
        private DragFloatingWindow window;
        /**
         * Window handed to the close circle when it appears; set through init.
         */
        private DragFloatingWindow floatingWindow;
        private CloseCircleWindow controller;
        /**
         * Main-thread handler created in init; message 1 shows the close circle.
         */
        private Handler handler;

        public void setWindow(DragFloatingWindow window) {
            this.window = window;
        }

        /**
         * Without this call, controller and handler stay null, so onPress, onRelease, onMove and
         * onEnd do nothing.
         */
        public void init(Context context, final DragFloatingWindow floatingWindow) {
            controller = CloseCircleWindow.getInstance(context);
            this.floatingWindow = floatingWindow;
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 1) {
                        if (controller != null) {
                            controller.show(floatingWindow);
                        }
                    }
                }
            };
        }

        @Override
        public void onStart(WindowManager.LayoutParams params) {

        }

        @Override
        public void onMove(WindowManager.LayoutParams params) {
            if (controller != null) {
                // Passes each moved layout to the close circle.
                controller.onLayoutChanged(params);
            }
        }

        @Override
        public void onEnd(WindowManager.LayoutParams params) {
            if (controller != null) {
                // The first callback runs prepareQuit and then onAdsorbSuccess, the second
                // onAdsorbFail; which one runs is decided inside CloseCircleWindow.
                controller.quitWithCallbacks(new Runnable() {
                    @Override
                    public void run() {
                        controller.prepareQuit();
                        onAdsorbSuccess();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        onAdsorbFail();
                    }
                });
            }
        }

        @Override
        public void onFling(float vx, float vy) {
            if (window != null) {
                // Chains the fling, then snapping to the nearest edge, then onFlingEnd, which is
                // skipped if the window was hidden meanwhile.
                window.flingTo(vx, vy, new MoveEndListener() {
                    @Override
                    public void onMoveEnd() {
                        window.adsorbToEdge(() -> {
                            if (window.isShowing()) {
                                onFlingEnd();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onPress() {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                // The close circle appears only if the press lasts 200 ms; onRelease removes the
                // pending message, so a quick tap never shows it.
                handler.sendMessageDelayed(msg, 200);
            }
        }

        @Override
        public void onRelease() {
            if (handler != null) {
                handler.removeMessages(1);
            }

            if (controller != null) {
                controller.fadeOut();
            }
        }

        /**
         * Empty hooks for subclasses: the end of a fling, and either outcome passed back from the
         * close circle.
         */
        public void onFlingEnd() {

        }

        public void onAdsorbSuccess() {

        }

        public void onAdsorbFail() {

        }
    }

}
