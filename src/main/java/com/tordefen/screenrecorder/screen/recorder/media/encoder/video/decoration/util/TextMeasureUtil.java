/*
 * Measures a block of text lines for a Paint. The width is the widest line's bounds plus padding
 * on both sides. The height is the line count times the font's line height plus a top and bottom
 * margin.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.decoration.util;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextMeasureUtil {

    /**
     * @param padding 单边 padding
     */
    public static float measureMaxTextWidth(String[] lines, Paint paint, float padding) {
        float result = 0;
        // Returns 0 with no padding here, while an empty array still returns 2 * padding.
        if(lines == null || paint == null) {
            return result;
        }

        Rect rect = new Rect();
        // Null entries are skipped. For example, bounds widths 120 and 150 with padding 8 give 150
        // + 16 = 166.
        for(String line: lines) {
            if(line == null) {
                continue;
            }
            paint.getTextBounds(line, 0, line.length(), rect);
            result = Math.max(result, rect.width());
        }
        result += 2 * padding;
        return result;
    }

    /**
     * @param margin 上下的边距
     */
    public static float measureTextBlockHeight(String[] lines, Paint paint, float margin) {
        float result = 0;
        // A null array counts as zero lines, so the result is just 2 * margin. For example, 3
        // lines of height 20 with margin 5 give 70.
        int count = lines != null ? lines.length : 0;
        float lineHeight = getLineHeight(paint);
        result = count * lineHeight + 2 * margin;
        return result;
    }

    public static float getLineHeight(Paint paint) {
        float result = 0;
        if(paint == null) {
            return result;
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        // FontMetrics top is negative above the baseline, so bottom minus top spans the full line.
        // A null paint gives 0.
        result = fm.bottom - fm.top;
        return result;
    }

}
