package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;

/**
 * Shows a picture with a frame of a fixed shape that the user drags to choose the part of the
 * picture to use. The frame is 16:9 after setSrcPath, and width:height after setSrcPathWithSize,
 * whose part is then scaled to that size. setSrcPath* may be called off the UI thread.
 */
public class CropPartView extends View {
    private static final int MAX_DECODE_SIZE = 1920;
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    private Bitmap source;
    private int targetWidth = 16;
    private int targetHeight = 9;
    private boolean scaleToTarget;
    private float lastX;
    private float lastY;

    public CropPartView(Context context) {
        this(context, null);
    }

    public CropPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setSrcPath(String path) {
        load(path, 16, 9, false);
    }

    public void setSrcPathWithSize(String path, int width, int height) {
        load(path, width, height, width > 0 && height > 0);
    }

    private void load(String path, int width, int height, boolean scale) {
        Bitmap bitmap = BitmapUtils.decodeBitmap(path, MAX_DECODE_SIZE, MAX_DECODE_SIZE);
        synchronized (this) {
            source = bitmap;
            if (width > 0 && height > 0) {
                targetWidth = width;
                targetHeight = height;
            }
            scaleToTarget = scale;
        }
        post(new Runnable() {
            @Override
            public void run() {
                layoutFrame();
                invalidate();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutFrame();
    }

    /** Fits the picture in the view and puts the largest frame of the chosen shape in its centre. */
    private synchronized void layoutFrame() {
        if (source == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / source.getWidth(), (float) getHeight() / source.getHeight());
        float w = source.getWidth() * scale;
        float h = source.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        float ratio = (float) targetWidth / targetHeight;
        float fw = Math.min(w, h * ratio);
        float fh = fw / ratio;
        frameRect.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
                imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (source == null || source.isRecycled()) {
            return;
        }
        canvas.drawBitmap(source, null, imageRect, null);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, maskPaint);
        canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, maskPaint);
        canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, maskPaint);
        canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, maskPaint);
        canvas.drawRect(frameRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveFrame(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private synchronized void moveFrame(float dx, float dy) {
        dx = Math.max(imageRect.left - frameRect.left, Math.min(imageRect.right - frameRect.right, dx));
        dy = Math.max(imageRect.top - frameRect.top, Math.min(imageRect.bottom - frameRect.bottom, dy));
        frameRect.offset(dx, dy);
        invalidate();
    }

    /** The part of the picture inside the frame, or null when no picture is loaded. */
    public synchronized Bitmap getPartBitmap() {
        if (source == null || source.isRecycled() || imageRect.isEmpty()) {
            return null;
        }
        float scale = source.getWidth() / imageRect.width();
        Rect part = new Rect(
                Math.max(0, Math.round((frameRect.left - imageRect.left) * scale)),
                Math.max(0, Math.round((frameRect.top - imageRect.top) * scale)),
                Math.min(source.getWidth(), Math.round((frameRect.right - imageRect.left) * scale)),
                Math.min(source.getHeight(), Math.round((frameRect.bottom - imageRect.top) * scale)));
        if (part.isEmpty()) {
            return null;
        }
        int outWidth = scaleToTarget ? targetWidth : part.width();
        int outHeight = scaleToTarget ? targetHeight : part.height();
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, part, new Rect(0, 0, outWidth, outHeight), null);
        return result;
    }
}
