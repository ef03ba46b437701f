/*
 * A text span that draws its drawable centred on the vertical middle of the surrounding text
 * instead of on the baseline. getSize stretches the line's font metrics around the text's centre
 * so the image fits, and draw shifts the canvas so the image's middle lands on that same centre.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * A span that centers an image vertically.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        // fm is null when only the width is wanted. Example: ascent -20, descent 4, so fontHeight
        // 24 and centerY -8. A 30-pixel-high drawable then gives ascent/top -23 and descent/bottom
        // 7.
        if (fm != null) {
            Paint.FontMetricsInt fmInt = paint.getFontMetricsInt();
            int fontHeight = fmInt.descent - fmInt.ascent;
            int drHeight = rect.bottom - rect.top;
            int centerY = fmInt.ascent + fontHeight / 2;

            fm.ascent = centerY - drHeight / 2;
            fm.top = fm.ascent;
            fm.bottom = centerY + drHeight / 2;
            fm.descent = fm.bottom;
        }
        // The drawable's right bound is the width the span takes up in the line.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        // Save and restore keep the translation from shifting anything drawn after this span.
        canvas.save();
        Paint.FontMetricsInt fmInt = paint.getFontMetricsInt();
        int fontHeight = fmInt.descent - fmInt.ascent;
        int drHeight = drawable.getBounds().bottom - drawable.getBounds().top;
        // With the numbers above and baseline y 100, the offset is 100 + 4 - 12 - 15 = 77. The
        // image spans 77 to 107, so its centre is 92, which is baseline plus centerY.
        int translateY = y + fmInt.descent - fontHeight / 2 - drHeight / 2;
        canvas.translate(x, translateY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
