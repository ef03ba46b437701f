/*
 * Draws a text watermark item whose box is the rendered text plus padding, scaled down to the
 * preview container. The setters forward to WatermarkTextRenderer, then request a layout when the
 * size can change or only a redraw when it cannot. onMeasure computes the unscaled content box and
 * stores it in info as fractions of the real screen's short and long sides. It then measures the
 * view at that box times scale, and onDraw applies the same scale so the drawing fills the
 * measured bounds. Outside fullscreen and live modes, measuring also clamps the stored center
 * through clampCenter.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.Canvas;

import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextRenderer;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.Objects;

/**
 * 文本水印View
 */

public class TextWatermarkView extends WatermarkItemView<TextItemInfo> {
    /**
     * Ratio of preview pixels to real-screen pixels. It is recomputed at the start of every
     * measure and reused by onDraw, so drawing always uses the value from the last measure.
     */
    float scale = 1;

    private final WatermarkTextRenderer textHelper;

    public TextWatermarkView(Context ctx, TextItemInfo info,
                             WatermarkCanvasView container) {
        super(ctx, info, container);
        textHelper = new WatermarkTextRenderer(ctx, info);
    }


    public void setText(String text) {
        // A null text fails here with a NullPointerException, before the renderer is touched.
        Objects.requireNonNull(text);
        textHelper.setText(text);
        requestLayout();
    }

    public void setTextSize(float textSize) {
        textHelper.setTextSize(textSize);
        // A new text size changes the content box, so a full measure and layout are needed, not
        // just a redraw.
        requestLayout();
    }

    public void setTextColor(int textColor) {
        textHelper.setColor(textColor);
        // Color does not affect size, so a redraw is enough.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateScale();
        int contentWidth = textHelper.getWidth() + paddingPx * 2;
        int contentHeight = textHelper.getHeight() + paddingPx * 2;

        int screenWidth = DeviceUtils.getRealScreenWidth(getContext());
        int screenHeight = DeviceUtils.getRealScreenHeight(getContext());
        final int realLandscapeWidth = Math.max(screenHeight, screenWidth);
        final int realPortraitWidth = Math.min(screenHeight, screenWidth);
        // Width is stored against the shorter screen side and height against the longer one. For
        // example, 200 px of content on a 1080x2340 screen stores 200/1080 ≈ 0.185.
        info.width = contentWidth * 1.0f / realPortraitWidth;
        info.height = contentHeight * 1.0f / realLandscapeWidth;
        // The size is exact and scaled; with contentWidth 200 and scale 0.5 the view measures 100
        // px wide.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(Math.round(contentWidth * scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(contentHeight * scale), MeasureSpec.EXACTLY));
        if (!WatermarkState.isFullscreen() && !WatermarkState.isLive()) {
            clampCenter();
        }
    }

    private void updateScale() {
        // Fullscreen draws at 1:1. Vertical non-live mode scales by container width over screen
        // width; every other case scales by container height over screen width. For example, a
        // container 540 high on a 1080-wide screen gives 0.5.
        if (WatermarkState.isFullscreen()) {
            scale = 1;
        } else {
            int screenWidth = DeviceUtils.getRealScreenWidth(getContext());
            if (WatermarkState.isVertical() && !WatermarkState.isLive()) {
                scale = container.getMeasuredWidth() * 1.0f / screenWidth;
            } else {
                scale = container.getMeasuredHeight() * 1.0f / screenWidth;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.scale(scale, scale);
        // The translate comes after the scale, so the padding is scaled too, matching the measured
        // size of (content + 2·padding)·scale.
        canvas.translate(paddingPx, paddingPx);
        textHelper.draw(canvas);
        canvas.restore();
    }

}
