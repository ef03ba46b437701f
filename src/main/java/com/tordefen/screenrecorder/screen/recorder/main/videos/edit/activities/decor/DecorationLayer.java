/*
 * Keeps an ordered list of decoration items and an inner view that draws them, plus the handles
 * for the selected item. The inner view also turns touches into selection changes, moves, scale
 * and rotation, and handle taps. Callers place getView() in their layout, add items, and listen
 * through TouchListener. The inner DecorationCanvas shares the items, selectedItem and listener
 * fields with the outer class, and every change ends in refresh(), which invalidates that view.
 * Touches are only handled while the handles are visible.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.CaptionTextUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * 画面上の装飾の一つの層を表します。デコレーションの移動やデコレーションアイテム刪除などの機能があります。
 *
 * @param <T> 装飾アイテムの型、DecorationItem のサブクラス
 */
public class DecorationLayer<T extends DecorationItem> {

    /**
     * Which part of the selected item the current gesture started on; None means no gesture on the
     * selection is active.
     */
    public enum TouchState {
        None,
        FOCUSED_ITEM,
        SCALE_HANDLE,
        CLOSE_HANDLE,
        COLOR_HANDLE
    }

    /**
     * onItemTouched fires for taps without a drag on the item body, the close handle or the color
     * handle; onItemSelected fires on every selectItem call with the previous and the new
     * selection, and either may be null.
     */
    public interface TouchListener<T> {
        void onItemTouched(T item, TouchState state);

        void onItemSelected(T oldItem, T newItem);
    }

    private TouchListener listener;

    private DecorationCanvas canvasView;

    private boolean handlesVisible = true;

    private T selectedItem;

    private List<T> items;

    public DecorationLayer(Context context) {
        canvasView = new DecorationCanvas(context);
        // Items are drawn in list order, so later items paint over earlier ones.
        items = new LinkedList<T>();
    }

    public View getView() {
        return canvasView;
    }

    /**
     * The new item is appended and placed inside the visible area, but it is not selected.
     */
    public void addItem(T item) {
        items.add(item);
        fitItemToBounds(item);
        refresh();
    }

    /**
     * getBounds returns a fresh rect, so the item moves only through the center copied back from
     * it after CaptionTextUtils.placeRotatedInArea; width and height stay unchanged.
     */
    public void fitItemToBounds(T item) {
        Rect localVisibleRect = new Rect();
        canvasView.getLocalVisibleRect(localVisibleRect);
        RectF itemBounds = item.getBounds();
        CaptionTextUtils.placeRotatedInArea(canvasView.getContext(), itemBounds, item.getRotation(), localVisibleRect);
        item.centerX = itemBounds.centerX();
        item.centerY = itemBounds.centerY();
        refresh();
    }

    public void removeItem(T item) {
        if (item != null) {
            items.remove(item);
            // After any removal, the last remaining item becomes selected, even when the removed
            // item was not the selected one; with none left, the selection becomes null, and the
            // listener is told either way.
            if (items.size() != 0) {
                selectItem(items.get(items.size() - 1));
            } else {
                selectItem(null);
            }
            refresh();
        }
    }

    public void removeItemById(long id) {
        T item = findItem(id);
        if (item != null) {
            removeItem(item);
        }
    }

    /**
     * Linear scan; with duplicate ids the first in list order wins, and null means no match.
     */
    public T findItem(long id) {
        for (T item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public void setItemVisible(long id, boolean visible) {
        T item = findItem(id);
        if (item != null) {
            item.setVisible(visible);
            refresh();
        }
    }

    public void setHandlesVisible(boolean handlesVisible) {
        this.handlesVisible = handlesVisible;
        canvasView.setHandlesVisible(handlesVisible);
        refresh();
    }

    public void selectItemById(long editTextId) {
        T item = findItem(editTextId);
        if (item != null) {
            selectItem(item);
        }
    }

    /**
     * The listener sees the old selection before the field changes; the handles then follow the
     * new item.
     */
    public void selectItem(T item) {
        if (listener != null) {
            listener.onItemSelected(selectedItem, item);
        }
        selectedItem = item;
        canvasView.updateHandles();
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        canvasView.invalidate();
    }

    public int getViewWidth() {
        return canvasView.getWidth();
    }

    public int getViewHeight() {
        return canvasView.getHeight();
    }

    public T getSelectedItem() {
        return selectedItem;
    }

    private class DecorationCanvas extends View {

        /**
         * X coordinate in pixels of the initial symbol touch
         */
        float touchDownX;
        /**
         * Y coordinate in pixels of the initial symbol touch
         */
        float touchDownY;

        TouchState touchState = TouchState.None;
        private final DecorHandles handles;

        /**
         * Distance in pixels a touch can wander before we think the user is scrolling
         */
        private final int touchSlop;
        boolean dragging;
        float lastX;
        float lastY;

        public DecorationCanvas(Context context) {
            super(context);
            ViewConfiguration config = ViewConfiguration.get(context);
            touchSlop = config.getScaledTouchSlop();
            handles = new DecorHandles();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The first layout reports 0 for the old size; returning avoids dividing by zero.
            if (oldw == 0 || oldh == 0) {
                return;
            }
            for (DecorationItem item : items) {
                // Centers keep their relative position, so a width change from 1080 to 540 moves
                // centerX from 300 to 150; the ratios are stored as scaleX and scaleY, and width
                // and height stay as they are.
                item.centerX = item.centerX * w / oldw;
                item.centerY = item.centerY * h / oldh;
                item.setScaleX(w * 1.0f / oldw);
                item.setScaleY(h * 1.0f / oldh);
            }
        }

        public void setHandlesVisible(boolean handlesVisible) {
            handles.setVisible(handlesVisible);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.TRANSPARENT);
            for (DecorationItem item : items) {
                if (item.isVisible()) {
                    item.draw(canvas);
                }
            }
            handles.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // With the handles hidden, the event is not consumed here.
            if (!handles.isVisible()) {
                return false;
            }
            // Coordinates past an edge are pulled 10 px inside it: x = -3 becomes 10, and x =
            // width + 5 becomes width - 10.
            final int touchRange = 10;
            float x = event.getX();
            float y = event.getY();
            if (x < 0) {
                x = touchRange;
            }
            if (x > getWidth() - touchRange) {
                x = getWidth() - touchRange;
            }
            if (y < 0) {
                y = touchRange;
            }
            if (y > getHeight() - touchRange) {
                y = getHeight() - touchRange;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = x;
                    touchDownY = y;
                    // Hit-testing needs a selected item; without one, the state stays None for
                    // this gesture.
                    if (selectedItem != null) {
                        onDown(x, y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    onMove(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    onUp(x, y);
                    break;
            }
            // Stored after handling, so the next onMove delta is measured from this event.
            lastX = x;
            lastY = y;

            // True only while a gesture on the selection is active; UP resets the state, so it
            // returns false for UP.
            return touchState != TouchState.None;
        }

        private void onMove(float x, float y) {
            if (touchState != TouchState.None) {
                // Dragging starts only once the finger is touchSlop away from the down point on
                // either axis; after that, movement uses the delta from the previous event.
                // Example with a slop of 8: down at x=100, a move to 105 does nothing, and a move
                // to 110 shifts the item by 5.
                if (Math.abs(x - touchDownX) >= touchSlop ||
                        Math.abs(y - touchDownY) >= touchSlop) {
                    dragging = true;
                    switch (touchState) {
                        case FOCUSED_ITEM:
                            moveItem(x - lastX, y - lastY);
                            break;
                        case SCALE_HANDLE:
                            scaleRotateItem(x, y);
                            break;
                    }
                }
            }
        }

        private void onDown(float x, float y) {
            // Handles are checked before the body, so a handle over the item wins; the rotated hit
            // test on the body comes last.
            if (handles.getScaleHandleRect().contains(x, y)) {
                touchState = TouchState.SCALE_HANDLE;
                handles.setScalePressed(true);
                refresh();
            } else if (handles.getCloseHandleRect().contains(x, y)) {
                touchState = TouchState.CLOSE_HANDLE;
                handles.setClosePressed(true);
                refresh();
            } else if (handles.getColorHandleRect().contains(x, y)) {
                touchState = TouchState.COLOR_HANDLE;
                handles.setColorPressed(true);
                refresh();
            } else if (selectedItem.containsPoint(x, y)) {
                touchState = TouchState.FOCUSED_ITEM;
            }
        }

        private void onUp(float x, float y) {
            switch (touchState) {
                case FOCUSED_ITEM: {
                    // A tap without a drag on the body goes to the listener; a drag is only
                    // reported as a subtitle move.
                    if (!dragging) {
                        if (listener != null) {
                            listener.onItemTouched(selectedItem, touchState);
                        }
                    } else {
                        TrimReport.reportSubtitleMove();
                    }
                    break;
                }
                // Close and color handles only fire on a tap; dragging from them cancels the
                // action.
                case CLOSE_HANDLE: {
                    if (!dragging && listener != null) {
                        listener.onItemTouched(selectedItem, touchState);
                    }
                    break;
                }
                case COLOR_HANDLE: {
                    if (!dragging && listener != null) {
                        listener.onItemTouched(selectedItem, touchState);
                    }
                    break;
                }
                case SCALE_HANDLE: {
                    // Scale and rotate is reported on every release, even without movement.
                    TrimReport.reportSubtitleAdjust();
                    break;
                }
                case None: {
                    // With no active gesture, the first other item in list order whose unrotated
                    // bounds contain the point becomes selected.
                    RectF rectF;
                    for (T item : items) {
                        rectF = item.getBounds();
                        Logger.error("DuDecorationViewWrap", "rectF = " + rectF);
                        if (selectedItem != item) {
                            if (rectF.contains(x, y)) {
                                selectItem(item);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // All gesture state is reset on UP, CANCEL and OUTSIDE, so the next DOWN starts clean.
            dragging = false;
            touchState = TouchState.None;
            handles.setScalePressed(false);
            handles.setColorPressed(false);
            handles.setClosePressed(false);
            refresh();
        }

        private void moveItem(float dx, float dy) {
            // The center moves by the raw delta; the item is not kept inside the view.
            selectedItem.setCenterX(selectedItem.getCenterX() + dx);
            selectedItem.setCenterY(selectedItem.getCenterY() + dy);
            refresh();
        }

        /**
         * Size and angle both come from the touch point, measured against the item center and its
         * unrotated bottom-right corner (x1,y1).
         */
        private void scaleRotateItem(float x, float y) {
            final float centerX = selectedItem.centerX;
            final float centerY = selectedItem.centerY;
            float x1 = centerX + selectedItem.getWidth() / 2.0f;
            final float y1 = centerY + selectedItem.getHeight() / 2.0f;

            /*1.计算操作点到中心的距离调整scale*/
            float len1 = (float) Math.sqrt(Math.pow(centerX - x1, 2) + Math.pow(centerY - y1, 2));
            float len2 = (float) Math.sqrt(Math.pow(centerX - x, 2) + Math.pow(centerY - y, 2));
            float len3 = (float) Math.sqrt(Math.pow(x - x1, 2) + Math.pow(y - y1, 2));
            // len2/len1 makes the half-diagonal equal to the finger's distance from the center: a
            // 120x160 item has len1 = 100, and a touch 150 away scales it by 1.5 to 180x240.
            selectedItem.scale(len2 / len1);
            /*2.计算操作点到初始点所旋转的角度进行调整*/
            final int isUp = LineSideUtils.isPointAboveLine(new PointF(centerX, centerY),
                    new PointF(x1, y1), x, y) ? 1 : -1;
            // The law of cosines gives the angle between the corner and touch directions in 0..180
            // degrees, made negative when isPointAboveLine is false; it becomes the absolute
            // rotation, not an increment.
            float angle = isUp * (float) Math.toDegrees(Math.acos(
                    (Math.pow(len1, 2) + Math.pow(len2, 2) - Math.pow(len3, 2)) / (2.0f * len1 * len2)));
            // acos yields NaN when its argument leaves -1..1, and a zero length gives 0/0; the
            // rotation is then left unchanged.
            if (!Float.isNaN(angle)) {
                // Angles within 5 degrees of 0, ±90 or ±180 snap to that value: 87 becomes 90 and
                // -4 becomes 0.
                if (angle > -5 && angle < 5) {
                    angle = 0;
                }
                if (angle > 85 && angle < 95) {
                    angle = 90;
                }
                if (angle > 175 && angle < 185) {
                    angle = 180;
                }
                if (angle > -185 && angle < -175) {
                    angle = -180;
                }
                if (angle > -95 && angle < -85) {
                    angle = -90;
                }
                selectedItem.setRotation(angle);
                refresh();
            }
        }

        public void updateHandles() {
            // Called from selectItem, so the handles always follow the current selection,
            // including null.
            handles.setItem(selectedItem);
            refresh();
        }
    }
}
