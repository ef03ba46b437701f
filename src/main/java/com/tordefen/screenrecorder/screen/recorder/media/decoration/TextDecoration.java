/*
 * Draws text as a texture: renderText measures the lines, writes the measured size back into the
 * config, and paints the lines centered in a bitmap up to 1.5 times the on-video size.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source.TextStyle;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.decoration.util.TextMeasureUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

class TextDecoration extends Decoration<TextStyle> {
    @Override
    int[] loadTextures(Size size) {
        Bitmap bitmap = renderText(config, size);
        if (bitmap == null) {
            return new int[]{-1};
        } else {
            return new int[]{BufferUtils.loadTexture(bitmap, true)};
        }
    }

    private static Bitmap renderText(DecorationItem<TextStyle> config, Size videoSize) {
        // Null text gives no bitmap, which loadTextures turns into texture id -1.
        if (config.source.text == null) {
            return null;
        }

        TextStyle textStyle = config.source;

        android.graphics.Paint paint = new Paint();
        int videoWidth = videoSize.getWidth();
        int videoHeight = videoSize.getHeight();

        // With keepRatio the size is a fraction of the video width, e.g. 0.05 on a 1080-wide video
        // gives 54 pixels.
        float textSize = !textStyle.keepRatio ? textStyle.textSize : videoWidth * textStyle.textSize;
        paint.setTextSize(textSize);
        paint.setColor(textStyle.color);
        paint.setAntiAlias(true);
        if (textStyle.typeface != null) {
            paint.setTypeface(textStyle.typeface);
        }
        if (textStyle.shadowEnabled) {
            paint.setShadowLayer(textStyle.shadowRadius, 0, 0, Color.BLACK);
        }

        String text = textStyle.text;
        // Each newline starts a line; the width is that of the widest line and the height is that
        // of the whole block.
        String[] lines = text.split("\n");
        float textWidth = TextMeasureUtil.measureMaxTextWidth(lines, paint, 0);
        float textHeight = TextMeasureUtil.measureTextBlockHeight(lines, paint, 0);

        // Store the measured text size in the config, relative to the video size when the config is relative
        config.width = !config.enabled ? textWidth : textWidth / videoWidth;
        config.height = !config.enabled ? textHeight : textHeight / videoHeight;

        // Uses the measured size just written into config, so the rect matches the text in video
        // pixels.
        RectF rect = computeRect(config, videoSize);
        // The limit is checked against 1.5 times the size, and the result is then multiplied by
        // 1.5: a 400x100 rect within the limit gives a 600x150 bitmap, while an oversized one is
        // shrunk to fit.
        float scale = Decoration.computeScale(rect.width() * 1.5f, rect.height() * 1.5f);
        MediaLog.info("dct", "scale:" + scale);

        scale *= 1.5f;
        float w = (float) Math.ceil(rect.width() * scale);
        float h = (float) Math.ceil(rect.height() * scale);
        Bitmap bitmap = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);

        // The text size grows by the same factor, so the remeasured text fills the enlarged bitmap
        // in proportion.
        paint.setTextSize(paint.getTextSize() * scale);

        Canvas canvas = new Canvas(bitmap);
        textWidth = TextMeasureUtil.measureMaxTextWidth(lines, paint, 0);
        textHeight = TextMeasureUtil.measureTextBlockHeight(lines, paint, 0);

        float lineHeight = TextMeasureUtil.getLineHeight(paint);
        // Center the text block in the bitmap
        float x = w / 2 - textWidth / 2;
        // ascent is negative, so subtracting it puts the first baseline one ascent below the top
        // of the block.
        float y = h / 2 - textHeight / 2 - paint.getFontMetrics().ascent;

        Rect bounds = new Rect();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                paint.getTextBounds(line, 0, line.length(), bounds);
                // Subtracting bounds.left makes each line's ink, not its origin, start at x; empty
                // lines are skipped but still move y down by one line height.
                canvas.drawText(line, x - bounds.left, y, paint);
            }
            y += lineHeight;
        }
        return bitmap;
    }

    @Override
    public void release() {
        super.release();
    }
}
