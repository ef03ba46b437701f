/*
 * Draws outlined text by painting each frame twice in onDraw: first as strokes in the stroke
 * colour, then filled in the normal text colours on top. Stroke width and colour come from XML
 * attributes. Foreground colour spans would tint the outline, so setText replaces each one with a
 * ToggleableColorSpan that onDraw turns off during the stroke pass.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.attrs.StrokeTextViewStyleable;

public class StrokeTextView extends FontTextView {
    private int strokeWidth;
    private int strokeColor;
    /**
     * Starts empty so that onDraw can check the length without a null test.
     */
    private SpanInfo[] spanInfos = new SpanInfo[0];

    private static class SpanInfo {
        ToggleableColorSpan span;
        int start;
        int end;
        int flags;
    }

    public StrokeTextView(Context context) {
        this(context, null, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        // Index 1 of the styleable gives the stroke width in pixels and index 0 gives the colour,
        // with a colour resource as the default. Without attrs the width and colour both stay 0.
        if (attrs == null) return;
        TypedArray array = context.obtainStyledAttributes(attrs, StrokeTextViewStyleable.StrokeTextView);
        int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = array.getIndex(i);
            if (index == 1) {
                strokeWidth = array.getDimensionPixelOffset(index, 0);
            }
            if (index == 0) {
                strokeColor = array.getColor(index, getContext().getResources().getColor(R.color.durec_live_comment_stoke_color));
            }
        }
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // The original colours are saved before setTextColor replaces them with the stroke colour,
        // and they are restored for the fill pass.
        ColorStateList colors = getTextColors();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) this.strokeWidth);
        // Round joins keep the corners of a thick outline smooth.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(10.0f);
        setTextColor(this.strokeColor);
        boolean richText = this.spanInfos.length > 0;
        // Span colors are suppressed while the outline is drawn
        if (richText) {
            for (SpanInfo info : this.spanInfos) {
                info.span.setSuppressed(true);
            }
        }
        super.onDraw(canvas);
        // The fill pass draws over the inner half of the stroke, so only the outer part of the
        // outline stays visible.
        paint.setStyle(Paint.Style.FILL);
        setTextColor(colors);
        if (richText) {
            for (SpanInfo info : this.spanInfos) {
                info.span.setSuppressed(false);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Only SPANNABLE text is read back as a Spannable that can be edited in place. Example: a
        // red span over characters 2 to 5 is removed, and a ToggleableColorSpan with the same red
        // is set over 2 to 5 with the old flags.
        if (type == BufferType.SPANNABLE) {
            Spannable spannable = (Spannable) getText();
            ForegroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
            if (spans.length > 0) {
                this.spanInfos = new SpanInfo[spans.length];
            }
            for (int i = 0; i < spans.length; i++) {
                ForegroundColorSpan span = spans[i];
                SpanInfo info = new SpanInfo();
                info.start = spannable.getSpanStart(span);
                info.end = spannable.getSpanEnd(span);
                info.flags = spannable.getSpanFlags(span);
                info.span = new ToggleableColorSpan(span);
                this.spanInfos[i] = info;
                spannable.removeSpan(span);
                spannable.setSpan(info.span, info.start, info.end, info.flags);
            }
        }
    }

    private static class ToggleableColorSpan extends ForegroundColorSpan {
        private boolean suppressed;

        private ToggleableColorSpan(int color) {
            super(color);
        }

        private ToggleableColorSpan(ForegroundColorSpan span) {
            this(span.getForegroundColor());
        }

        private void setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // While suppressed, the paint is left unchanged, so the stroke colour set on the view
            // covers the whole outline.
            if (!this.suppressed) {
                super.updateDrawState(ds);
            }
        }
    }
}
