package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;

/**
 * Shows the watermark over the edit player, placed as WatermarkBitmapItem places it in the saved
 * video: 400 px wide and 24 px from the bottom right corner of a 1920 (landscape) or 1080 wide
 * frame.
 */
public class EditOverlayView extends View {
    private final Bitmap watermark;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean borderVisible = true;
    private int overlayWidth;
    private int overlayHeight;

    public EditOverlayView(Context context) {
        super(context);
        watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.durec_setting_watermark);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setBorderVisible(boolean visible) {
        borderVisible = visible;
        invalidate();
    }

    /** The size of the video frame the watermark is drawn on, in px. */
    public void setOverlaySize(int width, int height) {
        overlayWidth = width;
        overlayHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (watermark == null || overlayWidth <= 0 || overlayHeight <= 0) {
            return;
        }
        float visualWidth = overlayWidth > overlayHeight ? 1920f : 1080f;
        float scale = overlayWidth / visualWidth;
        float width = 400f * scale;
        float height = width * watermark.getHeight() / watermark.getWidth();
        float margin = 24f * scale;
        // Centred in this view when the frame is smaller than the view.
        float left = (getWidth() - overlayWidth) / 2f + overlayWidth - margin - width;
        float top = (getHeight() - overlayHeight) / 2f + overlayHeight - margin - height;
        rect.set(left, top, left + width, top + height);
        canvas.drawBitmap(watermark, null, rect, null);
        if (borderVisible) {
            canvas.drawRect(rect, borderPaint);
        }
    }
}
