package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.close;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;

/**
 * Bottom strip overlay holding the close circle that a dragged floating window can be dropped on.
 * One shared instance is kept per process.
 */
public class CloseCircleWindow extends FloatingWindow {
    /**
     * Built from the first Context passed to getInstance; later calls ignore their argument.
     */
    private static CloseCircleWindow sInstance;

    public static CloseCircleWindow getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CloseCircleWindow(context);
        }
        return sInstance;
    }

    /**
     * Only hides the window. The instance stays cached, so getInstance returns the same window
     * afterwards.
     */
    public static void destroyInstance() {
        if (sInstance != null) {
            sInstance.hide();
        }
    }

    private View closeCircle;

    public enum IntersectResult {
        INTERSECT_ENOUGH,
        INTERSECT,
        NO_INTERSECT
    }

    private CloseCircleWindow(Context context) {
        super(context);
        // -1 is MATCH_PARENT, so the strip spans the full width. Its height is a third of the
        // screen, e.g. 640 px on a 1920 px tall screen.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowUtils.getScreenHeight(context) / 3);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        setContentView(createView());
    }

    @Override
    protected String getReportName() {
        return "关闭悬浮窗窗口";
    }

    private View createView() {
        FrameLayout contentView = (FrameLayout) LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_close_circle_window, null);
        closeCircle = contentView.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_close_circle);
        return contentView;
    }

    /**
     * Classifies how the dragged window's rect overlaps the circle in screen coordinates. The
     * inner rect is the circle shrunk by space on every side, e.g. a 120 px circle with space 20
     * leaves an 80 px core. Touching only the ring gives INTERSECT; reaching the core gives
     * INTERSECT_ENOUGH. A hidden or disabled circle always gives NO_INTERSECT.
     */
    private IntersectResult getIntersection(WindowManager.LayoutParams params) {
        IntersectResult result = CloseCircleWindow.IntersectResult.NO_INTERSECT;
        if (this.closeCircle.isShown() && this.closeCircle.isEnabled()) {
            Rect rect = new Rect(params.x, params.y, params.x + params.width, params.y + params.height);
            int[] loc = new int[2];
            this.closeCircle.getLocationOnScreen(loc);
            int space = this.context.getResources().getDimensionPixelSize(
                    com.tordefen.screenrecorder.editor.R.dimen.durec_float_window_close_space);
            int w = this.closeCircle.getWidth();
            int h = this.closeCircle.getHeight();
            Rect intersectYes = new Rect(loc[0], loc[1], loc[0] + w, loc[1] + h);
            Rect intersectEnough = new Rect(loc[0] + space, loc[1] + space, loc[0] + w - space, loc[1] + h - space);
            // intersect() overwrites the receiver with the overlap; only its boolean result is
            // used here.
            if (!intersectYes.intersect(rect)) {
                return CloseCircleWindow.IntersectResult.NO_INTERSECT;
            }
            if (!intersectEnough.intersect(rect)) {
                return CloseCircleWindow.IntersectResult.INTERSECT;
            }
            return CloseCircleWindow.IntersectResult.INTERSECT_ENOUGH;
        }
        return result;
    }

    /**
     * Restores the initial height and keeps the window attached, with its content invisible, ready
     * for show(target).
     */
    public void hide() {
        setHeight(WindowUtils.getScreenHeight(context) / 3);
        show();
        content.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Attaches the window only if the circle is not yet in one. Alpha 0 keeps it unseen until
     * show(target) fades it in.
     */
    public void hideIfDetached() {
        if (!closeCircle.isAttachedToWindow()) {
            show();
            closeCircle.setAlpha(0);
        }
    }

    /**
     * Binds the dragged window and fades the circle in. The circle stays disabled for the 200 ms
     * animation, so intersection tests report NO_INTERSECT until it lands.
     */
    public void show(DragFloatingWindow floatingWindow) {
        target = floatingWindow;
        show();
        content.setVisibility(View.VISIBLE);
        int endX = 0;
        // Same translation formula as setOffset, so the animation ends where drag tracking would
        // place the circle.
        int endY = -getHeight() + closeCircle.getHeight() + offsetY;
        endX += this.offsetX;
        closeCircle.setEnabled(false);
        closeCircle.animate().alpha(1).translationY(endY).translationX(endX).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                closeCircle.setEnabled(true);
            }
        }).start();
    }

    private void moveTo(Point point) {
        setOffset(point.x, point.y);
    }

    private void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        closeCircle.setTranslationX(offsetX);
        closeCircle.setTranslationY(-getHeight() + closeCircle.getHeight() + offsetY);
    }

    /**
     * Fades the circle out and slides it down by its own height. Until the end action runs, target
     * is still set and onLayoutChanged keeps tracking it. The end action restores auto-adsorb,
     * drops the target and clears opened.
     */
    public void fadeOut() {
        closeCircle.animate().alpha(0).translationY(closeCircle.getHeight())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (target != null) {
                            target.setAutoAdsorb(true);
                        }
                        target = null;
                        content.setVisibility(View.INVISIBLE);
                        opened = false;
                    }
                })
                .setDuration(200)
                .start();
    }

    /**
     * Hides the circle at once, without the fade of fadeOut, as the dragged window is about to
     * close.
     */
    public void prepareQuit() {
        closeCircle.animate().cancel();
        closeCircle.setAlpha(0);
        content.setVisibility(View.INVISIBLE);
    }

    public Point getPosition() {
        return WindowUtils.getViewCenter(closeCircle);
    }

    @Override
    public void dismiss() {
        fadeOut();
    }

    /**
     * True while the dragged window is snapped into the circle. Set only in onLayoutChanged and
     * cleared in fadeOut.
     */
    private boolean opened = false;

    /**
     * Called on every move of the dragged window. Snapping in needs INTERSECT_ENOUGH, but
     * releasing needs NO_INTERSECT, so moving within the ring keeps the current state. While
     * snapped, auto-adsorb is off and the circle stops drifting.
     */
    public void onLayoutChanged(WindowManager.LayoutParams layoutParams) {
        if (target != null) {
            CloseCircleWindow.IntersectResult result = getIntersection(layoutParams);
            boolean intersectEnough = (result == CloseCircleWindow.IntersectResult.INTERSECT_ENOUGH);
            boolean noIntersect = (result == CloseCircleWindow.IntersectResult.NO_INTERSECT);
            if (opened && noIntersect) {
                target.setAutoAdsorb(true);
                // cancel() also fires onAnimationEnd, so a pending quit action runs and
                // animationFinished becomes true.
                if (positionAnimator != null) {
                    positionAnimator.cancel();
                }
                opened = !opened;
            } else if (!opened && intersectEnough) {
                target.setAutoAdsorb(false);
                animateToTarget();
                WindowUtils.vibrate(context);
                opened = !opened;
            }
            // Drifts the circle a little toward the window while it is not snapped.
            if (target.getAutoAdsorb()) {
                moveTo(computeOffset(layoutParams));
            }
        }
    }

    private ValueAnimator positionAnimator;
    private Runnable pendingAction;

    /**
     * With no target, only defaultAction runs. When snapped, quitAction runs now, or after the
     * snap animation ends; only the latest quitAction is kept. Otherwise the circle is dismissed
     * and defaultAction runs. quitAction must be non-null when snapped.
     */
    public void quitWithCallbacks(Runnable quitAction, Runnable defaultAction) {
        if (this.target == null) {
            if (defaultAction != null) {
                defaultAction.run();
            }
        } else if (this.isOpened()) {
            if (animationFinished) {
                quitAction.run();
            } else {
                pendingAction = quitAction;
            }
            ReportHelper.getInstance().reportEvent("record_details", "close_quit", target.getClass().getSimpleName());
        } else {
            fadeOut();
            if (defaultAction != null) {
                defaultAction.run();
            }
        }
    }

    /**
     * False from the start of a snap animation until its end.
     */
    private boolean animationFinished;

    /**
     * Offset is 4% of the window origin's distance from screen center, e.g. x 1000 on a 1080 px
     * wide screen gives (int)(0.04 * 460) = 18.
     */
    private Point computeOffset(WindowManager.LayoutParams layoutParams) {
        float adjustCoefficient = 0.04f;
        int distX = (int) (adjustCoefficient * (layoutParams.x - WindowUtils.getScreenWidth(context) / 2.0f));
        int distY = (int) (adjustCoefficient * (layoutParams.y - WindowUtils.getScreenHeight(context) / 2.0f));
        return new Point(distX, distY);
    }

    /**
     * Aims the target's top-left so that its center lands on the circle center.
     */
    private void animateToTarget() {
        Point center = getPosition();
        int x = center.x;
        int y = center.y;
        x -= target.getWidth() / 2;
        y -= target.getHeight() / 2;
        int beganX = target.getX();
        int beganY = target.getY();
        animateBetween(new Point(beganX, beganY), new Point(x, y));
    }

    /**
     * Interpolates linearly between the points. OvershootInterpolator pushes the fraction past 1,
     * so the window briefly passes the circle center before settling.
     */
    private void animateBetween(Point begin, Point end) {
        positionAnimator = ValueAnimator.ofObject(new TypeEvaluator<Point>() {
            @Override
            public Point evaluate(float fraction, Point startValue, Point endValue) {
                return interpolate(fraction, startValue, endValue);
            }

            public Point interpolate(float fraction, Point startValue, Point endValue) {
                int x = (int) (startValue.x + (endValue.x - startValue.x) * fraction);
                int y = (int) (startValue.y + (endValue.y - startValue.y) * fraction);
                return new Point(x, y);
            }
        }, begin, end);
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Point value = (Point) animation.getAnimatedValue();
                // fadeOut may clear target mid-animation; the remaining frames then move nothing.
                if (target != null) {
                    target.setPosition(value.x, value.y);
                    target.refresh();
                }
            }
        });
        positionAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (pendingAction != null) {
                    pendingAction.run();
                    pendingAction = null;
                }
                animationFinished = true;
            }
        });
        positionAnimator.setInterpolator(new OvershootInterpolator());
        positionAnimator.setDuration(100);
        positionAnimator.start();
        animationFinished = false;
    }

    private DragFloatingWindow target;
    private int offsetX;
    private int offsetY;

    public boolean isOpened() {
        return opened;
    }
}
