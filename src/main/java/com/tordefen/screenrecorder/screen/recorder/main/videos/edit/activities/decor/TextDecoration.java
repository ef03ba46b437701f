/*
 * Decoration that renders a string as a single unwrapped StaticLayout and sizes the item to that
 * layout plus padding on each side. Each change to text, font or font size rebuilds the layout
 * through updateLayout and so recomputes width and height. Scaling keeps the font size inside
 * resource-defined min and max pixel bounds unless a caller skips the check. The default, min and
 * max sizes are static and shared by all instances.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font.TypefaceHolder;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class TextDecoration extends DecorationItem {

    /**
     * Zero means the size resources have not been read yet.
     */
    private static int defaultTextSize = 0;
    private static int minTextSize;
    private static int maxTextSize;

    private TextPaint textPaint;
    private StaticLayout layout;

    private String text;
    private TypefaceHolder font;

    public TextDecoration(int w, int h) {
        super(w, h);
        // Only the first construction reads the dimension resources; later instances reuse the
        // static values.
        if (defaultTextSize == 0) {
            Resources resources = DuRecorderApplication.getAppContext().getResources();
            defaultTextSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_default_text_size);
            minTextSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_min_text_size);
            maxTextSize = resources.getDimensionPixelSize(R.dimen.durec_text_decor_max_text_size);
        }
        textPaint = new TextPaint();
        textPaint.setTextSize(defaultTextSize);
        textPaint.setAntiAlias(true);
    }

    public TextDecoration(TextDecoration toCopy) {
        super(toCopy);
        textPaint = new TextPaint(toCopy.getTextPaint());
        // setText and setFont each rebuild the layout, so the copy gets its size from the copied
        // paint, text and font.
        setText(toCopy.getText());
        setFont(toCopy.getFont());
    }

    @Override
    public void scale(float fontScale) {
        applyFontScale(fontScale, true);
    }

    private void applyFontScale(float fontScale, boolean checkBound) {
        // New size is the current size times the factor, e.g. 40 × 1.5 = 60.
        float toRenderSize = textPaint.getTextSize() * fontScale;
        if (checkBound &&
            (!(toRenderSize <= maxTextSize) || !(toRenderSize >= minTextSize))) {
            Logger.info("TextDecorationItem", "the font size is not rightful which must between sMaxFontSize and sMinFontSize");
        } else {
            // Scales the base item first, then the paint, then rebuilds the layout so width and
            // height match the new size.
            super.scale(fontScale);
            textPaint.setTextSize(toRenderSize);
            updateLayout();
        }
    }

    @Override
    public void setScaleX(float scaleX) {
        super.setScaleX(scaleX);
        // Skips the bound check, so this path can push the size past min or max.
        applyFontScale(scaleX, false);
    }

    public void setFont(TypefaceHolder font) {
        this.font = font;
        if (this.font != null) {
            textPaint.setTypeface(this.font.typeface);
            updateLayout();
        }
    }

    public TypefaceHolder getFont() {
        return font;
    }

    public void setText(String text) {
        this.text = text;
        updateLayout();
    }

    public String getText() {
        return text;
    }

    public float getFontSize() {
        return textPaint.getTextSize();
    }

    public void setFontSize(float fontSize, boolean checkBound) {
        if (checkBound && (!(fontSize <= maxTextSize)
            || !(fontSize >= minTextSize))) {
            return;
        }
        // The ratio of new to old size also scales the padding, e.g. going from 20 to 30 gives
        // 1.5, so padding 8 becomes 12.
        float scale = fontSize / textPaint.getTextSize();
        textPaint.setTextSize(fontSize);
        setPadding(scale * getPadding());
        // Runs after setPadding so the new padding is counted in width and height.
        updateLayout();
    }

    public void setColor(int color) {
        // Only the paint changes; colour does not affect the layout size.
        textPaint.setColor(color);
    }

    public int getColor() {
        return textPaint.getColor();
    }

    private Paint getTextPaint() {
        return textPaint;
    }

    @Override
    public void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        drawLayout(canvas);
    }

    private void drawLayout(Canvas canvas) {
        layout.draw(canvas);
    }

    // Rebuilds the text layout and resizes the item to fit it plus padding
    private void updateLayout() {
        // The layout width is the text's desired width rounded up, so the line is not wrapped,
        // e.g. 100.2 gives 101.
        layout = new StaticLayout(text, textPaint, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        // Padding is added on both sides; a 101 px layout with padding 8 gives a width of 117.
        width = layout.getWidth() + getPadding() * 2;
        height = layout.getHeight() + getPadding() * 2;
    }

}
