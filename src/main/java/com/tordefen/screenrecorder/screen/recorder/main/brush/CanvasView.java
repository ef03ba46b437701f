/*
 * A freehand drawing surface that paints touch strokes into an offscreen bitmap, which onDraw
 * copies to the screen. Each stroke is also recorded as a list of points relative to the view
 * size, together with its width, color and draw/erase mode. revoke uses these records to drop the
 * newest stroke, wipe the bitmap and replay the rest. Live drawing uses strokePaint, whose color,
 * width and transfer mode come from setColor, setWidth and toggleEraser. Recorded strokes take
 * their width and color from BrushSettings at touch-down.
 */
package com.tordefen.screenrecorder.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View {

    private int viewWidth;
    private int viewHeight;

    private int mode = 0;// 0 draw, 1 erase;

    public void setColor(int color) {
        strokePaint.setColor(color);
    }

    public void setWidth(int width) {
        strokePaint.setStrokeWidth(width);
    }

    /**
     * CLEAR makes covered pixels fully transparent, so erasing shows whatever lies behind this
     * view instead of painting a color.
     */
    private static PorterDuffXfermode eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    private Paint strokePaint, bitmapPaint, redrawPaint, clearPaint;

    private Bitmap bitmap;
    private Canvas canvas;

    private PointF lastPoint;

    /**
     * Replay list for revoke, drawn in insertion order, so later strokes, erase strokes included,
     * overwrite earlier ones.
     */
    private List<Stroke> strokes = new ArrayList<Stroke>();

    private Stroke currentStroke;

    public int toggleEraser() {
        // Flips between 0 and 1; the returned value lets callers update their UI to the new mode.
        mode = 1 - mode;

        if (mode == 0) {
            strokePaint.setXfermode(null);
        } else if (mode == 1) {
            strokePaint.setXfermode(eraserMode);
        }

        return mode;
    }

    public int getMode() {
        return mode;
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasView(Context context) {
        this(context, null);
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        lastPoint = new PointF();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            this.viewWidth = w;
            this.viewHeight = h;

            // The first valid size creates the backing bitmap; touch handling and revoke draw
            // through canvas and so rely on this having run.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            } else {
                // Later resizes stretch the existing drawing by the size ratio, e.g. 1080x1920 to
                // 1920x1080 gives sx≈1.78 and sy=0.5625. Recorded strokes need no change because
                // their points are relative.
                float sx = 1.0f, sy = 1.0f;

                if (oldw != 0 && oldh != 0) {
                    sx = 1.0f * w / oldw;
                    sy = 1.0f * h / oldh;
                }

                Matrix matrix = new Matrix();
                matrix.setScale(sx, sy);
                Bitmap temp = bitmap;
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                canvas.setBitmap(bitmap);
                // The old bitmap is recycled only after the canvas has been pointed at the new
                // one.
                temp.recycle();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(x, y);
                // The recorded stroke takes width and color from BrushSettings, while the pixels
                // drawn live below use strokePaint.
                startStroke(BrushSettings.getSize(), BrushSettings.getColor(), mode);
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                canvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                lastPoint.set(x, y);
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no movement ends where it began, so it is drawn as one round dot
                // instead of a zero-length line.
                if (lastPoint.x == x && lastPoint.y == y) {
                    canvas.drawPoint(x, y, strokePaint);
                } else {
                    canvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                }

                // For a tap this adds a second point equal to the first, which Stroke.draw later
                // replays as a dot.
                addPoint(x, y);
                break;
            default:
                break;
        }

        invalidate();

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    public void revoke() {
        Logger.info("CanvasView", "revoke");

        if (strokes.size() >= 1) {
            strokes.remove(strokes.size() - 1);
        }

        Logger.info("CanvasView", "Frame size:" + strokes.size());

        if (clearPaint == null) {
            clearPaint = new Paint();
            clearPaint.setColor(Color.WHITE);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        // Wipes the whole bitmap to transparent so the remaining strokes can be replayed from
        // scratch.
        canvas.drawRect(0, 0, viewWidth, viewHeight, clearPaint);

        if (strokes.size() == 0) {
            invalidate();
        } else {
            if (redrawPaint == null) {
                // Created once as a copy of strokePaint to keep its style, join and cap; each
                // Stroke.draw then overrides color, width and transfer mode.
                redrawPaint = new Paint(strokePaint);
            }

            for (int i = 0; i < strokes.size(); i++) {
                strokes.get(i).draw(canvas, redrawPaint, viewWidth, viewHeight);
            }

            invalidate();
        }
    }

    private void addPoint(float x, float y) {
        // Stores the point as a fraction of the view size, e.g. (540, 960) on a 1080x1920 view
        // becomes (0.5, 0.5), so replay can scale it to whatever size the view has then.
        PointF point = new PointF(x / viewWidth, y / viewHeight);
        if (currentStroke != null) {
            currentStroke.addPoint(point);
        }
    }

    private void startStroke(int width, int color, int eraser) {
        // A new Stroke is created unless the current one has no points yet, in which case that one
        // is reused.
        if (currentStroke == null) {
            currentStroke = new Stroke(width, color, eraser);
        } else {
            if (currentStroke.points.size() > 0) {
                currentStroke = new Stroke(width, color, eraser);
            }
        }

        strokes.add(currentStroke);
    }


    private static class Stroke {
        private List<PointF> points = new ArrayList<PointF>();

        private int width, color, eraser;

        Stroke(int width, int color, int eraser) {
            this.width = width;
            this.color = color;
            this.eraser = eraser;
        }

        void addPoint(PointF point) {
            points.add(point);
        }

        /**
         * sx and sy are the view width and height, which turn each fractional point back into
         * pixels.
         */
        void draw(Canvas canvas, Paint paint, float sx, float sy) {
            // config paint environment
            paint.setColor(color);
            paint.setStrokeWidth(width);
            if (eraser == 0) {
                paint.setXfermode(null);
            } else {
                paint.setXfermode(eraserMode);
            }

            List<PointF> points = this.points;

            // Draws a segment between each pair of consecutive points, so a stroke with a single
            // point draws nothing.
            for (int i = 0; i < points.size() - 1; i++) {
                PointF fr = points.get(i);
                PointF to = points.get(i + 1);

                if (fr.x == to.x && fr.y == to.y) {
                    // 点击事件
                    canvas.drawPoint(fr.x * sx, fr.y * sy, paint);
                } else {
                    canvas.drawLine(fr.x * sx, fr.y * sy, to.x * sx, to.y * sy, paint);
                }
            }
        }
    }
}
