/*
 * Keeps caption text on one line inside the view by searching for the largest pixel text size at
 * which the text's bounds and font height fit the padded area. The search starts from at least 75
 * px. Both a text change and a size change rerun it, and the chosen size is applied with
 * setTextSize in pixels.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

@SuppressLint("AppCompatCustomView")
public class AutoSizeCaptionTextView extends TextView {

    private static float MIN_TEXT_SIZE = 5f;
    private static float DEFAULT_TEXT_SIZE = 75f;

    private float minSize;
    private float maxSize;

    private TextPaint paint;

    public AutoSizeCaptionTextView(Context context) {
        this(context, null);
    }

    public AutoSizeCaptionTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeCaptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSizes();
    }

    private void initSizes() {
        paint = new TextPaint();
        // The size from attributes or theme becomes the start of the search, raised to 75 px when
        // smaller; e.g. a 40 px size from XML still starts the search at 75.
        maxSize = getTextSize();
        if (maxSize < DEFAULT_TEXT_SIZE) {
            maxSize = DEFAULT_TEXT_SIZE;
        }
        minSize = MIN_TEXT_SIZE;
    }

    // Shrinks the text size one pixel at a time until the text fits the view, but not below minSize.
    private void resizeText(String text, int viewWidth, int viewHeight) {
        // Before layout the view reports 0 by 0, so a text change at that time sets nothing and
        // the later onSizeChanged call does the sizing.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        // Probing uses a copy of the view's paint, so the typeface and style match while the live
        // paint stays untouched until the end.
        paint.set(getPaint());
        int textSize = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_edgeSpace_horizontal);
        // The edge-space dimension is removed on both sides, in addition to the padding.
        int textViewWidth = viewWidth - getPaddingLeft() - getPaddingRight() - (2 * textSize);
        int textViewHeight = viewHeight - getPaddingTop() - getPaddingBottom();

        float tempTextSize = this.maxSize;
        paint.setTextSize(tempTextSize);
        int textLength;
        Rect rect = new Rect();
        while (true) {
            if (tempTextSize <= this.minSize) break;

            paint.getTextBounds(text, 0, text.length(), rect);
            textLength = rect.width();

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            int measuredHeight = (int) (fontMetrics.bottom - fontMetrics.top);
            // Both checks are strict, so text exactly as wide as the room still shrinks. Example:
            // if 75 px is too wide and 62 px is the first size that fits, the loop shrinks
            // thirteen times.
            if (textLength < textViewWidth && measuredHeight < textViewHeight) break;

            tempTextSize -= 1f;

            if (tempTextSize > this.minSize) {
                paint.setTextSize(tempTextSize);
            } else {
                tempTextSize = minSize;
                break;
            }
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, tempTextSize);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        resizeText(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        if (w != oldW || h != oldH) {
            resizeText(getText().toString(), w, h);
        }
    }
}
