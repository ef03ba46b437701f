/*
 * Draws a strip of up to ten thumbnail bitmaps and lets the user pick a time range in milliseconds
 * with a left and a right thumb. Each thumb keeps both a pixel position and a value, and valueToX
 * and xToValue convert between them using the track width. That width is only known once onDraw
 * has run, so values given earlier are held by setPendingValues and applied during the next draw.
 * Every change, whether from a setter or from touch, goes through the clamp methods and then
 * notifies every registered RangeChangeListener. Touch picks a thumb on ACTION_DOWN and drags it
 * on ACTION_MOVE, and lifting or cancelling calls the InteractionListener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;

import java.util.ArrayList;
import java.util.List;

/** 缩略图区间滑动条
 */

public class RangeSeekBar extends View {

    /**
     * Extra pixels on each side of a thumb that still count as touching it in getTouchedCursor. It
     * is computed once, from the system display metrics, when the class loads.
     */
    private static final int TOUCH_MARGIN = dpToPx(4) + 6;
    /**
     * Defaults to 60000 ms until setMax is called. It is the divisor in valueToX, xToValue and the
     * minimum-spacing formula.
     */
    private long maxValue = 1000 * 60;

    private InteractionListener interactionListener;
    private List<RangeChangeListener> rangeListeners = new ArrayList<>();

    /**
     * onDraw draws nothing until setPendingValues has run at least once; setMax calls it.
     */
    private boolean rangeReady = false;
    /**
     * A value of -1 means there is no pending value for that cursor.
     */
    private int startToDraw = -1; // 初始化显示区间起点
    private int endToDraw = -1; // 初始化显示区间终点
    private CursorType cursorStatus = CursorType.LEFT; // 当前选择的滑动条
    /**
     * Refreshed from getWidth() at the start of every onDraw and 0 before the first draw, which is
     * why early values are deferred instead of converted at once.
     */
    private int totalWidth; // 控件总宽，包括两边的滑动条

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables(context);
    }

    private Drawable normalThumb;
    private Drawable pressedThumb;

    /**
     * normalThumb's intrinsic width becomes the cursor width used in all layout math. Both
     * drawables must be BitmapDrawable to be drawn, because toBitmap returns null for any other
     * type.
     */
    private void initDrawables(Context context) {
        Resources r = context.getApplicationContext().getResources();
        normalThumb = r.getDrawable(R.drawable.durec_range_seekbar_thumb_normal);
        pressedThumb = r.getDrawable(R.drawable.durec_range_seekbar_thumb_pressed);
    }

    /**
     * Set the maximum value of the RangeSeekBar
     */
    public void setMax(int max) {
        // Values below 1 become 1, so maxValue is never zero as a divisor. The range is then reset
        // to the full 0..max, which takes effect on the next draw.
        max = max < 1 ? 1 : max;
        maxValue = max;
        setPendingValues(0, max);
    }

    /**
     * Get the maximum value of the RangeSeekBar
     */
    public int getMax() {
        return (int) maxValue;
    }

    /**
     * Only stores the values; onDraw applies them. Passing -1 for either side leaves that cursor
     * unchanged. Nothing here requests a redraw.
     */
    public void setPendingValues(int startValue, int endValue) {
        startToDraw = startValue;
        endToDraw = endValue;
        rangeReady = true;
    }

    /**
     * Set the selected cursor's time (ms) in RangeSeekBar
     */
    public void setSelectedCursorValue(int value) {
        // Routes the value to whichever cursor is current. For NONE it returns without redrawing.
        if (CursorType.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(value);
        } else if (CursorType.RIGHT.equals(cursorStatus)) {
            setRightCursorValue(value);
        } else { // just for NONE
            return;
        }
        postInvalidate();
    }

    public int getSelectedCursorValue() {
        if (CursorType.LEFT.equals(cursorStatus)) {
            return getLeftCursorValue();
        } else if (CursorType.RIGHT.equals(cursorStatus)) {
            return getRightCursorValue();
        } else { // just for NONE
            return -1;
        }
    }

    /**
     * Set which cursor can be moved by touch
     *
     * @param cursor left or right
     */
    public void setCursorStatus(CursorType cursor) {
        cursorStatus = cursor;
        postInvalidate();
    }

    /**
     * Get the current seekBar's focus cursor
     *
     * @return left or right
     */
    public CursorType getCursorStatus() {
        return cursorStatus;
    }

    public enum CursorType {
        LEFT,
        RIGHT,
        NONE,
    }

    private int leftCursorValue;
    private int leftCursorX;

    /**
     * Set the start cursor's time (ms) in RangeSeekBar
     */
    public void setLeftCursorValue(int value) {
        // The pixel position is derived from the value and clamped. If the clamp moved it, the
        // value is recomputed from the new position so the two agree, and then the value clamp
        // runs. For example, with a 500 px track, a 20 px thumb, no padding and max 60000, the
        // value 30000 gives x = 20 + 250 = 270. Listeners get userInteraction false.
        leftCursorValue = value;
        leftCursorX = valueToX(leftCursorValue);

        boolean notify = clampLeftCursor();
        if(notify) {
            leftCursorValue = xToValue(leftCursorX);
        }
        clampLeftValue();
        notifyLeftChanged(false);
    }

    private boolean clampLeftCursor() {
        boolean change = false;
        // 避免左右滑块重叠或者太过接近
        int minCursorSpace = (int) (getTrackWidth() * 1000L / maxValue);
        // The spacing check runs before the lower bound, so when the two conflict the lower bound
        // wins.
        if (leftCursorX > rightCursorX - minCursorSpace) {
            leftCursorX = rightCursorX - minCursorSpace;
            change = true;
        }
        // The left cursor's x is the right edge of its thumb, so its smallest x is the start of
        // the track: left padding plus one thumb width.
        int minValue = getCursorWidth() + getPaddingLeft();
        if (leftCursorX < minValue) {
            leftCursorX = minValue;
            change = true;
        }
        return change;
    }

    private void clampLeftValue() {
        // 避免左右滑块重叠，至少相隔1秒
        if (leftCursorValue > rightCursorValue - 1000) {
            leftCursorValue = rightCursorValue - 1000;
        }
        if (leftCursorValue < 0) {
            leftCursorValue = 0;
        }
    }

    /**
     * userInteraction is true for touch-driven changes and false for changes made through the
     * setters.
     */
    private void notifyLeftChanged(boolean userInteraction) {
        // notify change
        for (RangeChangeListener listener : rangeListeners) {
            listener.onLeftChanged(this, leftCursorValue, userInteraction);
        }
    }

    public int getLeftCursorValue() {
        return leftCursorValue;
    }

    public int getLeftCursorX() {
        return leftCursorX;
    }

    private int rightCursorValue;
    private int rightCursorX;

    /**
     * Set the end cursor's time (ms) in RangeSeekBar
     */
    public void setRightCursorValue(int value) {
        // Mirrors setLeftCursorValue, but clamps against the left cursor and the end of the track.
        rightCursorValue = value;
        rightCursorX = valueToX(rightCursorValue);

        boolean notify = clampRightCursor();
        if(notify) {
            rightCursorValue = xToValue(rightCursorX);
        }
        clampRightValue();
        notifyRightChanged(false);
    }

    private boolean clampRightCursor() {
        boolean change = false;
        // 避免左右滑块重叠或者太过接近
        int minCursorSpace = (int) (getTrackWidth() * 1000L / maxValue);
        if (rightCursorX < leftCursorX + minCursorSpace) {
            rightCursorX = leftCursorX + minCursorSpace;
            change = true;
        }
        // This local maxValue is a pixel bound, not the field: the end of the track, because the
        // right cursor's x is the left edge of its thumb.
        int maxValue = getTotalWidth() - getCursorWidth() - getPaddingRight();
        if (rightCursorX > maxValue) {
            rightCursorX = maxValue;
            change = true;
        }
        return change;
    }

    private void clampRightValue() {
        // 避免左右滑块重叠，至少相隔1秒
        if (rightCursorValue < leftCursorValue + 1000) {
            rightCursorValue = leftCursorValue + 1000;
        }
        // The cap at the field maxValue is applied last, so it wins over the 1000 ms spacing.
        if (rightCursorValue > maxValue) {
            rightCursorValue = (int) maxValue;
        }
    }

    private void notifyRightChanged(boolean userInteraction) {
        for (RangeChangeListener listener : rangeListeners) {
            listener.onRightChanged(this, rightCursorValue, userInteraction);
        }
    }

    public int getRightCursorValue() {
        return rightCursorValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    /**
     * Maps milliseconds to the thumb's inner edge. With padding 0, a 20 px thumb, a 500 px track
     * and max 60000, 15000 maps to 20 + 125 = 145.
     */
    private int valueToX(long value) {
        if (maxValue <= 0) {
            return 0;
        } else {
            return getPaddingLeft() + getCursorWidth() + (int) (getTrackWidth() * value / maxValue);
        }
    }

    /**
     * Inverse of valueToX: (145 - 20) * 60000 / 500 = 15000. It returns 0 while the track width is
     * 0. Positions before the track start give negative values, which clampLeftValue raises to 0.
     */
    private int xToValue(int x) {
        int tracker = getTrackWidth();
        if(tracker == 0) {
            return 0;
        } else {
            return (int) ((x - getCursorWidth() - getPaddingLeft()) * maxValue / tracker);
        }
    }

    private int getTotalWidth() {
        return totalWidth;
    }

    /**
     * The space between the two thumbs' outer extents: the total width minus both thumbs and the
     * horizontal padding.
     */
    private int getTrackWidth() {
        return totalWidth - getCursorWidth() * 2 - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Get cursor width for the start cursor
     */
    private int getCursorWidth() {
        return normalThumb == null ? 0 : normalThumb.getIntrinsicWidth();
    }

    /**
     * LEFT (1), RIGHT (2) or 0 for neither. It is chosen on ACTION_DOWN and kept for the rest of
     * the gesture.
     */
    private int mTouchedCursorValue = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchedCursorValue = getTouchedCursor((int) x);
                if (LEFT == mTouchedCursorValue) {
                    cursorStatus = CursorType.LEFT;
                    // The finger holds the thumb by its middle. The left x is the thumb's right
                    // edge, so half a width is added; for the right thumb, x is its left edge, so
                    // half a width is subtracted. The clamp's return value is ignored because the
                    // value is always recomputed from x afterwards.
                    leftCursorX = (int) x + getCursorWidth() / 2;
                    clampLeftCursor();
                    leftCursorValue = xToValue(leftCursorX);
                    clampLeftValue();
                    notifyLeftChanged(true);
                } else if (RIGHT == mTouchedCursorValue) {
                    cursorStatus = CursorType.RIGHT;
                    rightCursorX = (int) x - getCursorWidth() / 2;
                    clampRightCursor();
                    rightCursorValue = xToValue(rightCursorX);
                    clampRightValue();
                    notifyRightChanged(true);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mTouchedCursorValue == LEFT) {
                    leftCursorX = (int) x + getCursorWidth() / 2;
                    clampLeftCursor();
                    leftCursorValue = xToValue(leftCursorX);
                    clampLeftValue();
                    notifyLeftChanged(true);
                } else if (mTouchedCursorValue == RIGHT) {
                    rightCursorX = (int) x - getCursorWidth() / 2;
                    clampRightCursor();
                    rightCursorValue = xToValue(rightCursorX);
                    clampRightValue();
                    notifyRightChanged(true);
                } else if (mTouchedCursorValue == 0) {
                    int newTouchedCursor = getTouchedCursor((int) x);
                    if (newTouchedCursor != mTouchedCursorValue) {
                        mTouchedCursorValue = newTouchedCursor;
                        if (LEFT == mTouchedCursorValue) {
                            cursorStatus = CursorType.LEFT;
                        } else if (RIGHT == mTouchedCursorValue) {
                            cursorStatus = CursorType.RIGHT;
                        }
                    }
                }
            }
            break;
            // The touched-cursor code is not reset here; the next ACTION_DOWN overwrites it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (interactionListener != null) {
                    interactionListener.onTouchFinished();
                }
                break;
        }

        // Every event is consumed and followed by a redraw, so the view receives the whole
        // gesture.
        invalidate();
        return true;
    }

    /**
     * Get which cursor is touching
     *
     * @return LEFT, RIGHT or 0 for none
     */
    private int getTouchedCursor(int x) {
        // Exact thumb bounds are tested for both thumbs before the widened zones, so an exact hit
        // on one thumb beats the other thumb's margin. Taking a 20 px thumb, a left x of 100 and a
        // 16 px margin, the exact zone is (80, 100) and the widened zone is (64, 116).
        int cursorWidth = getCursorWidth();
        int result = 0;
        if (isBetween(x, leftCursorX - cursorWidth, leftCursorX)) {
            result = LEFT;
        } else if (isBetween(x, rightCursorX, rightCursorX + cursorWidth)) {
            result = RIGHT;
        } else if (isBetween(x, leftCursorX - cursorWidth - TOUCH_MARGIN, leftCursorX + TOUCH_MARGIN)) {
            // 左滑块的扩展触摸区域
            result = LEFT;
        } else if (isBetween(x, rightCursorX - TOUCH_MARGIN, cursorWidth + rightCursorX + TOUCH_MARGIN)) {
            // 右滑块的扩展触摸区域
            result = RIGHT;
        }
        return result;
    }

    private static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Both ends are exclusive, so touches exactly on a boundary do not match.
     */
    public static boolean isBetween(int value, int min, int max) {
        return (value > min && value < max) ? true : false;
    }

    /**
     * Integer codes for the touched thumb, used instead of CursorType; 0 means none.
     */
    private static final int RIGHT = 2;
    private static final int LEFT = 1;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec); // 宽度的测量模式
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = parentWidth - getPaddingLeft() - getPaddingRight() - getCursorWidth() * 2;
        contentWidth /= 10; // 保证能被均分
        parentWidth = contentWidth * 10 + getPaddingLeft() + getPaddingRight() + getCursorWidth() * 2;
        parentWidth = MeasureSpec.makeMeasureSpec(parentWidth, widthMode);
        super.onMeasure(parentWidth, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        totalWidth = getWidth(); // 获取宽度
        if (maxValue < 0 || !rangeReady) {
            return;
        }

        // The right value is applied before the left so the left clamp sees the new right bound.
        // Otherwise the initial right value of 0 would pull the left value down to 0. Both setters
        // notify listeners from inside this draw.
        if (endToDraw != -1) {
            setRightCursorValue(endToDraw); // 需要在拿到宽度的时候才能setValue
            endToDraw = -1;
        }

        if (startToDraw != -1) {
            setLeftCursorValue(startToDraw); // 需要在拿到宽度的时候才能setValue
            startToDraw = -1;
        }

        // Each layer is drawn over the one before it, so the thumbs end up on top.
        drawThumbnails(canvas);

        drawMask(canvas);

        drawBorders(canvas);

        drawCursors(canvas);
    }

    /**
     * Only the first ten bitmaps are ever drawn.
     */
    private List<Bitmap> thumbnails = new ArrayList<>();

    public void addThumbnail(Bitmap bitmap) {
        if (bitmap != null) {
            thumbnails.add(bitmap);
            postInvalidate();
        }
    }

    public void clearThumbnails() {
        thumbnails.clear();
        postInvalidate();
    }

    private int getContentTop() {
        return getPaddingTop();
    }

    private int getContentBottom() {
        return getHeight() - getPaddingBottom();
    }

    private RectF thumbnailRect = new RectF();
    private void drawThumbnails(Canvas canvas) {
        int count = thumbnails.size();
        if (count == 0) {
            return;
        }
        // Each bitmap is scaled into one tenth of the track and inset 2 dp from the top and bottom
        // of the content area. Slots run left to right from the start of the track.
        int itemWidth = getTrackWidth() / 10;
        int cursorWidth = getCursorWidth();
        int x = getPaddingLeft() + cursorWidth;

        for (int i = 0; i < Math.min(count, 10); i++) {
            Bitmap thumbnail = thumbnails.get(i);
            int startX = x;
            int endX = x + itemWidth;
            thumbnailRect.left = startX;
            thumbnailRect.right = endX;
            thumbnailRect.top = getContentTop() + dpToPx(2);
            thumbnailRect.bottom = getContentBottom() - dpToPx(2);

            // A RuntimeException from one bitmap is swallowed, so the remaining slots still draw.
            try {
                canvas.drawBitmap(thumbnail, null, thumbnailRect, null);
            } catch (RuntimeException e) {
                // 忽略绘制失败
            }

            x = endX;
        }
    }

    private Paint maskPaint;
    private static final int MASK_MODE_DIM = 0;
    private static final int MASK_MODE_CLIP = 1;
    /**
     * Defaults to CLIP. setMaskMode accepts any int, and values other than 0 and 1 draw no mask.
     */
    private int maskMode = MASK_MODE_CLIP;
    public void setMaskMode(int maskMode) {
        this.maskMode = maskMode;
        invalidate();
    }

    public int getMaskMode() {
        return maskMode;
    }

    // 遮罩区
    private void drawMask(Canvas canvas) {
        if (maskPaint == null) {
            maskPaint = new Paint();
            // Semi-transparent black.
            maskPaint.setColor(0xa0000000);
        }

        // DIM darkens the selected span between the cursors. CLIP darkens the track outside it,
        // from the track start to the left cursor and from the right cursor to the track end.
        if (maskMode == MASK_MODE_DIM) {
            canvas.drawRect(leftCursorX, getContentTop() + dpToPx(2),
                    rightCursorX, getContentBottom() - dpToPx(2), maskPaint);
        } else if (maskMode == MASK_MODE_CLIP) {
            int leftMask = getCursorWidth() + getPaddingLeft();
            int rightMask = getTrackWidth() + getCursorWidth() + getPaddingLeft();
            canvas.drawRect(leftMask, getContentTop() + dpToPx(2),
                    leftCursorX, getContentBottom() - dpToPx(2), maskPaint);
            canvas.drawRect(rightCursorX, getContentTop() + dpToPx(2),
                    rightMask, getContentBottom() - dpToPx(2), maskPaint);
        }
    }

    private Paint borderPaint; // 边框画笔
    private void drawBorders(Canvas canvas) {
        // borders
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setColor(getResources().getColor(com.tordefen.screenrecorder.editor.R.color.durec_colorPrimary));
            borderPaint.setStrokeWidth(dpToPx(2) - 1);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeCap(Paint.Cap.SQUARE);
            borderPaint.setAntiAlias(true);
        }
        // top
        canvas.drawLine(leftCursorX - 1, getContentTop() + dpToPx(1), rightCursorX + 1, getContentTop() + dpToPx(1), borderPaint);
        // bottom
        canvas.drawLine(leftCursorX - 1, getContentBottom() - dpToPx(1), rightCursorX + 1, getContentBottom() - dpToPx(1), borderPaint);
    }

    private void drawCursors(Canvas canvas) {
        drawThumbs(canvas);
    }

    private RectF leftThumbRect = new RectF();
    private RectF rightThumbRect = new RectF();
    /**
     * The thumb matching cursorStatus uses the pressed image, and with NONE both use the normal
     * one. The left thumb's rectangle ends at leftCursorX and the right thumb's begins at
     * rightCursorX, so both thumbs sit outside the selected span.
     */
    private void drawThumbs(Canvas canvas) {
        Bitmap normalThumbBitmap = toBitmap(normalThumb);
        Bitmap pressedThumbBitmap = toBitmap(pressedThumb);

        Bitmap leftThumbBitmap = CursorType.LEFT.equals(cursorStatus) ? pressedThumbBitmap : normalThumbBitmap;
        Bitmap rightThumbBitmap = CursorType.RIGHT.equals(cursorStatus) ? pressedThumbBitmap : normalThumbBitmap;

        if (leftThumbBitmap != null) {
            int cursorWidth = getCursorWidth();
            leftThumbRect.left = leftCursorX - cursorWidth;
            leftThumbRect.right = leftCursorX;
            leftThumbRect.top = getContentTop();
            leftThumbRect.bottom = getContentBottom();
            canvas.drawBitmap(leftThumbBitmap, null, leftThumbRect, null);
        }

        if (rightThumbBitmap != null) {
            int cursorWidth = getCursorWidth();
            rightThumbRect.left = rightCursorX;
            rightThumbRect.right = rightCursorX + cursorWidth;
            rightThumbRect.top = getContentTop();
            rightThumbRect.bottom = getContentBottom();
            canvas.drawBitmap(rightThumbBitmap, null, rightThumbRect, null);
        }
    }

    /**
     * Listeners are kept in order of addition and never removed here. Adding the same one twice
     * makes it fire twice per change.
     */
    public void addRangeListener(RangeChangeListener listener) {
        rangeListeners.add(listener);
    }

    /**
     * Returns the drawable's own bitmap, or null for anything that is not a BitmapDrawable.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            return bd.getBitmap();
        }
        return null;
    }

    public void setInteraction(InteractionListener listener) {
        interactionListener = listener;
    }

    public interface RangeChangeListener {
        /**
         * The values are cursor times in milliseconds.
         */
        void onLeftChanged(RangeSeekBar rangeSeekBar, long value, boolean userInteraction);
        void onRightChanged(RangeSeekBar rangeSeekBar, long value, boolean userInteraction);
    }

    public interface InteractionListener {
        void onTouchFinished();
    }
}
