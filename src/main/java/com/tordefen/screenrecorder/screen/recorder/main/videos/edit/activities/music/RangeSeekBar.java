package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * A SeekBar widget that has two sliders, allowing a user to select a range. Customization is
 * similar to the native SeekBar.
 */
public class RangeSeekBar extends View {

    public enum CursorType{LEFT, RIGHT, NEEDLE, NONE}

    /**
     * Mixes 6 raw pixels with 4 dp, evaluated once at class load from system display metrics: at
     * density 2.0 it is 6 + 8 = 14 px.
     */
    private static final int touchTolerance = 6 + dpToPx(4);

    private Paint labelPaint;

    private Drawable disabledDrawable;
    private Drawable progressDrawable;
    private Drawable backgroundDrawable;
    private Drawable rangeCursorDrawable;
    private Drawable needleCursorDrawable;

    /**
      * Format used for label values.
      */
    private Format labelFormat;
    /**
    * A view must be laid out before it can be interacted with. The view stores any properties
    * that need to be set after the layout pass and sets them when it is finally laid out.
    */
    private boolean needsReset = false;

    private long maxValue = DEFAULT_MAX; // Max value of the range
    /**
     * 0 until the first onDraw; the cursor setters skip positioning and notification while it is
     * 0.
     */
    private int viewWidth; // Initialized in onDraw() once view is laid out

    private boolean showLabels = true;
    private int labelTextSize = DEFAULT_LABEL_SIZE;

    private int enabledLabelColor = DEFAULT_LABEL_COLOR;
    private int selectedLabelColor = DEFAULT_LABEL_COLOR;
    private int disabledLabelColor = DEFAULT_LABEL_COLOR;
    private int labelPadding = DEFAULT_LABEL_PADDING;

    private int leftLabelWidth = 0;
    private int rightLabelWidth = 0;

    // Cursors
    private int leftCursorX;
    private int rightCursorX;
    private int needleCursorX;

    /**
     * Last range cursor chosen; decides hit-test priority, draw order and which label gets the
     * selected colour.
     */
    private boolean leftCursorActive = false;
    private int touchedCursor = 0; // 0 for none, 1 for left, 2 for right, 3 for needle
    private int maskMode = 1;
    private int trackHeight = DEFAULT_TRACK_HEIGHT;

    /**
     * Target of the selected-value methods; it keeps its value after the finger is released.
     */
    private CursorType cursorStatus = CursorType.LEFT;

    private int leftCursorValue;
    private int rightCursorValue;
    private int needleCursorValue;

    private List<OnCursorChangeListener> listeners = new ArrayList<OnCursorChangeListener>();

    /**
     * A simple listener for RangeSeekBar value changes.
     */
    public interface OnCursorChangeListener {
        /**
         * Invoked when a cursor's value is changed.
         *
         * @param bar        The RangeSeekBar whose values have changed
         * @param cursorType The cursor whose value has changed
         * @param value      The new value of the cursor
         * @param fromUser   Whether the change comes from a touch gesture
         */
        void onCursorValueChanged(RangeSeekBar bar, CursorType cursorType, int value, boolean fromUser);
        /**
         * Called on ACTION_DOWN over a cursor or when a gesture slides onto one; onCursorReleased
         * follows on ACTION_UP or ACTION_CANCEL.
         */
        void onCursorTouched(RangeSeekBar bar, CursorType cursorType);
        void onCursorReleased(RangeSeekBar bar, CursorType cursorType);
    }

    public RangeSeekBar(final Context context) {
        this(context, null);
    }

    public RangeSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle,  0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // Set defaults in case not all values are set in the XML file and/or the style is null
        resetToDefaults();

        // Get the values from the XML file
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyle, defStyleRes);

        // Attribute indices are positions in R.styleable.RangeSeekBar, so reordering that
        // styleable shifts every index read here.
        final Drawable progressDrawable = typedArray.getDrawable(9);
        if (progressDrawable != null) {
            if (progressDrawable instanceof LayerDrawable) {
                this.progressDrawable = ((LayerDrawable) progressDrawable).findDrawableByLayerId(android.R.id.progress);
                backgroundDrawable = ((LayerDrawable) progressDrawable).findDrawableByLayerId(android.R.id.background);
                // Set the full level (10000) so the whole drawable is shown
                if (this.progressDrawable != null) {
                    this.progressDrawable.setLevel(10000);
                }
                if (disabledDrawable != null) {
                    disabledDrawable.setLevel(10000);
                }
            } else {
                this.progressDrawable = progressDrawable;
            }
        }
        // Falls back to the background layer; with no background layer found and no disabled
        // drawable given, a disabled bar draws no track.
        disabledDrawable = typedArray.getDrawable(8);
        if (disabledDrawable == null)
            disabledDrawable = backgroundDrawable;
        if (disabledDrawable != null && progressDrawable instanceof LayerDrawable)
            disabledDrawable.setLevel(10000);
        rangeCursorDrawable = typedArray.getDrawable(7);
        needleCursorDrawable = typedArray.getDrawable(5);
        trackHeight = typedArray.getDimensionPixelSize(10, trackHeight);
        // The XML value is taken as is; only setMax enforces a minimum of 1.
        maxValue = typedArray.getInt(4, (int) maxValue);
        maskMode = typedArray.getInt(3, maskMode);
        // The fallback is the false set by resetToDefaults, not the field's initializer, so labels
        // stay hidden unless the XML turns them on.
        showLabels = typedArray.getBoolean(6, showLabels);
        labelTextSize = typedArray.getDimensionPixelSize(2, labelTextSize);
        final ColorStateList labelColor = typedArray.getColorStateList(0);
        if (labelColor != null) {
            enabledLabelColor = labelColor.getColorForState(ENABLED_STATE_SET, DEFAULT_LABEL_COLOR);
            selectedLabelColor = labelColor.getColorForState(SELECTED_STATE_SET, DEFAULT_LABEL_COLOR);
            disabledLabelColor = labelColor.getColorForState(EMPTY_STATE_SET, DEFAULT_LABEL_COLOR);
        }
        labelPadding = typedArray.getDimensionPixelSize(1, labelPadding);
        // Set the right cursor value again, since max may have changed in XML
        rightCursorValue = (int) maxValue;

        // Initialize paints
        labelPaint = new Paint();
        // labelPaint must be set up before updateLabelWidths measures with it below.
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setColor(enabledLabelColor);
        labelPaint.setAntiAlias(true);

        // Compute label heights/widths
        updateLabelWidths();

        // Clean up
        typedArray.recycle();

        // Simulate that RangeSeekBar was set to be disabled/enabled in the widget's current state
        setEnabled(isEnabled());
    }

    /**
     * needsReset makes the first onDraw push these values through the setters once the width is
     * known.
     */
    private void resetToDefaults() {
        trackHeight = DEFAULT_TRACK_HEIGHT;
        maxValue = DEFAULT_MAX;
        showLabels = false;
        labelTextSize = DEFAULT_LABEL_SIZE;
        enabledLabelColor = DEFAULT_LABEL_COLOR;
        selectedLabelColor = DEFAULT_LABEL_COLOR;
        disabledLabelColor = DEFAULT_LABEL_COLOR;
        labelPadding = DEFAULT_LABEL_PADDING;
        needsReset = true;
        maskMode = 1;

        leftCursorValue = 0;
        rightCursorValue = (int)maxValue;
    }

    /**
     * Values below 1 become 1. The right cursor jumps to the new max only when max changes; the
     * left cursor keeps its value, and the needle returns to the left cursor on the next onDraw.
     */
    public void setMax(int max) {
        if (max < 1)
            max = 1;
        if (max != maxValue) {
            needsReset = true;
            maxValue = max;

            rightCursorValue = max;
        }
        updateLabelWidths();
    }

    public int getMax() {
        return (int) maxValue;
    }

    /**
     * offset may be negative. With CursorType.NONE nothing changes and no redraw is posted.
     */
    public void setCurrentSelectedCursorValue(int offset) {
        if(CursorType.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(getLeftCursorValue() + offset);
        } else if(CursorType.RIGHT.equals(cursorStatus)) {
            setRightCursorValue(getRightCursorValue() + offset);
        } else if(CursorType.NEEDLE.equals(cursorStatus)) {
            setNeedleCursorValue(getNeedleCursorValue() + offset);
        } else {

            return;
        }
        postInvalidate();
    }
    public void setSelectedCursorValue(int value) {
        if(CursorType.LEFT.equals(cursorStatus)) {
            setLeftCursorValue(value);
        } else if(CursorType.RIGHT.equals(cursorStatus)) {
            setRightCursorValue(value);
        } else if(CursorType.NEEDLE.equals(cursorStatus)) {
            setNeedleCursorValue(value);
        } else {

            return;
        }
        postInvalidate();
    }

    /**
     * Returns -1 when no cursor is selected.
     */
    public int getSelectedCursorValue() {
        return CursorType.LEFT.equals(cursorStatus) ? getLeftCursorValue() :
                CursorType.RIGHT.equals(cursorStatus) ? getRightCursorValue() :
                        CursorType.NEEDLE.equals(cursorStatus) ? getNeedleCursorValue() : -1;
    }

    /**
     * NEEDLE and NONE leave leftCursorActive as it was, so range cursor draw order and label
     * colours stay unchanged.
     */
    public void setCursorStatus(CursorType status) {
        this.cursorStatus = status;
        if(CursorType.LEFT.equals(status)) {
            leftCursorActive = true;
        } else if(CursorType.RIGHT.equals(status)) {
            leftCursorActive = false;
        }
        postInvalidate();
    }

    public CursorType getCursorStatus() {
        return this.cursorStatus;
    }
    /**
     * Right is applied before left so the left cursor is clamped against the new right value. A
     * new right value below the current left value is itself raised to that left value first.
     */
    private void setLeftAndRightCursorValues(int left, int right) {
        setRightCursorValue(right);
        setLeftCursorValue(left);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(needleCursorDrawable != null) {
            needleCursorDrawable.setState(enabled ? ENABLED_STATE_SET : EMPTY_STATE_SET);
        }
    }

    /**
     * Before the first onDraw (viewWidth 0) only the value is stored, with no clamping or
     * notification; onDraw applies it when needsReset is set, as it is from construction. Once
     * laid out, x is kept between the track start and the right cursor, the value is re-derived
     * from a clamped x, then held within 0..rightCursorValue. Listeners get fromUser false even if
     * the value did not change.
     */
    public void setLeftCursorValue(int millis) {
        leftCursorValue = millis;
        if (viewWidth > 0) { // If view has been laid out
            leftCursorX = valueToX(millis);
            boolean constrained = constrainLeftCursor();
            if (constrained)
                leftCursorValue = xToValue(leftCursorX);
            clampLeftCursorValue();
            notifyCursorValueChanged(CursorType.LEFT, leftCursorValue, false);
        }
    }
    private boolean constrainLeftCursor() {
        boolean constrained = false;
        // don't allow left cursor to go further right than right cursor minus tolerance
        final int tolerance = (int) (getTrackWidth() * 0L / maxValue);
        if (leftCursorX > rightCursorX - tolerance) {
            leftCursorX = rightCursorX - tolerance;
            constrained = true;
        }
        // don't allow left cursor to go out of bounds
        if (leftCursorX < getTrackStart()) {
            leftCursorX = getTrackStart();
            constrained = true;
        }
        return constrained;
    }
    private void clampLeftCursorValue() {
        // don't allow left cursor to go further right than right cursor minus tolerance
        if (leftCursorValue > rightCursorValue - 0)
            leftCursorValue = rightCursorValue - 0;
        // don't allow left cursor to go out of bounds
        if (leftCursorValue < 0)
            leftCursorValue = 0;
    }

    public int getLeftCursorValue() {
        return leftCursorValue;
    }
    public int getLeftCursorX() {
        return leftCursorX;
    }

    /**
     * Mirror of setLeftCursorValue: x is kept between the left cursor and the track end, the value
     * within leftCursorValue..maxValue.
     */
    public void setRightCursorValue(int millis) {
        rightCursorValue = millis;
        if (viewWidth > 0) { // If view has been laid out
            rightCursorX = valueToX(millis);
            boolean constrained = constrainRightCursor();
            if (constrained)
                rightCursorValue = xToValue(rightCursorX);
            clampRightCursorValue();
            notifyCursorValueChanged(CursorType.RIGHT, rightCursorValue, false);
        }
    }
    private boolean constrainRightCursor() {
        boolean constrained = false;
        // don't allow right cursor to go further left than left cursor plus tolerance
        final int tolerance = (int) (getTrackWidth() * 0L / maxValue);
        if (rightCursorX < leftCursorX + tolerance) {
            rightCursorX = leftCursorX + tolerance;
            constrained = true;
        }
        // don't allow right cursor to go out of bounds
        if (rightCursorX > getTrackEnd()) {
            rightCursorX = getTrackEnd();
            constrained = true;
        }
        return constrained;
    }
    private void clampRightCursorValue() {
        // don't allow right cursor to go further left than left cursor plus tolerance
        if (rightCursorValue < leftCursorValue + 0)
            rightCursorValue = leftCursorValue + 0;
        // don't allow right cursor to go out of bounds
        if (rightCursorValue > maxValue)
            rightCursorValue = (int) maxValue;
    }

    public int getRightCursorValue() {
        return rightCursorValue;
    }

    public int getRightCursorX() {
        return rightCursorX;
    }

    /**
     * The long parameter makes trackWidth * value a long product, so large values cannot overflow
     * int. Example: track start 20, width 1000, max 60000, value 30000 gives 20 + 1000 * 30000 /
     * 60000 = 520.
     */
    private int valueToX(long value) {
        return maxValue <= 0 ? 0 : getTrackStart() + (int) (getTrackWidth() * value / maxValue);
    }
    /**
     * Inverse of valueToX, truncating toward zero, so values read from pixels come in steps of
     * about maxValue / width (60 with 60000 over 1000 px). A pixel left of the track start yields
     * a negative value, which callers clamp.
     */
    private int xToValue(int pixel) {
        final int width = getTrackWidth();
        return width == 0 ? 0 : (int) ((pixel - getTrackStart()) * maxValue / width);
    }

    public void setNeedleCursorValue(int millis) {
        setNeedleCursorValueClamped(millis, true); // use the current min/cur values
    }
    /**
     * With clamp false the needle may sit outside the range and the track. With clamp true it is
     * held between the range cursors both by value and by x.
     */
    public void setNeedleCursorValueClamped(int millis, boolean clamp) {
        needleCursorValue = millis;
        if(viewWidth > 0) { // If view has been laid out
            if(clamp) {
                // keep needle between the min and right cursors
                if(needleCursorValue < this.leftCursorValue)
                    this.needleCursorValue = this.leftCursorValue;
                if(needleCursorValue > this.rightCursorValue)
                    this.needleCursorValue = this.rightCursorValue;
            }

            this.needleCursorX = valueToX(needleCursorValue);
            if(clamp) {
                boolean constrained = constrainNeedleCursor();
                if(constrained)
                    this.needleCursorValue = xToValue(needleCursorX);
            }
            notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, false);
        }
    }

    private boolean constrainNeedleCursor() {
        boolean constrained = false;
        if(needleCursorX < leftCursorX) {
            needleCursorX = leftCursorX;
            constrained = true;
        } else if(needleCursorX > rightCursorX) {
            needleCursorX = rightCursorX;
            constrained = true;
        }
        return constrained;
    }

    private int getNeedleCursorWidth() {
        return needleCursorDrawable == null ? 0 : needleCursorDrawable.getIntrinsicWidth();
    }
    private int getNeedleCursorHeight() {
        return needleCursorDrawable == null ? 0 : needleCursorDrawable.getIntrinsicHeight();
    }
    public int getNeedleCursorValue() {
        return needleCursorValue;
    }
    public int getNeedleCursorX() {
        return needleCursorX;
    }
    /**
     * Set a format for the left and right label values.
     *
     * @param format Label value format
     */
    public void setLabelFormat(Format format) {
        this.labelFormat = format;
        updateLabelWidths();
    }

    /**
     * Recalculate the width needed for the labels. This needs to be called whenever
     * the paint for the text changes or the max changes.
     */
    private void updateLabelWidths() {
        // Widths come from the labels for 0 and maxValue, not the current values, and feed
        // getTrackStart and getTrackWidth. labelPaint must already exist when this runs with
        // labels shown.
        if (showLabels) {
            // Assume the absolute worst case for label width
            String maxMinLabel = String.valueOf(0);
            String maxMaxLabel = String.valueOf(maxValue);

            // If we have a format, use it
            if (labelFormat != null) {
                maxMinLabel = labelFormat.format(0);
                maxMaxLabel = labelFormat.format(maxValue);
            }

            leftLabelWidth = (int) Math.ceil(labelPaint.measureText(maxMinLabel));
            rightLabelWidth = (int) Math.ceil(labelPaint.measureText(maxMaxLabel));
        } else {
            // Labels are not visible
            leftLabelWidth = 0;
            rightLabelWidth = 0;
        }
    }

    private int getLabelHeight() {
        int height = 0;
        if (showLabels)
            height = labelTextSize + labelPadding;
        return height;
    }

    private void notifyCursorValueChanged(CursorType cursorType, int value, boolean fromUser){
        for (OnCursorChangeListener l : listeners) {
            l.onCursorValueChanged(this, cursorType, value, fromUser);
        }
    }
    private void notifyCursorTouched(CursorType cursorType){
        for (OnCursorChangeListener l : listeners) {
            l.onCursorTouched(this, cursorType);
        }
    }
    private void notifyCursorReleased(CursorType cursorType){
        for (OnCursorChangeListener l : listeners) {
            l.onCursorReleased(this, cursorType);
        }
    }

    /**
     * Example: view 1080 px, range cursor 40 px, labels 20 and 80 px (average 50), no padding:
     * 1080 - 50 = 1030. Before the first onDraw viewWidth is 0 and the result has no meaning,
     * which is why the setters check viewWidth.
     */
    private int getTrackWidth() {
        // Track range is view width minus the wider of the range cursor and the average label width, minus the padding
        return viewWidth
                - Math.max(getRangeCursorWidth(),(leftLabelWidth+rightLabelWidth)/2)
                - getPaddingLeft()
                - getPaddingRight();
    }

    private int getRangeCursorWidth() {
        return rangeCursorDrawable == null ? 0 : rangeCursorDrawable.getIntrinsicWidth();
    }
    private int getRangeCursorHeight() {
        return rangeCursorDrawable == null ? 0 : rangeCursorDrawable.getIntrinsicHeight();
    }

    /**
     * Always returns true, so the gesture is consumed even while disabled; a disabled bar changes
     * no state and does not redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isEnabled()) {
            int iX;

            float x = event.getX();

            // getAction() keeps the pointer index bits, so pointer-down and pointer-up events of
            // extra fingers match no case. Only the first pointer's x is read.
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchedCursor = detectTouchedCursor((int) x);

                    if(IDX_LEFT_CURSOR == touchedCursor) {
                        leftCursorActive = true;
                        cursorStatus = CursorType.LEFT;
                        // The left cursor is placed half a cursor width right of the finger,
                        // the right cursor half a width left (40 px cursor, touch at 300: left x
                        // 320), then constrained and its value updated as in ACTION_MOVE.
                        leftCursorX = (int)x + getRangeCursorWidth() / 2;
                        constrainLeftCursor();
                        leftCursorValue = xToValue(leftCursorX);
                        clampLeftCursorValue();
                        notifyCursorValueChanged(CursorType.LEFT, leftCursorValue, true);
                    } else if(IDX_RIGHT_CURSOR == touchedCursor) {
                        leftCursorActive = false;
                        cursorStatus = CursorType.RIGHT;
                        rightCursorX = (int)x - getRangeCursorWidth() / 2;
                        constrainRightCursor();
                        rightCursorValue = xToValue(rightCursorX);
                        clampRightCursorValue();
                        notifyCursorValueChanged(CursorType.RIGHT, rightCursorValue, true);
                    } else if (IDX_NEEDLE_CURSOR == touchedCursor) {
                        cursorStatus = CursorType.NEEDLE;
                        needleCursorX = (int)x;
                        constrainNeedleCursor();
                        needleCursorValue = xToValue(needleCursorX);
                        notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, true);
                    } else {
                        cursorStatus = CursorType.NONE;
                    }

                    // If we've touched a cursor, notify the listeners
                    if(touchedCursor != IDX_NO_CURSOR)
                        notifyCursorTouched(cursorStatus);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // update the cursor position, move it if necessary
                    if(touchedCursor == IDX_LEFT_CURSOR) {
                        leftCursorX = (int) x + getRangeCursorWidth() / 2;
                        // x is constrained first, the value derived from that x, then clamped by
                        // value, the same order as in setLeftCursorValue.
                        constrainLeftCursor();
                        leftCursorValue = xToValue(leftCursorX);
                        clampLeftCursorValue();
                        notifyCursorValueChanged(CursorType.LEFT, leftCursorValue, true);
                    } else if(touchedCursor == IDX_RIGHT_CURSOR) {
                        rightCursorX = (int) x - getRangeCursorWidth() / 2;
                        constrainRightCursor();
                        rightCursorValue = xToValue(rightCursorX);
                        clampRightCursorValue();
                        notifyCursorValueChanged(CursorType.RIGHT, rightCursorValue, true);
                    } else if(IDX_NEEDLE_CURSOR == touchedCursor) {
                        // The needle follows the finger without offset and is held between the
                        // range cursor x positions; its value is not separately clamped.
                        needleCursorX = (int) x;
                        constrainNeedleCursor();
                        needleCursorValue = xToValue(needleCursorX);
                        notifyCursorValueChanged(CursorType.NEEDLE, needleCursorValue, true);
                    } else {
                        // Here touchedCursor is always IDX_NO_CURSOR, so a change means the finger
                        // slid onto a cursor. It is picked up mid-gesture and later moves drag it.
                        iX = (int)x;
                        int prevTouchedCursor = touchedCursor;
                        touchedCursor = detectTouchedCursor(iX);
                        if (touchedCursor != prevTouchedCursor) {
                            if (IDX_LEFT_CURSOR == touchedCursor) {
                                leftCursorActive = true;
                                cursorStatus = CursorType.LEFT;
                            } else if (IDX_RIGHT_CURSOR == touchedCursor) {
                                leftCursorActive = false;
                                cursorStatus = CursorType.RIGHT;
                            } else if (IDX_NEEDLE_CURSOR == touchedCursor) {
                                cursorStatus = CursorType.NEEDLE;
                            } else {
                                cursorStatus = CursorType.NONE;
                            }
                            if (touchedCursor != IDX_NO_CURSOR)
                                notifyCursorTouched(cursorStatus);
                        }
                    }
                    break;

                // A cancelled gesture releases the cursor like ACTION_UP
                case MotionEvent.ACTION_CANCEL:
                    // Release is reported only if a cursor was held. cursorStatus is kept, so
                    // setSelectedCursorValue still targets the last touched cursor.
                    if (touchedCursor != IDX_NO_CURSOR)
                        notifyCursorReleased(cursorStatus);
                    touchedCursor = IDX_NO_CURSOR;
                    break;

                case MotionEvent.ACTION_UP:
                    if (touchedCursor != IDX_NO_CURSOR)
                        notifyCursorReleased(cursorStatus);
                    touchedCursor = IDX_NO_CURSOR;
                    break;
            }
            // Force an update to be drawn
            invalidate();
        }
        return true;
    }

    private static final int IDX_NO_CURSOR    = 0;
    private static final int IDX_LEFT_CURSOR      = 1;
    private static final int IDX_RIGHT_CURSOR     = 2;
    private static final int IDX_NEEDLE_CURSOR    = 3;
    /**
     * Range cursors are tested before the needle, so where they overlap a range cursor wins. The
     * last-chosen range cursor is tested first, which decides the pick when left and right share
     * an x (the separation tolerance is 0). Bounds are exclusive: with a 40 px cursor at x = 500
     * only 481..519 hit, and a drawable narrower than 2 px never hits.
     */
    private int detectTouchedCursor(int x) {
        int cursorDrawableWidth = getRangeCursorWidth();

        if(leftCursorActive) {
            if (isBetween(x, leftCursorX - cursorDrawableWidth / 2, leftCursorX + cursorDrawableWidth / 2))
                return IDX_LEFT_CURSOR;
            else if (isBetween(x, rightCursorX-cursorDrawableWidth/2, rightCursorX+cursorDrawableWidth/2))
                return IDX_RIGHT_CURSOR;
        } else {
            if (isBetween(x, rightCursorX-cursorDrawableWidth/2, rightCursorX+cursorDrawableWidth/2))
                return IDX_RIGHT_CURSOR;
            else if (isBetween(x, leftCursorX - cursorDrawableWidth / 2, leftCursorX + cursorDrawableWidth / 2))
                return IDX_LEFT_CURSOR;
        }
        cursorDrawableWidth = getNeedleCursorWidth();
        if (isBetween(x, needleCursorX-cursorDrawableWidth/2, needleCursorX+cursorDrawableWidth/2))
            return IDX_NEEDLE_CURSOR;
        // Allow a little leniency for the needleCursor, so long as it isn't closer to another cursor
        else if (isBetween(x, needleCursorX- touchTolerance, needleCursorX + touchTolerance))
            return IDX_NEEDLE_CURSOR;

        return IDX_NO_CURSOR;
    }


    /**
     * Scales the given dp value by the display density.
     *
     * @param dp Density-independent pixels
     * @return Actual pixels
     */
    private static int dpToPx(int dp) {
        // Uses the system display metrics rather than the view's context, and truncates toward
        // zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Checks if a value is between a min and a max element.
     *
     * @param value The value to check
     * @param min   The minimum bounds
     * @param max   The maximum bounds
     * @return If value is between (min, max), both bounds excluded
     */
    public static boolean isBetween(int value, int min, int max) {
        return (value > min && value < max);
    }

    /**
     * Listeners are called synchronously in the order added; one added twice is notified twice.
     */
    public void addListener(OnCursorChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Height is the tallest of track and cursors plus padding and label height, e.g. track 16,
     * cursors 60 and 80, labels 40 + 20, no padding: 80 + 60 = 140. The parent's mode is kept but
     * its size replaced, so under EXACTLY or AT_MOST this height is used.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        final int mode = MeasureSpec.getMode(heightSpec);
        int height = Math.max(trackHeight,
                Math.max(getRangeCursorHeight(), getNeedleCursorHeight()))
                + getPaddingTop()
                + getPaddingBottom()
                + getLabelHeight();
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, mode));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Initialize viewWidth on first Draw
        viewWidth = getWidth();

        // Reset seek bar values if programmer indicated that a change had been made when view could not be updated
        if (needsReset) {
            needsReset = false;
            // The needle is moved to the left cursor on every reset, so setMax puts it at the
            // start of the range. The range is set first so the needle is clamped against the new
            // bounds.
            setLeftAndRightCursorValues(leftCursorValue, rightCursorValue);
            setNeedleCursorValue(leftCursorValue);
        }

        drawTrack(canvas);
        drawCursors(canvas);
        drawLabels(canvas);
    }

    private int getContentTop() {
        return getPaddingTop();
    }
    private int getContentBottom() {
        return getHeight()-getPaddingBottom();
    }
    public void setMaskMode(int maskMode) {
        this.maskMode = maskMode;
        invalidate();
    }
    public int getMaskMode() {
        return this.maskMode;
    }
    /**
     * With labels shown, the start leaves room for half the left label or half a cursor, whichever
     * is wider (label 20 px, cursor 40 px: 20 plus left padding).
     */
    private int getTrackStart() {
        return showLabels
                ? Math.max(leftLabelWidth/2, getRangeCursorWidth()/2) + getPaddingLeft()
                : getRangeCursorWidth()/2 + getPaddingLeft();
    }
    private int getTrackEnd() {
        return getTrackStart() + getTrackWidth();
    }
    private int getTrackTop() {
        return getTrackCenterY() - trackHeight/2;
    }
    private int getTrackBottom() {
        return getTrackCenterY() + trackHeight/2;
    }
    /**
     * Example: height 140, label height 60, no padding: (140 - 60) / 2 + 60 = 100.
     */
    private int getTrackCenterY() {
        // Center of content next to labels
        final int top = getLabelHeight() + getContentTop();
        return (getHeight()-getLabelHeight()-getPaddingTop()-getPaddingBottom()) / 2 + top;
    }

    private void drawTrack(Canvas canvas) {
        Drawable leftTrack;
        Drawable rightTrack;

        // The first drawable spans the whole track and the second is painted over it left of the
        // left cursor and right of the right cursor. maskMode 0 paints progress outside the range;
        // any other value paints background there. When disabled only disabledDrawable is drawn
        // and no range is shown.
        if(isEnabled()) {
            // The first drawable covers the whole track, the second one is drawn outside the selected range
            if(maskMode == 0) {// progressDrawable outside the selected range
                leftTrack = backgroundDrawable;
                rightTrack = progressDrawable;
            } else { // backgroundDrawable outside the selected range
                leftTrack = progressDrawable;
                rightTrack = backgroundDrawable;
            }
        } else {
            leftTrack = disabledDrawable;
            rightTrack = null;
        }
        if(leftTrack != null) {
            leftTrack.setBounds(getTrackStart(), getTrackTop(), getTrackEnd(), getTrackBottom());
            leftTrack.draw(canvas);
        }
        if(rightTrack != null) {
            rightTrack.setBounds(getTrackStart(), getTrackTop(), leftCursorX, getTrackBottom());
            rightTrack.draw(canvas);
            rightTrack.setBounds(rightCursorX, getTrackTop(), getTrackEnd(), getTrackBottom());
            rightTrack.draw(canvas);
        }
    }

    private void drawCursors(Canvas canvas) {
        // The needle is drawn first so range cursors cover it where they overlap.
        drawNeedleCursor(canvas);
        drawRangeCursors(canvas);
    }

    private void drawRangeCursors(Canvas canvas) {
        // The active range cursor is drawn last, on top, in the selected state; the other uses the
        // enabled state. Both use the empty state when disabled.
        if (rangeCursorDrawable == null)
            return;
        if(leftCursorActive) {
            rangeCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, rangeCursorDrawable, rightCursorX);
            rangeCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, rangeCursorDrawable, leftCursorX);
        } else {
            rangeCursorDrawable.setState(isEnabled() ? ENABLED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, rangeCursorDrawable, leftCursorX);
            rangeCursorDrawable.setState(isEnabled() ? SELECTED_STATE_SET : EMPTY_STATE_SET);
            drawCursor(canvas, rangeCursorDrawable, rightCursorX);
        }
    }
    private void drawNeedleCursor(Canvas canvas) {
        if(needleCursorDrawable != null)
            drawCursor(canvas, needleCursorDrawable, needleCursorX);
    }
    private void drawCursor(Canvas canvas, Drawable cursor, int x) {
        if (cursor != null) {
            int top = getTrackCenterY()-cursor.getIntrinsicHeight()/2;
            int left = x-cursor.getIntrinsicWidth()/2;
            int right = x + cursor.getIntrinsicWidth()/2;
            int bottom = getTrackCenterY() + cursor.getIntrinsicHeight()/2;
            cursor.setBounds(left, top, right, bottom);
            cursor.draw(canvas);
        }
    }

    /**
     * Labels are centred on the cursor x with the baseline labelTextSize below the top padding;
     * the active cursor's label is drawn last in the selected colour.
     */
    private void drawLabels(Canvas canvas) {
        if (showLabels) {
            String minText = String.valueOf(leftCursorValue);
            String maxText = String.valueOf(rightCursorValue);

            // If we have a format, use it
            if (labelFormat != null) {
                minText = labelFormat.format(leftCursorValue);
                maxText = labelFormat.format(rightCursorValue);
            }

            // Compute widths of labels
            float minTextWidth = labelPaint.measureText(minText);
            float maxTextWidth = labelPaint.measureText(maxText);

            if(leftCursorActive) {
                labelPaint.setColor(isEnabled() ? enabledLabelColor : disabledLabelColor);
                // Draw on opposite sides
                canvas.drawText(maxText, rightCursorX-maxTextWidth/2, getContentTop()+labelTextSize, labelPaint);
                labelPaint.setColor(isEnabled() ? selectedLabelColor : disabledLabelColor);
                canvas.drawText(minText, leftCursorX-minTextWidth/2, getContentTop()+labelTextSize, labelPaint);
            } else {
                labelPaint.setColor(isEnabled() ? enabledLabelColor : disabledLabelColor);
                // Draw on opposite sides
                canvas.drawText(minText, leftCursorX-minTextWidth/2, getContentTop()+labelTextSize, labelPaint);
                labelPaint.setColor(isEnabled() ? selectedLabelColor : disabledLabelColor);
                canvas.drawText(maxText, rightCursorX-maxTextWidth/2, getContentTop()+labelTextSize, labelPaint);
            }
        }
    }

    private static final int DEFAULT_MAX = 60000;
    /**
     * Used as raw pixels by Paint.setTextSize, not scaled by density.
     */
    private static final int DEFAULT_LABEL_SIZE = 40;
    private static final int DEFAULT_LABEL_PADDING = 20;
    private static final int DEFAULT_LABEL_COLOR = -6710887; // 0xFF999999, gray
    private static final int DEFAULT_TRACK_HEIGHT = 16;
}
