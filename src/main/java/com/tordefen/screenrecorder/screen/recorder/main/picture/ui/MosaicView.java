package com.tordefen.screenrecorder.screen.recorder.main.picture.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a picture fitted into the view and lets the user paint on it: in PATH mode the finger
 * uncovers a pixelated (mosaic) copy, in BRUSH mode it draws a red line, and in NONE mode it moves
 * and zooms the picture. Edits go into a bitmap of the picture's own size.
 */
public class MosaicView extends View {

    public enum MosaicMode {
        NONE,
        PATH,
        BRUSH
    }

    public interface OnImageDisplayRectChangedListener {
        void onImageDisplayRectChanged(Rect rect);
    }

    private static final int MAX_DECODE_SIDE = 4096;
    private static final int MOSAIC_BLOCKS = 48;

    private Bitmap sourceBitmap;
    private Bitmap editBitmap;
    private Canvas editCanvas;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mosaicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private MosaicMode mode = MosaicMode.NONE;
    private boolean edited;
    private float lastX;
    private float lastY;
    private boolean gestureMoved;
    private final ScaleGestureDetector scaleDetector;
    private OnImageDisplayRectChangedListener displayRectListener;

    public MosaicView(Context context) {
        this(context, null);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        for (Paint paint : new Paint[]{mosaicPaint, brushPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        mosaicPaint.setStrokeWidth(24 * density);
        brushPaint.setStrokeWidth(4 * density);
        brushPaint.setColor(Color.RED);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                gestureMoved = true;
                invalidate();
                return true;
            }
        });
    }

    /** Decodes the picture; may be called off the UI thread. */
    public void setSrcPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / sample > MAX_DECODE_SIDE || options.outHeight / sample > MAX_DECODE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        post(new Runnable() {
            @Override
            public void run() {
                setBitmap(bitmap);
            }
        });
    }

    private void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        editBitmap = null;
        edited = false;
        if (bitmap != null) {
            int blockW = Math.max(1, bitmap.getWidth() / MOSAIC_BLOCKS);
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / blockW),
                    Math.max(1, bitmap.getHeight() / blockW), false);
            Bitmap mosaic = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
            mosaicPaint.setShader(new BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            resetEditBitmap();
        }
        zoomMatrix.reset();
        updateBaseMatrix();
        notifyDisplayRectChanged();
    }

    private void resetEditBitmap() {
        editBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        editCanvas = new Canvas(editBitmap);
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        if (sourceBitmap != null && getWidth() > 0 && getHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
        notifyDisplayRectChanged();
    }

    private Matrix currentMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        return drawMatrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (editBitmap != null) {
            canvas.drawBitmap(editBitmap, currentMatrix(), bitmapPaint);
        }
    }

    public void setMode(MosaicMode mode) {
        this.mode = mode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || editBitmap == null) {
            return false;
        }
        if (mode == MosaicMode.NONE) {
            return handleDisplayGesture(event);
        }
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        currentMatrix().invert(inverse);
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = point[0];
                lastY = point[1];
                break;
            case MotionEvent.ACTION_MOVE:
                Paint paint = mode == MosaicMode.PATH ? mosaicPaint : brushPaint;
                float scale = inverse.mapRadius(1f);
                float width = paint.getStrokeWidth();
                paint.setStrokeWidth(width * scale);
                editCanvas.drawLine(lastX, lastY, point[0], point[1], paint);
                paint.setStrokeWidth(width);
                lastX = point[0];
                lastY = point[1];
                edited = true;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    private boolean handleDisplayGesture(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureMoved = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    gestureMoved = true;
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays continues the drag from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (gestureMoved) {
                    notifyDisplayRectChanged();
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setOnImageDisplayRectChangedListener(OnImageDisplayRectChangedListener listener) {
        displayRectListener = listener;
    }

    private void notifyDisplayRectChanged() {
        Rect rect = getImageDisplayRect();
        if (displayRectListener != null && rect != null) {
            displayRectListener.onImageDisplayRectChanged(rect);
        }
    }

    /** Where the picture is drawn in the view, zoom included; null before it is loaded. */
    public RectF getImageZoomRect() {
        if (editBitmap == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, editBitmap.getWidth(), editBitmap.getHeight());
        currentMatrix().mapRect(rect);
        return rect;
    }

    /** The visible part of the picture in view pixels; null before it is loaded and laid out. */
    public Rect getImageDisplayRect() {
        RectF rect = getImageZoomRect();
        if (rect == null || getWidth() <= 0 || getHeight() <= 0 || !rect.intersect(0, 0, getWidth(), getHeight())) {
            return null;
        }
        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    public boolean isDisplayChanged() {
        return !zoomMatrix.isIdentity();
    }

    public void resetDisplay() {
        zoomMatrix.reset();
        invalidate();
        notifyDisplayRectChanged();
    }

    public boolean hasEdits() {
        return edited;
    }

    public void clearEdits() {
        if (sourceBitmap != null) {
            resetEditBitmap();
        }
        edited = false;
        invalidate();
    }

    /** A copy of the edited picture at its decoded size; the caller may recycle it. */
    public Bitmap getMosaicBitmap() {
        return editBitmap != null ? editBitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
    }
}
