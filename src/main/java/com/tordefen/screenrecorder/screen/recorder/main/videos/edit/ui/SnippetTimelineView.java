/*
 * Draws a horizontally scrolling timeline of time ranges (snippets) under a fixed center needle,
 * and lets the user scroll it or drag the edges of the snippet under the needle. A value maps to
 * screen x as width/2 + value*ratio - offset, so the needle always shows the value offset/ratio.
 * Snippets live in one list kept sorted by start value, and SnippetLimiter reads that same list to
 * test free space and to clamp drags against neighbours. applyOffset is the single path for
 * scrolling: it clamps the offset, notifies listeners and re-picks the selected snippet as the one
 * under the needle. canAddAtCenter or canAddSnippet must run before addSnippet, because they
 * create the limiter.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is the view that containing multi period of video(we call snippet).
 * We can drag, drop, delete them.
 * We sort them according the start time, the larger the bigger, and the id increase sequentially.
 * Each snippet can drag if it's entered the center area, others like covered by others.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SnippetTimelineView extends View {

    // A snippet interval class
    public static class Snippet implements Comparable {
        public long snippetId;
        /**
         * Start and end are in the same units as maxValue; clampStart and clampEnd push them at
         * least 1000 apart where the bounds allow.
         */
        public long startValue;
        public long endValue;

        Snippet(long id, long start, long end) {
            this.snippetId = id;
            this.startValue = start;
            this.endValue = end;
        }

        /**
         * Keeps start at least 1000 below end, then not below 0. The zero floor runs last, so with
         * end 600 the start becomes 0 and the gap is only 600. Example: start 9500 with end 10000
         * gives start 9000.
         */
        void clampStart() {
            if(startValue > endValue - 1000) {
                startValue = endValue - 1000;
            }
            if(startValue < 0) {
                startValue = 0;
            }
        }

        /**
         * Mirrors clampStart. End is first pushed to start + 1000 and then capped at maxValue, so
         * the cap wins. Example: start 4000, end 4200 and max 100000 give end 5000.
         */
        void clampEnd(long maxValue) {
            if(endValue < startValue + 1000) {
                endValue = startValue + 1000;
            }
            if(endValue > maxValue) {
                endValue = maxValue;
            }
        }

        /**
         * Orders by start value only. A null argument or equal starts give 0, so snippets with the
         * same start keep their list order under Collections.sort, which is stable.
         */
        public int compareStart(Snippet snippet1) {
            int ret = 0;
            if(snippet1 != null) {
                if(startValue < snippet1.startValue) {
                    ret = -1;
                } else if(startValue > snippet1.startValue) {
                    ret = 1;
                }
            }
            return ret;
        }

        /**
         * The raw Comparable casts its argument, so comparing against anything but a Snippet
         * throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareStart((Snippet) o);
        }
    }

    public interface OffsetChangeListener {
        void onOffsetChanged(int offset);
    }

    public interface SlideListener {
        void onSlideStart(int slideAction);
        void onSlideProgress(int slideAction, long value);
        void onSlideEnd(int slideAction);
    }

    //The center point where snippet can be select
    public interface CenterSnippetListener{
        void onSnippetEntered(Snippet snippet);//select the snippet when its center
        void onSnippetLeft(Snippet snippet);//de select the snippet when it's not the center
    }

    public interface CenterValueListener{
        void onCenterValueChanged(long time);
    }

    /**
     * Holds the view's own snippet list rather than a copy, so it always sees the current sorted
     * order; maxLengthAt and clampToNeighbors depend on that order.
     */
    class SnippetLimiter {

        List<Snippet> snippets;

        SnippetLimiter(List<Snippet> allSnippets) {
            this.snippets = allSnippets;
        }

        //check if we can placed the snippet in this position
        boolean canPlaceRange(long start, long end) {
            // Returns false at the first conflicting snippet; an empty list allows any range.
            boolean conflict = false;
            for(Snippet snippet : snippets) {
                // The range conflicts when it overlaps the open interior of any snippet; an end
                // equal to a snippet's edge passes, so snippets may touch.
                if(start < snippet.endValue && end > snippet.startValue) {
                    conflict = true;
                }
                if(conflict) {
                    return false;
                }
            }
            return true;
        }

        //Compute the max length can placed at the position(value)
        long maxLengthAt(long value, long maxDurationValue) {
            // Finds the first snippet, in sorted order, that starts strictly after value and
            // returns the gap to it. Example: with snippets 0-2000 and 5000-8000, value 3000 gives
            // 2000, and value 9000 with maxDurationValue 20000 gives 11000.
            long ret = 0;
            for(Snippet snippet : snippets) {
                if(snippet.startValue > value) {
                    ret = snippet.startValue - value;
                    break;
                }
            }
            // ret is still 0 only when no later snippet was found, because the strict start >
            // value test always gives a positive gap.
            if (ret == 0) {
                ret = maxDurationValue - value;
            }
            return ret;
        }

        //When drag snippet, we should keep it doesn't conflict with its neighbors, so clamp it's value.
        void clampToNeighbors(Snippet selectedSnippet) {
            // indexOf uses equals, which Snippet does not override, so only the same object in the
            // list matches; a snippet that is not in the list throws.
            int index = snippets.indexOf(selectedSnippet);
            if(index == -1) {
                throw new IllegalStateException("You should not check the Snippet which can not be drag");
            }
            // The start is pushed up to the end of the snippet just before it in sorted order; the
            // first snippet has no such neighbour.
            if(index - 1 >= 0 && index - 1 < snippets.size()) {
                Snippet earlierSnippet = snippets.get(index - 1);
                if(selectedSnippet.startValue < earlierSnippet.endValue) {
                    selectedSnippet.startValue = earlierSnippet.endValue;
                }
            }
            // The end is pulled down to the start of the snippet just after it; the last snippet
            // has none. Neither step re-sorts, so the list order stays valid while a drag stays
            // between the neighbours.
            if(index + 1 >= 0 && index + 1 < snippets.size()) {
                Snippet previousSnippet = snippets.get(index + 1);
                if(selectedSnippet.endValue > previousSnippet.startValue) {
                    selectedSnippet.endValue = previousSnippet.startValue;
                }
            }
        }
    }

    /**
     * The start and end slider of a snippet  can drag to change it's start and end cursor.
     */
    private final int DRAG_IDLE = 0;//Doesn't drag to any slider
    private final int DRAG_START_SLIDER = 1;//Drag to the start slider
    private final int DRAG_END_SLIDER = 2;//Drag to the end slider
    private OffsetChangeListener offsetListener;
    private CenterValueListener centerValueListener;
    private CenterSnippetListener centerSnippetListener;
    /**
     * Horizontal scroll in px, kept by clampOffset between 0 and maxValue*ratio; it equals the px
     * position of the value under the needle.
     */
    private int offset = 0;//We think track left start side is 0, so the offset is related with 0
    /**
     * Sorted by start after each add, shared with the limiter and returned live by getAllSnippets.
     */
    private List<Snippet> snippets = new ArrayList<>();
    /**
     * The snippet spanning the needle, or null; applyOffset and addSnippet change it and fire
     * CenterSnippetListener.
     */
    private Snippet selectedSnippet;
    private int barColor = 0x96FF7E14;
    /**
     * 0 means the bars use the full view height.
     */
    private int maskHeight = 0;//We regard mask height as video area
    private int gap = 4;//gap for slider top and bottom hover draw
    /**
     * Px per value unit; value 3000 at ratio 0.1 lies 300 px from value 0.
     */
    private float ratio = 1.0f;//Convert value to px.
    /**
     * The selected snippet captured on ACTION_DOWN; cleared on UP or CANCEL.
     */
    private Snippet touchedSnippet;
    private int dragMode;
    /**
     * Last touch x in view px; -1 marks that no gesture is in progress, which setCenterNeedleValue
     * checks.
     */
    private float touchX = -1;
    /**
     * x where the gesture went down; the auto-scroll edge checks compare touchX with it.
     */
    private float downX = -1;
    /**
     * Auto-scroll loop: each message removes any queued copy and re-posts itself at once, so the
     * loop runs until stopAutoScroll removes it. Each pass scrolls when the finger sits in an
     * outer quarter and has moved outward from downX, then re-applies the drag at the finger.
     */
    private Handler autoScrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            boolean needAutoScroll = false;
            float autoScrollDistance = 0;
            autoScrollHandler.removeMessages(68);
            float autoPxPerSecond = 100;
            // Left quarter: the distance is negative and grows toward the edge. Width 1000 and
            // touchX 100 give 100*(100-250)/1000 - 5 = -20 px per pass.
            if(touchX < getWidth() / 4) {
                if(touchX < downX - 2) {
                    needAutoScroll = true;
                } else if(touchX > downX + 5) {
                }
                if(needAutoScroll) {
                    autoScrollDistance = autoPxPerSecond * (touchX - getWidth() / 4) / getWidth() - 5;
                }
            } else if(touchX > getWidth() * 3 / 4) {
                // The right quarter mirrors it: touchX 900 gives 100*(900-750)/1000 + 5 = 20 px.
                if(touchX > downX + 2) {
                    needAutoScroll = true;
                } else if(touchX < downX - 5) {
                }
                if(needAutoScroll) {
                    autoScrollDistance = autoPxPerSecond * (touchX - getWidth() * 3 / 4) / getWidth() + 5;
                }
            }
            // Same edge update and clamp order as ACTION_MOVE, using the offset from before this
            // pass's scroll.
            if(dragMode == DRAG_START_SLIDER) {
                touchedSnippet.startValue = pxToValue(touchX + offset);
                limiter.clampToNeighbors(touchedSnippet);
                touchedSnippet.clampStart();
                if(slideListener != null) {
                    slideListener.onSlideProgress(dragMode, touchedSnippet.startValue);
                }
            } else if(dragMode == DRAG_END_SLIDER) {
                touchedSnippet.endValue = pxToValue(touchX + offset);
                limiter.clampToNeighbors(touchedSnippet);
                touchedSnippet.clampEnd(maxValue);
                if(slideListener != null) {
                    slideListener.onSlideProgress(dragMode, touchedSnippet.endValue);
                }
            }
            // A zero distance returns early in applyOffset, so a finger outside the edge zones
            // only re-applies the drag.
            applyOffset(autoScrollDistance);
            invalidate();
            autoScrollHandler.sendEmptyMessage(68);
        }
    };
    /**
     * Lets startAutoScroll post only one loop per gesture.
     */
    private boolean scrolling = false;
    private SlideListener slideListener;
    private SnippetLimiter limiter;
    private long maxValue;
    /**
     * Ids start at 0 and only grow; removed ids are not reused.
     */
    private long snippetIdCounter = 0;

    public SnippetTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Tests a range that starts at the needle value and creates the limiter that addSnippet needs.
     * Returns false when the range would pass maxValue.
     */
    public boolean canAddAtCenter(long duration) {
        long snippetStart = getCenterNeedleValue();
        long snippetEnd = snippetStart + duration;
        if(snippetEnd > maxValue) {
            return false;
        }
        //Let placeholder snippet go through the limiter
        if(limiter == null) {
            limiter = new SnippetLimiter(snippets);
        }
        return limiter.canPlaceRange(snippetStart, snippetEnd);
    }

    /**
     * Same test as canAddAtCenter, for an explicit start.
     */
    public boolean canAddSnippet(long start, long duration) {
        long snippetEnd = start + duration;
        if(snippetEnd > maxValue) {
            return false;
        }
        //Let placeholder snippet go through the limiter
        if(limiter == null) {
            limiter = new SnippetLimiter(snippets);
        }
        return limiter.canPlaceRange(start, snippetEnd);
    }

    public long addSnippetAtCenter(long maxDurationValue) {
        return addSnippet(getCenterNeedleValue(), maxDurationValue);
    }

    /**
     * The length is the free room before the next snippet, capped by maxDurationValue and by
     * maxValue. Example: start 3000, next snippet at 5000 and maxDurationValue 10000 give end
     * 5000. The new snippet becomes selected, is reported as entered, and its id is returned.
     */
    public long addSnippet(long start, long maxDurationValue) {
        if(limiter == null) {
            throw new IllegalStateException("You should call method isSnippetCanAddAtCenter() first");
        }
        // This local maxValue is a length; this.maxValue is the end of the timeline.
        long maxValue = limiter.maxLengthAt(start, this.maxValue);
        if(maxValue >= maxDurationValue) {
            maxValue = maxDurationValue;//clamp max value
        }
        long end = start + maxValue;
        if (end > this.maxValue) {
            end = this.maxValue;
        }
        long newId = snippetIdCounter ++;
        Snippet snippet = new Snippet(newId, start, end);
        // Clamping applies the 1000 minimum and the timeline bounds after the room was computed.
        snippet.clampStart();
        snippet.clampEnd(this.maxValue);
        snippets.add(snippet);
        // Restores start order for the limiter's neighbour lookups and for drawing.
        Collections.sort(snippets);
        selectedSnippet = snippet;
        if(centerSnippetListener != null) {
            centerSnippetListener.onSnippetEntered(snippet);
        }
        invalidate();
        return newId;
    }

    /**
     * A negative start or end leaves that edge unchanged. The list is not re-sorted and the edges
     * are not clamped here. For the selected snippet, the view then scrolls so the needle sits 1
     * px inside it: ratio 0.1, end 5000 and needle at 6000 give a scroll of -101 px.
     */
    public void updateSnippet(long snippetId, long startValue, long endValue) {
        Snippet snippet = findSnippet(snippetId);
        if(snippet != null) {
            boolean updateScroll = snippet == selectedSnippet;
            if(startValue >= 0) {
                snippet.startValue = startValue;
            }
            if(endValue >= 0) {
                snippet.endValue = endValue;
            }
            if(updateScroll) {//Rescroll to center needle value
                long centerNeedleValue = getCenterNeedleValue();
                float scrollby = 0;
                if(centerNeedleValue > snippet.endValue) {
                    scrollby = (snippet.endValue - centerNeedleValue) * ratio - 1.0f;
                } else if(centerNeedleValue < snippet.startValue) {
                    scrollby = (snippet.startValue - centerNeedleValue) * ratio + 1.0f;
                }
                applyOffset(scrollby);
            }
            invalidate();
        }
    }

    /**
     * Removes the first snippet with the id; an unknown id changes nothing but still redraws.
     * Removing the selected snippet clears the selection and fires onSnippetLeft.
     */
    public void removeSnippet(long snippetId) {
        Snippet delete = null;
        for (Snippet s : snippets){
            if (s.snippetId == snippetId){
                delete = s;
                break;
            }
        }
        if(delete != null) {
            snippets.remove(delete);
            notifySnippetRemoved(delete);
        }
        invalidate();
    }

    public Snippet findSnippet(long snippetId) {
        for (Snippet s : snippets){
            if (s.snippetId == snippetId){
                return s;
            }
        }
        return null;
    }

    private void notifySnippetRemoved(Snippet delete) {
        if(selectedSnippet != null && delete == selectedSnippet) {
            selectedSnippet = null;
            if(centerSnippetListener != null) {
                centerSnippetListener.onSnippetLeft(delete);
            }
        }
    }

    /**
     * Returns the live list; changes to it affect drawing and the limiter directly.
     */
    public List<Snippet> getAllSnippets() {
        return snippets;
    }

    /**
     * Moves the timeline by delta px through applyOffset, so listeners and selection update as
     * they do during a drag.
     */
    public void scrollBy(float delta) {
        applyOffset(delta);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for(Snippet snippet : snippets) {
            drawSnippetBar(canvas, snippet);
        }
        for(Snippet snippet : snippets) {
            drawSnippetSliders(canvas, snippet);
        }
        drawNeedle(canvas);
    }

    public void setMaskHeight(int maskHeight) {
        this.maskHeight = maskHeight;
        invalidate();
    }

    private Rect rect;
    private Paint barPaint;
    /**
     * Also creates the shared rect, which drawSnippetSliders uses without creating it; the call
     * order in onDraw guarantees it exists.
     */
    private void drawSnippetBar(Canvas canvas, Snippet snippet) {
        if(rect == null) {
            rect = new Rect();
        }
        if(barPaint == null) {
            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            barPaint.setColor(barColor);
        }
        int width = getWidth();
        int height = getHeight();
        int barHeight = maskHeight == 0 ? height : maskHeight;
        // The bar's bottom sits gap px above the view bottom, leaving room for the border strip
        // drawn below it.
        int top = height - barHeight;
        top -= gap;
        // Screen x of a value: half the width plus its px position minus the scroll offset.
        float start = valueToPx(snippet.startValue) - offset + width / 2;
        float stop = width / 2 + (valueToPx(snippet.endValue) - offset);
        rect.set((int) start, top, (int) stop, top + barHeight);
        canvas.drawRect(rect, barPaint);
    }

    private Paint needlePaint;
    private Bitmap needleBitmap;
    private Rect needleRect;
    private void drawNeedle(Canvas canvas) {
        if(needlePaint == null) {
            needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if(needleBitmap == null) {
            needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.durec_snippet_seekbar_needle);
        }
        // Computed once, from the width at first draw: centred horizontally and full height.
        if(needleRect == null) {
            needleRect = new Rect();
            int left = getWidth() / 2 - needleBitmap.getWidth() / 2;
            int right = getWidth() / 2 + needleBitmap.getWidth() / 2;
            needleRect.set(left, 0, right, getHeight());
        }
        canvas.drawBitmap(needleBitmap, null, needleRect, needlePaint);
    }

    private Paint sliderPaint;
    private Paint borderPaint;
    private Bitmap sliderNormal;
    private Bitmap sliderPress;

    /**
     * Sliders sit outside the bar: the left one ends at the start edge and the right one begins at
     * the end edge. A snippet being dragged shows the pressed image on the dragged side; otherwise
     * only a snippet spanning the needle gets sliders. Whenever sliders are drawn, gap-high border
     * strips run above and below across both sliders.
     */
    private void drawSnippetSliders(Canvas canvas, Snippet snippet) {
        int width = getWidth();
        int height = getHeight();
        int barHeight = maskHeight == 0 ? height : maskHeight;
        int top = height - barHeight;
        top -= gap;
        int bottom = top + barHeight;
        float left = width / 2 + (valueToPx(snippet.startValue) - offset);
        float right = width / 2 + (valueToPx(snippet.endValue) - offset);
        if(sliderPaint == null) {
            sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if(sliderNormal == null) {
            sliderNormal = BitmapFactory.decodeResource(getResources(), R.drawable.durec_snippet_slider_normal);
        }
        if(sliderPress == null) {
            sliderPress = BitmapFactory.decodeResource(getResources(), R.drawable.durec_snippet_slider_press);
        }
        // True when the bar covers the needle x, edges included.
        boolean centerEliminate = (left <= getWidth() / 2) && (right >= getWidth() / 2);
        boolean isTouchedSnippet = touchedSnippet == snippet;
        boolean shouldDrawHover = false;
        if(isTouchedSnippet) {
            if(dragMode == DRAG_START_SLIDER) {
                shouldDrawHover = true;
                rect.set((int) (left - sliderPress.getWidth()), top, (int) (left), bottom);
                canvas.drawBitmap(sliderPress, null, rect, sliderPaint);
                rect.set((int) right, top, (int) (right + sliderNormal.getWidth()), bottom);
                canvas.drawBitmap(sliderNormal, null, rect, sliderPaint);
            } else if(dragMode == DRAG_END_SLIDER) {
                shouldDrawHover = true;
                rect.set((int) (left - sliderNormal.getWidth()), top, (int) (left), bottom);
                canvas.drawBitmap(sliderNormal, null, rect, sliderPaint);
                rect.set((int) right, top, (int) (right + sliderPress.getWidth()), bottom);
                canvas.drawBitmap(sliderPress, null, rect, sliderPaint);
            } else {//Drag to elsewhere, selected snippet will draw highlight border.
                if(centerEliminate) {
                    shouldDrawHover = true;
                    rect.set((int) (left - sliderNormal.getWidth()), top, (int) (left), bottom);
                    canvas.drawBitmap(sliderNormal, null, rect, sliderPaint);
                    rect.set((int) right, top, (int) (right + sliderNormal.getWidth()), bottom);
                    canvas.drawBitmap(sliderNormal, null, rect, sliderPaint);
                }
            }
        } else {
            if(centerEliminate) {
                shouldDrawHover = true;
                rect.set((int) (left - sliderNormal.getWidth()), top, (int) (left), bottom);
                canvas.drawBitmap(sliderNormal, null, rect, sliderPaint);
                rect.set((int) right, top, (int) (right + sliderNormal.getWidth()), bottom);
                canvas.drawBitmap(sliderNormal, null, rect, sliderPaint);
            }
        }
        if(borderPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(0xFFFF7E14);
        }
        if(shouldDrawHover) {
            rect.set((int)(left - sliderNormal.getWidth()), top - gap, (int) (right + sliderNormal.getWidth()), top);
            canvas.drawRect(rect, borderPaint);
            rect.set((int)(left - sliderNormal.getWidth()), bottom, (int) (right + sliderNormal.getWidth()), bottom + gap);
            canvas.drawRect(rect, borderPaint);
        }
    }

    /**
     * Falls back to 50 px until the slider image is first decoded in onDraw.
     */
    private int getSliderWidth() {
        return sliderNormal == null ? 50 : sliderNormal.getWidth();
    }

    /**
     * Keeps the value under the needle fixed while zooming: value 3000 with ratio going from 0.1
     * to 0.2 moves the offset from 300 to 600.
     */
    public void setRatio(float ratio) {
        long currentValue = getCenterNeedleValue();
        this.ratio = ratio;
        offset = (int) valueToPx(currentValue);
        clampOffset();
        invalidate();
    }

    private float valueToPx(long value) {
        return value * ratio;
    }

    /**
     * Screen x of a value when the offset is 0.
     */
    private float valueToCenterPx(long value) {
        return getWidth() / 2 + value * ratio;
    }

    /**
     * Expects offset plus screen x, so the half-width shift is removed before dividing. Example:
     * width 1000, offset 300, x 700 and ratio 0.1 give 5000. The result is clamped to 0..maxValue.
     */
    private long pxToValue(float px) {
        long value = (long) ((px - getWidth() / 2) / ratio);
        if(value >= 0) {
            if(value > maxValue) {
                return maxValue;
            }
            return value;
        }
        return 0;
    }

    /**
     * Ignored while a finger is down. The center value listener is detached during the scroll so
     * this seek is not reported back, while offset and snippet listeners still fire; expectPx is
     * value*ratio cut to an int.
     */
    public void setCenterNeedleValue(long value) {
        int expectPx = (int) (valueToCenterPx(value) - getWidth() / 2);
        if(!(touchX >= 0)) {
            CenterValueListener valueListener = centerValueListener;
            centerValueListener = null;
            float delta = expectPx - offset;
            scrollBy(delta);
            centerValueListener = valueListener;
        }
    }

    public long getCenterNeedleValue() {
        // Adds 0.5 px before dividing: offset 300 at ratio 0.1 gives 3005, then the result is
        // clamped to 0..maxValue.
        float centerPx = offset + 0.5f;
        long value = (long) (centerPx / ratio);
        if(value >= 0) {
            if(value > maxValue) {
                return maxValue;
            }
            return value;
        }
        return 0;
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        switch (action) {
            // Only the selected snippet, the one under the needle, can be dragged. A touch within
            // one slider width on either side of an edge grabs that edge; the start edge is tested
            // first, so it wins where both zones overlap.
            case MotionEvent.ACTION_DOWN: {
                Snippet snippet = getSelectedSnippet();
                if(snippet == null) {
                    dragMode = DRAG_IDLE;
                } else {
                    float leftSliderX = valueToCenterPx(snippet.startValue) - offset;
                    float rightSliderX = valueToCenterPx(snippet.endValue) - offset;
                    int sliderWidth = getSliderWidth();
                    if(x > leftSliderX - sliderWidth && x < leftSliderX + sliderWidth) {
                        dragMode = DRAG_START_SLIDER;
                    } else if(x > rightSliderX - sliderWidth && x < rightSliderX + sliderWidth) {
                        dragMode = DRAG_END_SLIDER;
                    } else {
                        dragMode = DRAG_IDLE;
                    }
                }
                // onSlideStart fires on every down, with DRAG_IDLE when no edge was hit.
                if(slideListener != null) {
                    slideListener.onSlideStart(dragMode);
                }
                touchX = x;
                downX = x;
                touchedSnippet = snippet;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // No edge grabbed: scroll by touchX - x, so the content follows the finger.
                if(touchedSnippet == null || dragMode == DRAG_IDLE) {
                    applyOffset(touchX - x);
                } else if(touchedSnippet != null) {
                    if(dragMode == DRAG_START_SLIDER) {
                        // The edge moves to the value under the finger, then is clamped to its
                        // neighbours and afterwards to the minimum length and bounds.
                        touchedSnippet.startValue = pxToValue(offset + x);
                        limiter.clampToNeighbors(touchedSnippet);
                        touchedSnippet.clampStart();
                    } else if(dragMode == DRAG_END_SLIDER) {
                        touchedSnippet.endValue = pxToValue(offset + x);
                        limiter.clampToNeighbors(touchedSnippet);
                        touchedSnippet.clampEnd(maxValue);
                    }
                }
                // startAutoScroll posts only when no loop is running, so calling it on every move
                // starts at most one loop.
                if(dragMode != DRAG_IDLE){
                    startAutoScroll();
                }
                if(slideListener != null && touchedSnippet != null) {
                    if(dragMode == DRAG_START_SLIDER) {
                        slideListener.onSlideProgress(dragMode, touchedSnippet.startValue);
                    } else if(dragMode == DRAG_END_SLIDER) {
                        slideListener.onSlideProgress(dragMode, touchedSnippet.endValue);
                    }
                }
                touchX = x;
            }
            break;
            case MotionEvent.ACTION_UP:
            // Stops the loop. After a drag, scrolls so the needle lands just inside the dragged
            // edge, then clears the gesture state; touchX -1 re-enables setCenterNeedleValue.
            case MotionEvent.ACTION_CANCEL:{
                stopAutoScroll();
                if(touchedSnippet != null && dragMode != DRAG_IDLE) {
                    scrollToSnippetEdge(touchedSnippet);
                }
                if(slideListener != null) {
                    slideListener.onSlideEnd(dragMode);
                }
                touchedSnippet = null;
                dragMode = DRAG_IDLE;
                touchX = -1;
            }
            break;
        }
        invalidate();
        super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    /**
     * Deltas smaller than 0.01 px are ignored. The new offset is offset + delta + 0.5 cast to int,
     * so 10 + 2.6 gives 13. The offset listener gets the change after clamping, which may be 0.
     * The current selection is kept while it still spans the needle; otherwise onSnippetLeft fires
     * and the first snippet in start order that spans the needle is picked.
     */
    private void applyOffset(float delta) {
        if(delta > -0.01f && delta < 0.01f) {
            return;
        }
        int oldOffset = offset;
        offset = (int) (offset + delta + 0.5f);
        clampOffset();
        if(offsetListener != null) {
            offsetListener.onOffsetChanged(offset - oldOffset);
        }
        if(centerValueListener != null) {
            long time = getCenterNeedleValue();
            centerValueListener.onCenterValueChanged(time);
        }
        if(selectedSnippet != null) {
            boolean exchanged = !isSnippetAtCenter(selectedSnippet);
            if(exchanged) {
                Snippet temp = selectedSnippet;
                selectedSnippet = null;
                if(centerSnippetListener != null) {
                    centerSnippetListener.onSnippetLeft(temp);
                }
            } else {
                return;
            }
        }
        for(Snippet snippet : snippets) {
            if(isSnippetAtCenter(snippet)) {
                selectedSnippet = snippet;
                if(centerSnippetListener != null) {
                    centerSnippetListener.onSnippetEntered(selectedSnippet);
                }
                return;
            }
        }
    }

    /**
     * Keeps the offset between 0 and maxValue*ratio, so the needle shows values from 0 to
     * maxValue; the width terms on both sides cancel.
     */
    private void clampOffset() {
        int width = getWidth();
        if (offset < 0){
            offset = 0;
        }
        if (offset + width > (int) valueToPx(maxValue) + width){
            offset = (int) valueToPx(maxValue) + width - width;
        }
    }

    /**
     * The scrolling flag lets repeated calls during one drag post a single loop.
     */
    private void startAutoScroll() {
        if(!scrolling){
            scrolling = true;
            autoScrollHandler.sendEmptyMessage(68);
        }
    }

    /**
     * Clears the flag and removes the queued pass, which ends the loop.
     */
    private void stopAutoScroll() {
        scrolling = false;
        autoScrollHandler.removeMessages(68);
    }

    /**
     * Returns when the snippet already covers the needle with at least 1 px on each side.
     * Otherwise it scrolls the dragged edge to 1 px beyond the needle: with width 1000, a start
     * edge at x 700 scrolls by 201 px, which leaves the edge at 499 and the needle inside.
     */
    private void scrollToSnippetEdge(Snippet snippet) {
        float leftSliderX = valueToCenterPx(snippet.startValue) - offset;
        float rightSliderX = valueToCenterPx(snippet.endValue) - offset;
        if(leftSliderX <= getWidth() / 2 - 1 && rightSliderX >= getWidth() / 2 + 1) {
            return;
        }
        if(dragMode == DRAG_START_SLIDER) {
            applyOffset(leftSliderX - getWidth() / 2 + 1.0f);
        } else if(dragMode == DRAG_END_SLIDER) {
            applyOffset(rightSliderX - getWidth() / 2 - 1.0f);
        }
    }

    public void setOnOffsetChangeListener(OffsetChangeListener listener) {
        this.offsetListener = listener;
    }

    public void setCenterValueChangeListener(CenterValueListener listener) {
        this.centerValueListener = listener;
    }

    public void setCenterSnippetListener(CenterSnippetListener listener) {
        this.centerSnippetListener = listener;
    }

    public Snippet getSelectedSnippet() {
        return selectedSnippet;
    }

    /**
     * Edges are inclusive, so two touching snippets can both span the needle; applyOffset then
     * picks the earlier one.
     */
    public boolean isSnippetAtCenter(Snippet snippet) {
        float left = valueToCenterPx(snippet.startValue) - offset;
        float right = valueToCenterPx(snippet.endValue) - offset;
        if(left <= getWidth() / 2 && right >= getWidth() / 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public Snippet getSnippet(int index) {
        if(index >= 0 && index < snippets.size()) {
            return snippets.get(index);
        } else {
            return null;
        }
    }

    /**
     * Matches by identity; returns -1 when nothing is selected.
     */
    public int getSelectedIndex() {
        int ret = -1;
        for(int i = 0; i < snippets.size(); i++) {
            if(snippets.get(i) == selectedSnippet) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Scans from the end for the last snippet in start order whose end is strictly below value;
     * returns -1 if there is none.
     */
    public int findIndexBefore(int value) {
        int ret = -1;
        for(int i = snippets.size() - 1; i >= 0; i--) {
            if(snippets.get(i).endValue < value) {
                ret = i;
                break;
            }
        }
        return ret;
    }
}
