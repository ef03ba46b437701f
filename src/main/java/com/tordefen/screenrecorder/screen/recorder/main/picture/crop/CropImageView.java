/*
 * Overlays a draggable crop rectangle on an image, with the geometry and drawing delegated to a
 * CropRectController. On touch down the controller reports which handle was hit. Hit code 1 sends
 * the whole gesture on to an optional MosaicView, while any other code feeds movement deltas into
 * the controller. When the finger lifts, the listener learns whether the crop was moved or
 * resized. Handle location and size limit are stored here so they apply to any controller set
 * later. The enabled state switches the controller's highlight mode.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tordefen.screenrecorder.screen.recorder.main.picture.ui.MosaicView;

public class CropImageView extends ImageView {

    /**
     * The hit code from getHit for the current gesture; it is reset to 0 when each gesture ends.
     */
    private int activeHandle;
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Set by any touch while enabled and cleared only by clearCrop, so isTouching reports whether
     * a touch arrived since the last clear.
     */
    private boolean touching = false;
    public CropRectController cropHandler;
    private OnCropImageViewListener cropListener;
    private MosaicView mosaicView;
    /**
     * Stored so setCropController can apply it to a controller created later.
     */
    private CropRectController.HandleLocation handleLocation = CropRectController.HandleLocation.Out;
    private boolean limitSize;

    /** Told when a drag that moved or resized the crop ends. */
    public interface OnCropImageViewListener {
        void onCropMoved();

        void onCropAdjusted();

        void onAspectChanging(float oldAspect, float newAspect);

        void onAspectChanged(float oldAspect, float newAspect);
    }

    public Context context;

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public CropImageView(Context context) {
        this(context, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, touches get the plain ImageView handling and the crop is left alone.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        touching = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (cropHandler != null) {

                    // The handle is chosen once at touch down and kept for the whole gesture.
                    activeHandle = cropHandler.getHit(event.getX(), event.getY());

                    if(activeHandle == 1 && mosaicView != null)
                    {
                        // a touch outside the crop goes on to the picture below
                        forwardToMosaic(event);
                    }
                    else if(activeHandle != 1)
                    {
                        this.lastTouchX = event.getX();
                        this.lastTouchY = event.getY();
                        // Moves are applied only when the event's action pointer id matches the
                        // one stored here.
                        this.activePointerId = event.getPointerId(event.getActionIndex());
                    }
                }
                // Consuming the down event makes the view receive the rest of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (cropHandler != null && event.getPointerId(event.getActionIndex()) == this.activePointerId && activeHandle != 1) {
                    // Passes the change since the last event, not since touch down. A down at
                    // (100,50) then a move to (110,45) calls handleMotion with (10,-5).
                    this.cropHandler.handleMotion(this.activeHandle, event.getX() - this.lastTouchX, event.getY() - this.lastTouchY);
                    this.lastTouchX = event.getX();
                    this.lastTouchY = event.getY();

                } else if (activeHandle == 1 && mosaicView != null) {
                    forwardToMosaic(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On lift or cancel, a forwarded gesture ends on the mosaic. Otherwise a move
                // handle reports onCropMoved and any other handle except 0 and 1 reports
                // onCropAdjusted.
                if (activeHandle == 1 && mosaicView != null) {
                    forwardToMosaic(event);
                } else if (cropHandler != null && cropListener != null) {
                    if (activeHandle == CropRectController.MOVE) {
                        cropListener.onCropMoved();
                    } else if (activeHandle != 0 && activeHandle != 1) {
                        cropListener.onCropAdjusted();
                    }
                }
                activeHandle = 0;
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.cropHandler != null) {
            this.cropHandler.draw(canvas);
        }
    }

    /**
     * The controller must be non-null. It receives the stored handle location, size limit and
     * highlight mode, then the view is redrawn.
     */
    public void setCropController(CropRectController cropHandler) {
        this.cropHandler = cropHandler;
        cropHandler.setHandleLocation(handleLocation);
        cropHandler.setLimitSize(limitSize);
        setHighlightMode(isEnabled());
        invalidate();
    }

    /** sourceRect bounds the crop, which starts as virtualRect. */
    public void setBounds(Rect sourceRect, RectF virtualRect) {
        // The controller is bounded by sourceRect, set up with a copy of it, and then has its crop
        // set to virtualRect.
        CropRectController controller = new CropRectController(this);
        controller.setup(sourceRect, new RectF(sourceRect), false);
        controller.setCropRect(virtualRect);
        setCropController(controller);
    }

    public Rect getCropRect() {
        // Returns an empty Rect when no controller is set.
        return cropHandler != null ? cropHandler.getCropRect() : new Rect();
    }

    public void setHandleLocation(CropRectController.HandleLocation location) {
        handleLocation = location;
        if (cropHandler != null) {
            cropHandler.setHandleLocation(location);
        }
    }

    public void setLimitSize(boolean limitSize) {
        this.limitSize = limitSize;
        if (cropHandler != null) {
            cropHandler.setLimitSize(limitSize);
        }
    }

    public void setOnCropImageViewListener(OnCropImageViewListener listener) {
        cropListener = listener;
    }

    private void forwardToMosaic(MotionEvent event) {
        MotionEvent copy = MotionEvent.obtain(event);
        // Shifts the copy by the difference of the two views' left and top positions, which maps
        // it into the mosaic's coordinates when both views share a parent. The original event
        // stays unchanged, and the copy is recycled after dispatch.
        copy.offsetLocation(getLeft() - mosaicView.getLeft(), getTop() - mosaicView.getTop());
        mosaicView.dispatchTouchEvent(copy);
        copy.recycle();
    }

    /** Touches that miss the crop rectangle are handed to this view, so the picture can still be moved. */
    public void setMosaicView(MosaicView mosaicView) {
        this.mosaicView = mosaicView;
    }

    public boolean hasCrop() {
        // True only when a controller exists and reports that its crop changed.
        return cropHandler != null && cropHandler.isChanged();
    }

    public void clearCrop() {
        // Without a controller, no crop is drawn or dragged. The stored handle location and size
        // limit remain for the next controller.
        cropHandler = null;
        touching = false;
        invalidate();
    }

    public void reset() {
        clearCrop();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the highlight mode in step with the enabled state.
        setHighlightMode(enabled);
    }

    public boolean isTouching() {
        return this.touching;
    }

    /**
     * Does nothing until a controller is set; Grow when enabled, None otherwise.
     */
    private void setHighlightMode(boolean enabled) {
        if (this.cropHandler != null) {
            if (enabled) {
                this.cropHandler.setMode(HighlightMode.Grow);
            } else {
                this.cropHandler.setMode(HighlightMode.None);
            }
            invalidate();
        }
    }
}
