/*
 * Base class for overlay windows that are placed through WindowManager. The constructor builds the
 * layout params from overridable default getters and wraps the content in a container that handles
 * the back key. Setters only change the stored params; show() clamps the position inside the
 * screen margins and then adds the container or updates it, refresh() pushes later changes, and
 * dismiss() removes it. The showing flag links these calls, and setContentView() must be called
 * before the first show().
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.baidu.a.a_2;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.OverlayPermissionTracker;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public abstract class FloatingWindow {
    private final WindowManager windowManager;
    protected final Context context;
    protected WindowManager.LayoutParams layoutParams;
    /**
     * This container is what gets added to and removed from the window, so its identity must stay
     * fixed while it is showing.
     */
    protected ViewGroup content;
    /**
     * The minimum distance from the screen edges used when clamping; a negative value allows the
     * window to go off screen.
     */
    private int margin = 0;
    /**
     * True from a successful addView until dismiss().
     */
    private boolean showing = false;

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // This calls overridable getters from the constructor, so subclass overrides run before
        // the subclass's field initializers and constructor body and must not rely on subclass
        // fields.
        layoutParams = createLayoutParams();
        // This container, not the caller's view, is the view added to the window manager.
        // setContentView() swaps its single child.
        content = new ContentLayout(this.context);
    }

    /**
     * By default the window is 200×200 at the top-left corner (0,0), has no animation, and takes
     * its type from PermissionHelperProvider.
     */
    protected WindowManager.LayoutParams createLayoutParams() {
        int windowType = getWindowType();
        int width = getDefaultWidth();
        int height = getDefaultHeight();
        int flags = getDefaultFlags();
        int format = getDefaultFormat();
        int gravity = getDefaultGravity();
        int x = getDefaultX();
        int y = getDefaultY();
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(width, height);
        p.format = format;
        p.windowAnimations = 0;
        p.type = windowType;
        p.flags = flags;
        p.format = format;
        p.gravity = gravity;
        p.windowAnimations = 0;
        p.x = x;
        p.y = y;
        p.width = width;
        p.height = height;
        if (BuildFlags.debugEnabled) {
            Logger.info("FloatingWindow", "Window Type:" + windowType);
            Logger.info("FloatingWindow", "Width:" + width);
            Logger.info("FloatingWindow", "Height:" + height);
        }

        return p;
    }

    protected int getWindowType() {
        return PermissionHelperProvider.getInstance().getWindowType(context);
    }

    protected int getDefaultHeight() {
        return 200;
    }

    protected int getDefaultWidth() {
        return 200;
    }

    protected int getDefaultFlags() {
        // NOT_TOUCH_MODAL passes touches outside the window's bounds to the windows behind it, and
        // NOT_FOCUSABLE keeps the keyboard and key events away from this window.
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;                            //布局占屏幕，可以扩展到装潢
    }

    protected int getDefaultFormat() {
        return PixelFormat.RGBA_8888;
    }

    protected int getDefaultGravity() {
        return Gravity.LEFT | Gravity.TOP;
    }

    protected int getDefaultX() {
        return 0;
    }

    protected int getDefaultY() {
        return 0;
    }

    public int getWidth() {
        return layoutParams.width;
    }

    public int getHeight() {
        return layoutParams.height;
    }

    public int getX() {
        return layoutParams.x;
    }

    public int getY() {
        return layoutParams.y;
    }

    /**
     * Clamps x into [margin, screenWidth - margin - width]: with a screen of 1080, a margin of 10
     * and a width of 200, 2000 becomes 870 and -5 becomes 10. Only the params change; the move
     * appears after show() or refresh().
     */
    public void setX(int x) {
        layoutParams.x = Math.min(DeviceUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, x));
    }

    public void setY(int y) {
        layoutParams.y = Math.min(DeviceUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, y));
    }

    public void setPosition(int x, int y) {
        // These raw values are overwritten at once by the clamped ones below.
        layoutParams.x = x;
        layoutParams.y = y;

        layoutParams.x = Math.min(DeviceUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, x));
        layoutParams.y = Math.min(DeviceUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, y));
    }

    /**
     * Like the other flag setters, this changes only the stored flags, so it takes effect after
     * show() or refresh(). Key events, including back, reach a window only when it is focusable.
     */
    public void setFocusable(boolean focusable) {
        if (focusable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    public void setTouchable(boolean touchable) {
        if (touchable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            // Full screen and LAYOUT_IN_SCREEN are kept mutually exclusive; each branch sets one
            // and clears the other.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
    }

    public void setMargin(int margin) {
        this.margin = margin;
        // A negative margin widens the clamp range past the edges, so margin -50 allows x = -50;
        // FLAG_LAYOUT_NO_LIMITS then lets the window manager place the window there.
        if (margin < 0) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }

    public void setWidth(int width) {
        layoutParams.width = width;
    }

    public void setHeight(int height) {
        layoutParams.height = height;
    }

    public void setGravity(int gravity) {
        layoutParams.gravity = gravity;
    }

    public int getMargin() {
        return margin;
    }

    public int getPadding() {
        return margin;
    }

    /**
     * The right bound of the allowed area, without subtracting the window width as setX does.
     */
    public int getMaxX() {
        return WindowUtils.getScreenWidth(context) - margin;
    }

    public int getMaxY() {
        return WindowUtils.getScreenHeight(context) - margin;
    }

    public int getInset() {
        return margin;
    }

    /**
     * Replaces the container's only child; show() throws if the container has no child.
     */
    public void setContentView(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    public void show() {
        Logger.info("FloatingWindow", "the window isShowing: " + showing);
        // The stored position is clamped against the current screen size on every show(),
        // including values set through setWidth or layoutParams directly.
        layoutParams.x = Math.min(DeviceUtils.getScreenWidth(context) - margin - getWidth(), Math.max(margin, layoutParams.x));
        layoutParams.y = Math.min(DeviceUtils.getScreenHeight(context) - margin - getHeight(), Math.max(margin, layoutParams.y));
        if (showing) {
            try {
                windowManager.updateViewLayout(content, layoutParams);
            } catch (Exception e) {
                Logger.error("FloatingWindow", "window update position failed: " + e.getMessage());
            }
        } else {
            if (content.getChildCount() == 0) {
                throw new IllegalStateException("mContent can't be null, Please call setContentView(View v)");
            }
            try {
                // The flag is set before addView and cleared again if addView throws, and
                // reportShow() runs only after a successful add. A failed add is logged and
                // reported to OverlayPermissionTracker rather than thrown.
                showing = true;
                windowManager.addView(content, layoutParams);
                reportShow();
            } catch (Exception e) {
                showing = false;
                Logger.info("FloatingWindow", "window add failed: " + e.getMessage());
                OverlayPermissionTracker.reportAddFailed();
            }
        }
    }

    /**
     * Reports an event named by the subclass, then calls a_2.a; onDismissed() makes the matching
     * a_2.b call.
     */
    protected void reportShow() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent(getReportName());
        a_2.a(context);
    }

    protected abstract String getReportName();

    /**
     * Unlike show(), this does not clamp the position and does nothing while the window is hidden.
     */
    public void refresh() {
        if (showing) {
            try {
                windowManager.updateViewLayout(content, layoutParams);
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "refresh failed: " + e.getMessage());
            }
        }
    }

    public void dismiss() {
        Logger.info("FloatingWindow", "the window isShowing: " + showing);
        if (showing) {
            // The flag is cleared before removal, so if removeViewImmediate throws the window is
            // still treated as hidden and onDismissed() is skipped.
            showing = false;
            try {
                windowManager.removeViewImmediate(content);
                onDismissed();
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "removeView error: " + e.getMessage());
            }
        }
    }

    /**
     * A subclass that overrides this without calling super skips the a_2.b call.
     */
    protected void onDismissed() {
        a_2.b(context);
    }

    public boolean isShowing() {
        return showing;
    }

    private class ContentLayout extends FrameLayout {
        public ContentLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent k) {
            boolean handled = false;

            // Only ACTION_UP of back is consumed, and only when a listener exists; ACTION_DOWN and
            // all other keys go through normal dispatch.
            if ( k.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                switch ( k.getAction() ) {
                    case KeyEvent.ACTION_UP:
                        BackPressListener listener = getBackPressListener();
                        if (listener != null) {
                            listener.onBackPressed();
                            handled = true;
                        }
                        break;
                }
            }

            if ( !handled ) {
                handled = super.dispatchKeyEvent(k);
            }

            return handled;
        }
    }

    /**
     * Returns null by default, so back presses reach normal dispatch unless a subclass supplies a
     * listener.
     */
    protected BackPressListener getBackPressListener() {
        return null;
    }

    public interface BackPressListener {
        void onBackPressed();
    }
}
