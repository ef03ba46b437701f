/*
 * Draws each captured screen frame through a BaseSurface pipeline, adding a rotation transform, an
 * optional grayscale filter, a background layer and a decoration overlay. The setters replace the
 * layer drawers and release the old ones. updateRotation only records a requested orientation;
 * applyRotation turns it into a transform matrix when the next frame is drawn. drawFrame and
 * drawOverlays are the per-frame hooks, and releaseOverlays frees both drawers.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen;

import android.opengl.Matrix;

import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.drawer.DecorationDrawer;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.render.BackgroundRenderer;
import com.tordefen.screenrecorder.screen.recorder.media.gl.BaseSurface;
import com.tordefen.screenrecorder.screen.recorder.media.gl.RenderPipeline;
import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GlFilter;
import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GrayscaleFilter;
import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.PassthroughFilter;

/**
 * 将 VirtualDisplay 的画面渲染到输出，并处理旋转和叠加层
 */
class GLFrameRenderer extends BaseSurface {

    public enum Rotation {
        NOROTATE,
        LANDSCAPE,
        VERTICAL,
        UPSIDEDOWN_LANDSCAPE,
        UPSIDEDOWN_VERTICAL
    }

    /**
     * Written by updateRotation and compared with appliedRotation, so the matrix is rebuilt only
     * when the request changes.
     */
    private GLFrameRenderer.Rotation requestedRotation
            = GLFrameRenderer.Rotation.NOROTATE;

    private GLFrameRenderer.Rotation appliedRotation
            = GLFrameRenderer.Rotation.NOROTATE;

    private BackgroundRenderer backgroundRenderer;
    private DecorationDrawer decorationDrawer;


    private final float[] transformMatrix = new float[16];
    private float aspectScale = 1.0f;

    private int width;
    private int height;

    GLFrameRenderer(int outputWidth, int outputHeight) {
        super(new PassthroughFilter());
        width = outputWidth;
        height = outputHeight;
        setSize(outputWidth, outputHeight);

        // 旋转 90 度时用于补偿宽高比的缩放
        int bigger = Math.max(outputWidth, outputHeight);
        int smaller = Math.min(outputWidth, outputHeight);
        // Squared ratio of the long side to the short side; for 1920x1080 this is 3686400 /
        // 1166400, about 3.16.
        aspectScale = bigger * bigger / (smaller * smaller * 1.0f);

        setBlendEnabled(true);
    }

    //#region config

    public void setBitmapSource(DecorationTimeline source) {
        // The previous drawer is released before it is replaced, and a null source just removes
        // the decoration layer.
        if(decorationDrawer != null) {
            decorationDrawer.release();
            decorationDrawer = null;
        }

        if(source != null) {
            decorationDrawer = new DecorationDrawer(source);
            decorationDrawer.setSize(width, height);
        }
    }

    public void setTextSource(FrameTimeline source) {
        // Same replace-and-release pattern as setBitmapSource, applied to the background layer
        // that drawFrame renders.
        if(backgroundRenderer != null) {
            backgroundRenderer.release();
            backgroundRenderer = null;
        }

        if(source != null) {
            backgroundRenderer = new BackgroundRenderer(source);
            backgroundRenderer.setSize(width, height);
        }
    }

    public void setFilterEnabled(boolean enabled) {
        RenderPipeline pipeline = getPipeline();
        if(pipeline != null) {
            GlFilter filter = pipeline.getFilter();
            // When enabling, an existing grayscale filter is kept. When disabling, any non-null
            // filter that is not grayscale is kept, and a grayscale or missing one becomes a new
            // passthrough filter. setFilter is called in every case, and a missing pipeline makes
            // the whole call a no-op.
            if (enabled) {
                if (filter == null
                        || !(filter instanceof GrayscaleFilter)) {
                    filter = new GrayscaleFilter();
                }
            } else {
                if (filter == null
                        || filter instanceof GrayscaleFilter) {
                    filter = new PassthroughFilter();
                }
            }
            pipeline.setFilter(filter);
        }

    }
    //#endregion

    //region gl pipe
    public void updateRotation(int rotation) {
        // A 90 degree turn is requested only when the rotation code conflicts with the output's
        // shape. Code 1 on a landscape output gives VERTICAL and code 2 on a portrait output gives
        // LANDSCAPE. Every other case, including a square output, resets to NOROTATE.
        if(width > height && rotation == 1) {
            requestedRotation = Rotation.VERTICAL;
        } else if (width < height && rotation == 2) {
            requestedRotation = Rotation.LANDSCAPE;
        } else {
            requestedRotation = Rotation.NOROTATE;
        }
    }

    public void applyRotation() {
        if(appliedRotation != requestedRotation) {
            appliedRotation = requestedRotation;
            // Starting from identity means NOROTATE, which has no case below, ends with an
            // untransformed matrix.
            Matrix.setIdentityM(this.transformMatrix, 0);
            switch (appliedRotation) {
                case VERTICAL:
                    // rotateM and scaleM post-multiply, so vertices are first scaled by
                    // aspectScale along x and then rotated 90 degrees.
                    Matrix.rotateM(transformMatrix, 0, 90f, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, aspectScale, 1f, 1f);
                    break;
                case LANDSCAPE:
                    Matrix.rotateM(transformMatrix, 0, -90f, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, 1f, aspectScale, 1f);
                    break;
                case UPSIDEDOWN_LANDSCAPE:
                    Matrix.rotateM(transformMatrix, 0, -180f, 0f, 0f, 1f);
                    break;
                case UPSIDEDOWN_VERTICAL:
                    Matrix.rotateM(transformMatrix, 0, 90f, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, aspectScale, 1f, 1f);
                    break;
            }

            setTransformMatrix(transformMatrix, 0);
        }
    }
    //#endregion

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void drawFrame(long ptsUs) {
        // The pending rotation becomes a matrix at the start of each frame, before any layer is
        // drawn.
        applyRotation();

        // The background is skipped while output is disabled; drawOverlays has no such check.
        if(isOutputEnabled() && backgroundRenderer != null) {
            backgroundRenderer.render(ptsUs);
        }
    }

    @Override
    public void drawOverlays(long ptsUs) {
        if(decorationDrawer != null) {
            decorationDrawer.draw(ptsUs);
        }
    }

    @Override
    public void releaseOverlays() {
        // Both drawers are released and cleared, so a later setter call starts from an empty
        // state.
        if(decorationDrawer != null) {
            decorationDrawer.release();
            decorationDrawer = null;
        }
        if(backgroundRenderer != null) {
            backgroundRenderer.release();
            backgroundRenderer = null;
        }
    }
}
