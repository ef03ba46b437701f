/*
 * Draws one caption item as multi-line text rotated about its center, sized relative to the view.
 * setItem splits the text and sets the paint's size as a fraction of the view width, plus its
 * color and typeface. It then measures the padded text block. onDraw rotates the canvas about the
 * caption center and draws each line from the block's top-left corner, inset by one space unit.
 * Size and center depend on the view's dimensions, so onSizeChanged runs setItem again.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;

public class CaptionTextView extends View {

    private String[] lines;
    private float centerX;
    private float centerY;
    private float textWidth;
    private TextPaint paint;
    private VideoEditInfo.CaptionItem item;
    private Resources resources;
    /**
     * Padding in pixels on every side of the text block, matching the border passed to the
     * measuring helpers.
     */
    private int spaceSize;
    private float textHeight;

    public CaptionTextView(Context context) {
        this(context, null);
    }

    public CaptionTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CaptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.resources = context.getResources();
        spaceSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_default_space_size);
        paint = new TextPaint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (item == null) {
            canvas.drawColor(Color.TRANSPARENT);
            return;
        }
        // lines is null when the item's text is empty, so nothing is drawn.
        if (lines == null) {
            return;
        }
        canvas.save();
        canvas.rotate(item.rotation, centerX, centerY);
        float x = centerX - textWidth / 2;
        float startY = centerY - textHeight / 2;
        // The first baseline is the block top minus FontMetrics.top (a negative value) plus the
        // padding; block top 100, top -40 and space 10 give 150.
        float y = startY - paint.getFontMetrics().top + spaceSize;
        x += spaceSize;
        float dy = CaptionTextUtils.getLineHeight(paint);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Empty lines are skipped but still advance y, so blank lines keep their gap.
            if (!TextUtils.isEmpty(line)) {
                canvas.drawText(line, x, y, paint);
            }
            y += dy;
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (item != null) {
            setItem(item);
        }
    }

    /**
     * Before layout getWidth() is 0, so the text size and center are 0 until onSizeChanged calls
     * this again with real dimensions.
     */
    public void setItem(VideoEditInfo.CaptionItem item) {
        if (item != null && !TextUtils.isEmpty(item.text)) {
            this.lines = item.text.split("\n");
            paint.setTextSize(item.textSizeRatio * getWidth());
            paint.setColor(item.color);
            if (item.font != null) {
                paint.setTypeface(item.font.typeface);
            }
            this.textWidth = CaptionTextUtils.measureLinesWidth(lines, paint, spaceSize);
            this.textHeight = CaptionTextUtils.measureLinesHeight(lines, paint, spaceSize);
            this.centerX = getWidth() * item.centerX;
            this.centerY = getHeight() * item.centerY;
        } else {
            this.lines = null;
        }
        // The item is kept even when its text is empty, so onSizeChanged can run this again.
        this.item = item;
        invalidate();
    }
}
