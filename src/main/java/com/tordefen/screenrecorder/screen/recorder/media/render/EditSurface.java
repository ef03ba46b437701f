/*
 * Lays out and draws one edited video frame inside a view of fixed size, with optional rotation,
 * crop, a 16:9 background and two decoration layers. Each change of source, crop or rotation
 * reruns updateLayout, which recomputes the shared rects backgroundRect, cropRect and drawRect in
 * view pixels and resizes the background and image drawers. Per frame, drawFrame draws the
 * background and leaves the viewport on drawRect with a scissor on cropRect. drawOverlays is meant
 * to follow it: it lifts that scissor before drawing the decorations and the full-view overlay.
 */
package com.tordefen.screenrecorder.screen.recorder.media.render;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.render.BackgroundRenderer;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.drawer.DecorationDrawer;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.TimeRangeSelector;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.render.EffectRenderer;
import com.tordefen.screenrecorder.screen.recorder.media.gl.BaseSurface;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;

import java.nio.ByteBuffer;

class EditSurface extends BaseSurface {
    private DecorationDrawer imageDrawer;
    private BackgroundRenderer backgroundDrawer;
    private EffectRenderer overlayDrawer;

    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;
    private ScaleTypeUtil.ScaleType scaleType = ScaleTypeUtil.ScaleType.FIT_XY;
    /**
     * Stays null until setMirrored is called, so drawers created before then get no setFlipped
     * call and keep their own default.
     */
    private Boolean mirrored;
    private RectF cropArea = null;
    private boolean cropRelative;
    /**
     * rect used to draw video, with cropArea applied
     * */
    private Rect drawRect = new Rect();
    /**
     * rect used for cropping, may be null
     * */
    private Rect cropRect;
    /**
     * background rect
     * */
    private Rect backgroundRect;

    EditSurface(int width, int height, int videoWidth, int videoHeight) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        updateLayout();

        setSize(viewWidth, viewHeight);
        setVideoSize(videoWidth, videoHeight);
    }

    public void setImageSource(DecorationTimeline source) {
        if (imageDrawer != null) {
            imageDrawer.release();
            imageDrawer = null;
        }
        if (source != null) {
            imageDrawer = new DecorationDrawer(source);
            if (mirrored != null) {
                imageDrawer.setFlipped(mirrored);
            }
        }
        updateLayout();
    }

    public void setBackgroundSource(FrameTimeline source) {
        if (backgroundDrawer != null) {
            backgroundDrawer.release();
            backgroundDrawer = null;
        }
        if (source != null) {
            backgroundDrawer = new BackgroundRenderer(source);
            if (mirrored != null) {
                backgroundDrawer.setFlipped(mirrored);
            }
        }
        // A background changes the area the video is fitted into, so every rect has to be
        // recomputed.
        updateLayout();
    }

    public void setOverlaySource(TimeRangeSelector source) {
        if (overlayDrawer != null) {
            overlayDrawer.release();
            overlayDrawer = null;
        }
        if (source != null) {
            overlayDrawer = new EffectRenderer(source);
            // Unlike the other two drawers, this one always covers the whole view and updateLayout
            // never resizes it.
            overlayDrawer.setSize(viewWidth, viewHeight);
        }
    }

    public void setScaleType(ScaleTypeUtil.ScaleType scaleType) {
        // Only stored here; the rects pick it up the next time updateLayout runs, on a source,
        // crop or rotation change.
        this.scaleType = scaleType;
    }

    /**
     * @param area set the crop area or null
     * @param relative set true if crop{left,top,width,height} are relative value
     * */
    public void setCrop(RectF area, boolean relative) {
        // Null, empty or inverted areas clear the crop; cropRelative then keeps its old value but
        // is only read while a crop is set.
        if (area == null || area.width() <= 0 || area.height() <= 0) {
            cropArea = null;
        } else {
            cropRelative = relative;
            cropArea = area;
        }
        updateLayout();
    }

    @Override
    public void setRotation(int rotation) {
        super.setRotation(rotation);
        updateLayout();
    }

    @Override
    public void setMirrored(boolean mirrored) {
        super.setMirrored(mirrored);
        this.mirrored = mirrored;
        if (backgroundDrawer != null) {
            backgroundDrawer.setFlipped(mirrored);
        }
        if (imageDrawer != null) {
            imageDrawer.setFlipped(mirrored);
        }
    }

    private void updateLayout() {
        // Rotations of 90 or 270 degrees give an odd quotient (1 or 3) and swap width and height;
        // 0 and 180 keep them.
        boolean swapSize = getRotation() / 90 % 2 != 0;
        int videoWidth = swapSize ? this.videoHeight : this.videoWidth;
        int videoHeight = swapSize ? this.videoWidth : this.videoHeight;
        int areaWidth = this.viewWidth;
        int areaHeight = this.viewHeight;
        RectF cropPixelRect = null;
        if (cropArea != null && cropArea.width() > 0 && cropArea.height() > 0) {
            cropPixelRect = cropArea;
            // Relative crops are fractions of the rotated video size, e.g. left 0.25 of a
            // 1080-wide video gives 270 pixels.
            if (cropRelative) {
                // cropArea are relative value
                cropPixelRect = new RectF(cropPixelRect.left * videoWidth,
                        cropPixelRect.top * videoHeight,
                        cropPixelRect.right * videoWidth,
                        cropPixelRect.bottom * videoHeight);
            }
        }
        if (backgroundDrawer != null) {
            // The background is a 16:9 box as tall as the crop, or else the video: a height of
            // 1080 gives a width of 1080 * 16 / 9 = 1920. The video or crop is then fitted inside
            // this box instead of the whole view.
            int scaleHeight = cropPixelRect != null ? (int)cropPixelRect.height() : this.videoHeight;
            int scaleWidth = scaleHeight * 16 / 9;
            backgroundRect = ScaleTypeUtil.computeRect(areaWidth, areaHeight, scaleWidth, scaleHeight, scaleType);
            areaWidth = backgroundRect.width();
            areaHeight = backgroundRect.height();
        } else {
            backgroundRect = null;
        }
        if (cropArea != null && cropArea.width() > 0 && cropArea.height() > 0) {
            cropRect = ScaleTypeUtil.computeRect(areaWidth, areaHeight,
                    (int)cropPixelRect.width(), (int)cropPixelRect.height(), scaleType);
            // Shifts the crop by the background's left and top so it sits inside the background.
            if (backgroundRect != null) {
                cropRect.offset(backgroundRect.left, backgroundRect.top);
            }

            MediaLog.info("EditSurface", "video crop rect:" + cropRect.toString());
            /*
             compute draw rect, mapping the crop rect to area rect layout
             */
            float sx = cropRect.width() * 1.0f / cropPixelRect.width();
            float sy = cropRect.height() * 1.0f / cropPixelRect.height();
            // sx and sy scale crop pixels to view pixels, and the whole video is placed so that
            // its cropped part lands on cropRect. Example: a crop with left 270 and width 540,
            // fitted to a 1080-wide cropRect at left 100, gives sx 2, drawRect.left 100 - 540 =
            // -440 and right -440 + 2 * 1080 = 1720 for a 1080-wide video.
            drawRect.left = (int)(cropRect.left -sx * cropPixelRect.left);
            drawRect.right = (int)(drawRect.left + sx * videoWidth);
            drawRect.top = (int)(cropRect.top -sy * cropPixelRect.top);
            drawRect.bottom = (int)(drawRect.top + sy * videoHeight);
        } else {
            cropRect = null;
            // Without a crop the whole video is fitted straight into the area, which is the
            // background box if there is one.
            drawRect = ScaleTypeUtil.computeRect(
                    areaWidth, areaHeight,
                    videoWidth, videoHeight, scaleType);
            if (backgroundRect != null) {
                drawRect.offset(backgroundRect.left, backgroundRect.top);
            }
        }
        MediaLog.info("EditSurface", "video draw rect:" + drawRect.toString());
        MediaLog.info("EditSurface", "video background rect:" + (backgroundRect != null ? backgroundRect.toString() : null));

        // layout decoration drawers on the background rect, else the crop rect,
        // else the whole area
        int videoViewWidth = areaWidth;
        int videoViewHeight = areaHeight;
        if (backgroundRect != null) {
            videoViewWidth = backgroundRect.width();
            videoViewHeight = backgroundRect.height();
        } else if (cropRect != null) {
            videoViewWidth = cropRect.width();
            videoViewHeight = cropRect.height();
        }
        if (this.backgroundDrawer != null) {
            this.backgroundDrawer.setSize(videoViewWidth, videoViewHeight);
        }
        if (imageDrawer != null) {
            imageDrawer.setSize(videoViewWidth, videoViewHeight);
        }
    }

    @Override
    public void drawFrame(long time) {
        if (backgroundDrawer != null) {
            setViewport(backgroundRect);
            // The background is drawn before the viewport moves to the video rect, so later
            // drawing lands on top of it.
            backgroundDrawer.render(time);
        }
        setViewport(drawRect);
        if (cropRect != null) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // The scissor keeps output inside cropRect, since drawRect is larger than it when
            // cropped; y is flipped to GL's bottom origin like the viewport.
            GLES20.glScissor(cropRect.left, viewHeight - cropRect.top - cropRect.height(), cropRect.width(), cropRect.height());
        }
    }

    @Override
    public void drawOverlays(long time) {
        // Decorations are not clipped to the crop, so the scissor is lifted and the viewport is
        // reset to the whole view first.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        if (backgroundRect != null) {
            setViewport(backgroundRect);
        } else if (cropRect != null) {
            // The image drawer uses the background box, else the crop rect; with neither, the
            // full-view viewport set above stays.
            setViewport(cropRect);
        }
        if (imageDrawer != null) {
            imageDrawer.draw(time);
        }
        // The overlay renderer was sized to the whole view, so the viewport is reset to match.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        if (overlayDrawer != null) {
            overlayDrawer.render(time);
        }
    }

    private void setViewport(Rect rect) {
        if (rect != null) {
            // GL puts the viewport origin at the bottom-left, so the top-based rect is flipped:
            // viewHeight 1920, top 100 and height 500 give y 1320.
            GLES20.glViewport(rect.left, (viewHeight - rect.top - rect.height()), rect.width(), rect.height());
        }
    }

    @Override
    public ByteBuffer captureFrame() {
        return readPixels(false);
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    @Override
    public void releaseOverlays() {
        // Each drawer is released and nulled, so the draw methods skip it until a new source is
        // set.
        if (imageDrawer != null) {
            imageDrawer.release();
            imageDrawer = null;
        }
        if (backgroundDrawer != null) {
            backgroundDrawer.release();
            backgroundDrawer = null;
        }
        if (overlayDrawer != null) {
            overlayDrawer.release();
            overlayDrawer = null;
        }
    }

}
