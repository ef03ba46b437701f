/*
 * Base view for a draggable watermark item inside a WatermarkCanvasView, which keeps its position
 * as center fractions in its WatermarkItem info. Dragging a selected item turns finger movement
 * into new center fractions and requests a layout. layout() then ignores the bounds it is given
 * and places the view from those fractions, clamping it inside the container and writing the
 * clamped center back. Each item keeps a horizontal (h*) and a vertical (v*) center pair.
 * WatermarkState's vertical and live flags decide which pair is read or written, and live mode
 * writes both.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * 可拖动的水印View
 */

class WatermarkItemView<T extends WatermarkItem> extends View {

    /**
     * Padding in pixels around the content. Drag clamping lets the view reach this far past each
     * container edge. It is 0 here unless a subclass changes it.
     */
    protected int paddingPx = 0;

    /**
     * Raw screen coordinates of the last touch event. Deltas use raw coordinates because the view
     * itself moves during a drag, which would shift view-relative ones.
     */
    private int lastRawX;
    private int lastRawY;
    protected final WatermarkCanvasView container;

    /**
     * Set on the first move and never cleared in this class; read through isDragged.
     */
    private boolean dragged;
    protected T info;
    /**
     * Reset on each down, so only gestures that actually moved are reported on up.
     */
    private boolean moved;

    public WatermarkItemView(Context context, T info, WatermarkCanvasView container) {
        super(context);
        this.info = info;
        this.container = container;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Items that are not selected do not consume touches, so the events pass to views underneath.
        if (!info.selected) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (container == null) {
                    // Returning false on ACTION_DOWN means this view does not take the rest of the
                    // gesture.
                    return false;
                }
                Logger.info("PersonalizedWatermarkItem", "action down");
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragged = true;
                moved = true;
                int dx = (int) event.getRawX() - lastRawX;
                int dy = (int) event.getRawY() - lastRawY;
                Logger.info("PersonalizedWatermarkItem", "action move dx:" + dx + ",dy:" + dy);
                int newLeft;
                int newTop;
                newLeft = getLeft() + dx;
                newTop = getTop() + dy;
                // These checks keep the new top-left inside the container widened by paddingPx on
                // every side. Example: container 1000 wide, view 200 wide, padding 10, proposed
                // left 820; 1020 ≥ 1010, so left becomes 810.
                if (getWidth() + newLeft >= container.getWidth() + paddingPx) {
                    newLeft = container.getWidth() + paddingPx - getWidth();
                }
                if (newLeft <= 0 - paddingPx) {
                    newLeft = 0 - paddingPx;
                }

                if (getHeight() + newTop >= container.getHeight() + paddingPx) {
                    newTop = container.getHeight() + paddingPx - getHeight();
                }

                if (newTop <= 0 - paddingPx) {
                    newTop = 0 - paddingPx;
                }

                // Moving from the top-left to the center before dividing: 810 + 100 = 910, stored
                // as 0.91 of a 1000-wide container.
                newLeft += getMeasuredWidth() / 2;

                newTop += getMeasuredHeight() / 2;

                setCenterPercentX(newLeft * 1.0f / container.getWidth());
                setCenterPercentY(newTop * 1.0f / container.getHeight());
                // The new position takes effect only when layout() reads the updated fractions.
                requestLayout();
                // Resetting the anchor after each move keeps the next delta incremental rather
                // than measured from the touch-down point.
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    WatermarkReporter.reportMove(WatermarkState.isLive() ? "live" : "record");
                }
                break;
        }
        // Selected items consume every action type, including ones not handled above.
        return true;
    }

    /**
     * Skipped while the container height is still 0. The view is mapped into an area as tall as
     * the container with the screen's aspect ratio, kept inside it on each axis, and converted
     * back to center fractions. A box larger than the area on an axis is pinned to start at 0.
     */
    protected void clampCenter() {
        Context context = getContext();
        if (container.getHeight() != 0) {
            int screenWidth;
            int screenHeight;
            screenWidth = DeviceUtils.getRealScreenWidth(context);
            screenHeight = DeviceUtils.getRealScreenHeight(context);

            if (WatermarkState.isVertical()) {
                float containerHeight = container.getHeight();
                // Example: container 540 high on a 1080x2340 screen gives 540 / 1080 · 2340 =
                // 1170. The view size is then multiplied by 1170 / 540 ≈ 2.17 before clamping.
                float phoneScaledWidth = containerHeight / screenWidth * screenHeight;

                float width = getMeasuredWidth() * phoneScaledWidth / containerHeight;
                float height = getMeasuredHeight() * phoneScaledWidth / containerHeight;

                float left = info.vCenterX * phoneScaledWidth - width / 2;
                float top = info.vCenterY * containerHeight - height / 2;
                float right = info.vCenterX * phoneScaledWidth + width / 2;
                float bottom = info.vCenterY * containerHeight + height / 2;

                if (width >= phoneScaledWidth) {
                    left = 0;
                } else if (left < 0) {
                    left = 0;
                } else if (right > phoneScaledWidth) {
                    left = phoneScaledWidth - width;
                }

                if (height >= containerHeight) {
                    top = 0;
                } else if (top < 0) {
                    top = 0;
                } else if (bottom > containerHeight) {
                    top = containerHeight - height;
                }
                // Only the vertical pair is written back here; the horizontal pair is left as it
                // was.
                info.vCenterX = (left + width / 2) / phoneScaledWidth;
                info.vCenterY = (top + height / 2) / containerHeight;
            } else {
                float containerHeight = container.getHeight();
                // Same as the vertical branch but with the screen sides swapped, writing only the
                // h* pair.
                float phoneScaledWidth = containerHeight / screenHeight * screenWidth;

                float width = getMeasuredWidth() * phoneScaledWidth / containerHeight;
                float height = getMeasuredHeight() * phoneScaledWidth / containerHeight;

                float left = info.hCenterX * phoneScaledWidth - width / 2;
                float top = info.hCenterY * containerHeight - height / 2;
                float right = info.hCenterX * phoneScaledWidth + width / 2;
                float bottom = info.hCenterY * containerHeight + height / 2;

                if (width >= phoneScaledWidth) {
                    left = 0;
                } else if (left < 0) {
                    left = 0;
                } else if (right > phoneScaledWidth) {
                    left = phoneScaledWidth - width;
                }

                if (height >= containerHeight) {
                    top = 0;
                } else if (top < 0) {
                    top = 0;
                } else if (bottom > containerHeight) {
                    top = containerHeight - height;
                }
                info.hCenterX = (left + width / 2) / phoneScaledWidth;
                info.hCenterY = (top + height / 2) / containerHeight;
            }
        }
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        // The parent's bounds are discarded. The position comes from the center fractions and the
        // size from the last measure, and the helpers may rewrite info as a side effect.
        l = getLayoutLeft();
        t = getLayoutTop();
        super.layout(l, t, l + getMeasuredWidth(), t + getMeasuredHeight());
    }

    /**
     * top = centerY · containerHeight − half the height. If that crosses an edge, the fraction is
     * rewritten so the view just touches it. Example: container 1000, height 200, centerY 0.05
     * gives top −50, so the fraction becomes 0.1 and top becomes 0.
     */
    private int getLayoutTop() {
        int top = 0;
        if (container != null) {
            top = (int) (getCenterPercentY() * container.getHeight() - getMeasuredHeight() / 2);
            int maxTop = container.getHeight() - getMeasuredHeight();

            if (top < 0) {
                setCenterPercentY(1.0f * getMeasuredHeight() / 2 / container.getHeight());
                top = 0;
            } else if (getMeasuredHeight() + top > container.getHeight()) {
                setCenterPercentY((container.getHeight() - 1.0f * getMeasuredHeight() / 2) / container.getHeight());
                top = maxTop;
            }
        }
        return top;

    }

    private int getLayoutLeft() {
        int left = 0;
        if (container != null) {
            // A view wider than the container is placed at 0 and its stored fraction is left
            // unchanged.
            if (getMeasuredWidth() <= container.getWidth()) {
                left = (int) (getCenterPercentX() * container.getWidth() - getMeasuredWidth() / 2);
            } else {
                return left;
            }
            int maxLeft = container.getWidth() - getMeasuredWidth();

            if (left < 0) {
                setCenterPercentX(1.0f * getMeasuredWidth() / 2 / container.getWidth());
                left = 0;
            } else if (getMeasuredWidth() + left > container.getWidth()) {
                setCenterPercentX((container.getWidth() - 1.0f * getMeasuredWidth() / 2) / container.getWidth());
                left = maxLeft;
            }
        }
        return left;
    }


    /**
     * A fraction of exactly 0 in the chosen pair is treated as unset and falls back to the other
     * pair's value. A center placed exactly at 0 therefore also falls back.
     */
    private float getCenterPercentX() {
        float percnetX;
        if (isLandscape()) {
            percnetX = info.hCenterX == 0 ? info.vCenterX : info.hCenterX;
        } else {
            percnetX = info.vCenterX == 0 ? info.hCenterX : info.vCenterX;
        }
        return percnetX;
    }

    private float getCenterPercentY() {
        float percnetY;
        if (isLandscape()) {
            percnetY = info.hCenterY == 0 ? info.vCenterY : info.hCenterY;
        } else {
            percnetY = info.vCenterY == 0 ? info.hCenterY : info.vCenterY;
        }
        return percnetY;
    }

    public T getInfo() {
        return info;
    }

    public boolean isLandscape() {
        // 如果是横屏，要用竖屏权重,所以相反
        return WatermarkState.isVertical();
    }

    /**
     * Live mode writes both pairs so either orientation reads the same position. Otherwise only
     * the pair that getCenterPercentX reads for the current flag is written.
     */
    private void setCenterPercentX(float x) {
        if (WatermarkState.isLive()) {
            info.hCenterX = x;
            info.vCenterX = x;
        } else {
            if (isLandscape()) {
                info.hCenterX = x;
            } else {
                info.vCenterX = x;
            }
        }
    }

    private void setCenterPercentY(float y) {
        if (WatermarkState.isLive()) {
            info.hCenterY = y;
            info.vCenterY = y;
        } else {
            if (isLandscape()) {
                info.hCenterY = y;
            } else {
                info.vCenterY = y;
            }
        }
    }

    public boolean isDragged() {
        return dragged;
    }
}
