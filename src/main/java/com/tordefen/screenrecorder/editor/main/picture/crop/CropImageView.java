package com.tordefen.screenrecorder.editor.main.picture.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private int activeHandle;
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;
    private boolean touching = false;
    public CropHandler cropHandler;

    public Context context;

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        this.context = context;
    }

    public CropImageView(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        // Set on any event while enabled and never cleared here, so isTouching() reports whether a
        // touch has been seen since creation.
        touching = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (cropHandler != null) {

                    // A hit value of 1 starts no drag: the start point and pointer are not
                    // recorded, and later moves are ignored.
                    activeHandle = cropHandler.getHit(event.getX(), event.getY());

                    if(activeHandle != 1)
                    {
                        this.lastTouchX = event.getX();
                        this.lastTouchY = event.getY();
                        this.activePointerId = event.getPointerId(event.getActionIndex());
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (cropHandler != null && event.getPointerId(event.getActionIndex()) == this.activePointerId && activeHandle != 1) {
                    // Passes only the movement since the previous event, then stores the new
                    // point, so each move is an increment and not a total.
                    this.cropHandler.handleMotion(this.activeHandle, event.getX() - this.lastTouchX, event.getY() - this.lastTouchY);
                    this.lastTouchX = event.getX();
                    this.lastTouchY = event.getY();

                }
                return true;
        }
        // All events are consumed, because a view that declines ACTION_DOWN gets no ACTION_MOVE.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.cropHandler != null) {
            this.cropHandler.draw(canvas);
        }
    }

    public void setCropHandler(CropHandler cropHandler) {
        this.cropHandler = cropHandler;
        invalidate();
    }

    @Override
    public void setEnabled(boolean z) {
        super.setEnabled(z);
        setHighlightMode(z);
    }

    public boolean isTouching() {
        return this.touching;
    }

    /**
     * Enabled maps to Grow mode and disabled to None. Nothing is redrawn while no handler is set.
     */
    private void setHighlightMode(boolean z) {
        if (this.cropHandler != null) {
            if (z) {
                this.cropHandler.setMode(HighlightMode.Grow);
            } else {
                this.cropHandler.setMode(HighlightMode.None);
            }
            invalidate();
        }
    }
}
