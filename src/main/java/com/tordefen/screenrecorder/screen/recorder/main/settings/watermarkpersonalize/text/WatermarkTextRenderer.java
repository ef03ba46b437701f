/*
 * Draws one watermark text item from a TextItemInfo, using a paint with a black shadow and a
 * StaticLayout sized to the text. Each setter writes its new value into the shared item and
 * rebuilds the layout. Because of that, getWidth and getHeight always reflect the latest text,
 * size and color.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;

public class WatermarkTextRenderer {

    private final Context context;

    private final TextPaint paint;

    private final TextItemInfo style;
    private StaticLayout layout;

    public WatermarkTextRenderer(Context context, TextItemInfo style) {
        this.context = context;
        this.style = style;
        paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(style.textSize);
        paint.setColor(style.textColor);
        paint.setShadowLayer(WindowUtils.dpToPx(this.context, 2), 0.0f, 0.0f, Color.BLACK);
        updateLayout();
    }

    public void setText(String text) {
        style.text = text;
        updateLayout();
    }

    /**
     * Takes sp and stores px in the item, the same unit the constructor reads from it.
     */
    public void setTextSize(float sp) {
        float px = WindowUtils.spToPx(context, sp);
        style.textSize = px;
        paint.setTextSize(px);
        updateLayout();
    }

    public void setColor(int color) {
        style.textColor = color;
        paint.setColor(color);
        updateLayout();
    }

    public void draw(Canvas canvas) {
        layout.draw(canvas);
    }

    private void updateLayout() {
        // The width is the text's measured width rounded up, so the layout is just wide enough for
        // the text; draw paints it at the canvas origin.
        layout = new StaticLayout(
                style.text, paint, (int) Math.ceil(Layout.getDesiredWidth(style.text, paint)),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    public int getWidth() {
        return layout.getWidth();
    }

    public int getHeight() {
        return layout.getHeight();
    }
}
