/*
 * Shows a floating popup with an arrow next to a target view by adding a layout straight to the
 * WindowManager. The constructor inflates the container, reorders and rotates the arrow for the
 * gravity, then asks the subclass for its content through createContentView. show measures the
 * container against the room left on the chosen side of the target, places the window clamped to
 * the screen, adds it, and then moves the arrow to point at the target's center. The shown flag
 * pairs show with dismiss so the container is added at most once at a time.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.guidance;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * Helper class used to show guidance popups.
 */
public abstract class GuidancePopup {
    protected Context context;
    private int gravity;
    private LinearLayout container;
    private FrameLayout contentLayout;
    private View arrow;
    /**
     * True from a show call until the next dismiss; guards against adding the same container
     * twice.
     */
    private boolean shown = false;
    /**
     * Read in the constructor only after createContentView, so it is still null while a subclass
     * builds its content.
     */
    private DisplayMetrics displayMetrics;
    private WindowManager windowManager;

    public GuidancePopup(Context context, int gravity) {
        this.context = context;
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_guidance_layout, null);
        contentLayout = container.findViewById(R.id.durec_guidance_content);
        arrow = container.findViewById(R.id.durecGuidanceBottomTriangle);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        this.gravity = gravity;
        // BOTTOM and RIGHT move the arrow before the content so it sits on the side facing the
        // target; TOP keeps the inflated order.
        switch (this.gravity) {
            case Gravity.TOP:
                container.setOrientation(LinearLayout.VERTICAL);
                break;
            case Gravity.BOTTOM:
                // Rotate the bottom triangle
                container.setOrientation(LinearLayout.VERTICAL);
                container.removeAllViews();
                container.addView(arrow);
                container.addView(contentLayout);
                arrow.setRotation(180f);
                break;
            case Gravity.LEFT:
                // Rotate the bottom triangle
                container.setOrientation(LinearLayout.HORIZONTAL);
                arrow.setRotation(270f);
                // Rotation does not change layout bounds, so a negative margin of half the
                // width-height difference pulls the rotated arrow in; a 20x10 arrow gets (10 - 20)
                // / 2 = -5.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
                if (lp.height > lp.width) {
                    lp.leftMargin = (lp.width - lp.height) / 2;
                } else {
                    lp.leftMargin = (lp.height - lp.width) / 2;
                }
                arrow.setLayoutParams(lp);
                break;
            case Gravity.RIGHT:
                // Rotate the bottom triangle
                container.setOrientation(LinearLayout.HORIZONTAL);
                container.removeAllViews();
                container.addView(arrow);
                container.addView(contentLayout);
                arrow.setRotation(90f);
                // Same compensation as LEFT, applied on the right side because the arrow now comes
                // first.
                lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
                if (lp.height > lp.width) {
                    lp.rightMargin = (lp.width - lp.height) / 2;
                } else {
                    lp.rightMargin = (lp.height - lp.width) / 2;
                }
                arrow.setLayoutParams(lp);
                break;
            default:
                break;
        }

        // Runs before subclass field initializers, so subclasses must create their views inside
        // this call rather than in field declarations.
        contentLayout.addView(createContentView());

        displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    protected abstract View createContentView();

    /**
     * Tints both backgrounds with SRC_IN so arrow and body share one color; both views need a
     * background drawable.
     */
    public void setBackgroundTint(int tint) {
        Drawable drawableContent = contentLayout.getBackground();
        drawableContent.setColorFilter(tint, PorterDuff.Mode.SRC_IN);

        Drawable drawableArrow = arrow.getBackground();
        drawableArrow.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Show the popup, aligned to the given view using the provided offset.
     * The gravity will be applied to align the popup to the aligned view.
     *
     * @param alignedView view to align the popup with
     * @param offsetX     X offset
     * @param offsetY     Y offset
     */
    public void show(View alignedView, int offsetX, int offsetY) {
        // A second show before dismiss is ignored, even for a different target view.
        if (shown) {
            return;
        }
        shown = true;
        int offsetWidth, offsetHeight;
        // Half the target's measured size, the distance from its center to its edges; an
        // unmeasured target gives 0.
        offsetWidth = alignedView.getMeasuredWidth() / 2;
        offsetHeight = alignedView.getMeasuredHeight() / 2;

        Point oriPoint = WindowUtils.getViewCenter(alignedView);

        WindowManager.LayoutParams lp = createLayoutParams();
        // Set window size at max possible size to estimate view size
        int ml = context.getResources().getDimensionPixelOffset(R.dimen.durec_guidance_window_ml);
        // Free space on the chosen side minus margin ml on both sides (ml << 1 is 2 * ml); LEFT
        // with center x 500, target width 100 and ml 16 gives w = 500 - 50 - 32 = 418 at full
        // screen height. Other gravities leave w and h at 0.
        int w = 0, h = 0;
        if (gravity == Gravity.LEFT) {
            w = oriPoint.x - offsetWidth - (ml << 1);
            h = displayMetrics.heightPixels;
        } else if (gravity == Gravity.RIGHT) {
            w = displayMetrics.widthPixels - (oriPoint.x + offsetWidth) - (ml << 1);
            h = displayMetrics.heightPixels;
        } else if (gravity == Gravity.TOP) {
            h = oriPoint.y - offsetHeight;
            w = displayMetrics.widthPixels - (ml << 1);
        } else if (gravity == Gravity.BOTTOM) {
            h = displayMetrics.heightPixels - (oriPoint.y + offsetHeight);
            w = displayMetrics.widthPixels - (ml << 1);
        }

        // AT_MOST lets the content wrap but caps it at the free space, and the measured size
        // drives all placement below.
        container.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));

        switch (gravity) {
            case Gravity.LEFT:
                // The right edge of the window sits one margin left of the target; a 300-wide
                // container in the example gives x = 500 - 50 - 16 - 300 = 134.
                lp.x = oriPoint.x - offsetWidth - ml - container.getMeasuredWidth();
                lp.width = container.getMeasuredWidth();
                // Side popups are centered vertically on the target and kept on screen.
                lp.y = clampY(oriPoint.y);
                break;
            case Gravity.RIGHT:
                lp.x = oriPoint.x + offsetWidth + ml;
                lp.width = container.getMeasuredWidth();
                lp.y = clampY(oriPoint.y);
                break;
            case Gravity.TOP:
                // The window's bottom edge meets the target's top edge; no margin is used
                // vertically.
                lp.y = oriPoint.y - offsetHeight - container.getMeasuredHeight();
                lp.x = clampX(oriPoint.x, ml);
                lp.height = container.getMeasuredHeight();
                break;
            case Gravity.BOTTOM:
                lp.y = oriPoint.y + offsetHeight;
                lp.x = clampX(oriPoint.x, ml);;
                lp.height = container.getMeasuredHeight();
                break;
            default:
                break;
        }

        // Offsets are added after clamping, so they can push the popup partly off screen.
        lp.x += offsetX;
        lp.y += offsetY;
        // Errors from addView are swallowed and shown stays true, so a later dismiss still calls
        // removeView and swallows that error too.
        try {
            windowManager.addView(container, lp);

        } catch (Exception ignored) {
        }
        // Align arrow
        switch (gravity) {
            // Uses the final lp.x or lp.y, which include the offsets, so the arrow still points at
            // the target center.
            case Gravity.LEFT:
            case Gravity.RIGHT:
                alignArrowY(oriPoint.y, lp.y, container.getMeasuredHeight());
                break;
            case Gravity.TOP:
            case Gravity.BOTTOM:
                alignArrowX(oriPoint.x, lp.x, container.getMeasuredWidth());
                break;
            default:
                break;
        }
    }

    /**
     * Centers the container on y and keeps its top within 0 and screen height minus container
     * height; y 100 with a 400-tall container gives -100, raised to 0. A container taller than the
     * screen ends up with a negative top.
     */
    private int clampY(int y) {
        int oriY = y;

        oriY -= container.getMeasuredHeight() / 2;
        if (oriY < 0) {
            oriY = 0;
        }
        if (oriY + container.getMeasuredHeight() > displayMetrics.heightPixels) {
            oriY = displayMetrics.heightPixels - container.getMeasuredHeight();
        }
        return oriY;
    }

    /**
     * Centers on x, also subtracting ml, then keeps the window ml away from both screen edges; x
     * 100, width 400, ml 16 on a 1080 screen gives 100 - 216 = -116, raised to 16.
     */
    private int clampX(int x, int ml) {
        int oriX = x;
        oriX -= container.getMeasuredWidth() / 2 + ml;
        if (oriX < ml) {
            oriX = ml;
        }
        if (oriX + container.getMeasuredWidth() > displayMetrics.widthPixels - ml) {
            oriX = displayMetrics.widthPixels - container.getMeasuredWidth() - ml;
        }
        return oriX;
    }

    /**
     * Sets the arrow's left margin so its center lands at x relative to the window; x 540, window
     * x 340 and arrow width 20 give 540 - 340 - 10 = 190. Only overflow past the right edge is
     * clamped, so a negative margin stays.
     */
    private void alignArrowX(int x, int containerX, int containerW) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        lp.leftMargin = x - containerX - lp.width / 2;
        if (lp.leftMargin + lp.width > containerW) {
            lp.leftMargin = containerW - lp.width;
        }
        arrow.setLayoutParams(lp);
    }

    /**
     * Same as alignArrowX on the vertical axis, using the arrow's top margin and the window's top
     * y.
     */
    private void alignArrowY(int y, int containerY, int containerH) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
        lp.topMargin = y - lp.height / 2 - containerY;
        if (lp.topMargin + lp.height > containerH) {
            lp.topMargin = containerH - lp.height;
        }
        arrow.setLayoutParams(lp);
    }

    /**
     * Remove popup from window.
     */
    public void dismiss() {
        // Resetting shown lets the same popup be shown again later.
        if (shown) {
            try {
                windowManager.removeView(container);
            } catch (Exception ignored) {
            }
            shown = false;
        }
    }

    /**
     * Dismiss the popup 500 milliseconds after the given delay.
     *
     * @param delay Dismissing delay in milliseconds.
     */
    protected void dismissDelayed(final int delay) {
        // When the posted task runs, dismiss does nothing if the popup is not shown at that
        // moment.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, delay + 500);
    }

    public WindowManager.LayoutParams createLayoutParams() {
        int permissionFlag;

        // The window type comes from PermissionHelperProvider for the application context.
        permissionFlag = PermissionHelperProvider.getInstance().getWindowType(DuRecorderApplication.getAppContext());

        // FLAG_NOT_FOCUSABLE leaves key input with the app below, FLAG_NOT_TOUCH_MODAL sends
        // touches outside the popup to windows behind it, and FLAG_LAYOUT_IN_SCREEN places the
        // window against the whole screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                permissionFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // Replaces the TRANSLUCENT format passed to the constructor.
        params.format = PixelFormat.RGBA_8888;
        // TOP|LEFT makes lp.x and lp.y offsets from the screen's top-left corner, which the
        // position math in show relies on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }
}
