/*
 * Draws the background frame that covers a timestamp as a full-viewport quad with alpha blending.
 * Each render polls the FrameTimeline, then takes a BackgroundTarget for the frame from the cache
 * or from BackgroundTargetSelector. It prepares that target for the viewport and draws its texture
 * through the current GlFilter. setSize sets the viewport size and prepares the filter, which
 * render relies on. The GLES20 calls need a GL context that is current on the calling thread.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.background.target.BackgroundTarget;
import com.tordefen.screenrecorder.screen.recorder.media.background.target.BackgroundTargetSelector;
import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GlFilter;
import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.PassthroughFilter;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Render the background texture to the output surface
 */
public class BackgroundRenderer {
    /**
     * Corners of clip space in bottom-left, bottom-right, top-left, top-right order, the order a
     * four-vertex triangle strip needs to cover the viewport.
     */
    private final static float[] vertexCoords = {
            -1f, -1f, 0f,
            1f, -1f, 0f,
            -1f, 1f, 0f,
            1f, 1f, 0f,
    };
    private static FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(vertexCoords);
    /**
     * Texture v is 1 at the bottom vertices and 0 at the top, which flips the image vertically
     * against GL's bottom-up texture origin.
     */
    private static final float[] texCoords = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    };
    /**
     * The buffer is static, so setFlipped changes the texture coordinates for every
     * BackgroundRenderer instance.
     */
    private static final FloatBuffer texBuffer = BufferUtils.createFloatBuffer(texCoords);

    private GlFilter renderer;
    private FrameTimeline timeline;
    private float[] mvpMatrix = new float[16];
    private float[] textureMatrix = new float[16];
    private Size viewportSize = new Size(0, 0);
    private final TargetCache targetCache = new TargetCache();


    /**
     * Create the BackgroundRenderer
     *
     * @param timeline background timeline
     */
    public BackgroundRenderer(FrameTimeline timeline) {
        renderer = new PassthroughFilter();

        this.timeline = timeline;

        Matrix.setIdentityM(mvpMatrix, 0); // model view projection matrix, identity matrix(no change)
        Matrix.setIdentityM(textureMatrix, 0); // texture transformation matrix
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }

        // Releasing first means a resize starts with a freshly prepared filter and an empty target
        // cache.
        release();

        viewportSize.setWidth(width);
        viewportSize.setHeight(height);

        renderer.prepare();
    }

    /**
     * Set texture's vertex coordinates flipped
     *
     * @param flip enable flip or not
     */
    public void setFlipped(boolean flip) {
        BufferUtils.setFlipped(texBuffer, flip);
    }

    /**
     * Set a new renderer for rendering
     *
     * @param filter The GlFilter
     */
    private void setRenderer(GlFilter filter) {
        // The old filter is released before the new one is prepared, so the two are not held at
        // once.
        renderer.release();
        filter.prepare();
        renderer = filter;
    }

    /**
     * Render the background texture to output surface
     *
     * @param timeUs timestamp
     * @return 0: success; -1: drop frame; -2: no frame for this time; -3: error
     */
    public int render(long timeUs) {

        int ret;
        // The same frame comes back on each call while timeUs stays inside its range.
        TimedFrame frame = timeline.pollFrame(timeUs);
        if (frame != null) {
            if (!frame.consumed) {
                // use the default pass-through renderer
                if (!(renderer instanceof PassthroughFilter)) {
                    setRenderer(new PassthroughFilter());
                }
                // A cached target is removed from the cache on acquire and only returns to it
                // through store.
                BackgroundTarget target = targetCache.acquire(frame);
                if (target != null) {
                    target.prepare(viewportSize);

                    // Enable alpha blending for textures
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    // 12 and 8 match the float counts of vertexCoords and texCoords, 3 the
                    // components per vertex and 4 the vertex count.
                    renderer.draw(target.getTextureId(),
                            vertexBuffer, 12, 3,
                            4, texBuffer, 8, mvpMatrix,
                            textureMatrix, null, timeUs
                    );
                    GLES20.glDisable(GLES20.GL_BLEND);

                    // When isInRange reports true the target is released here; otherwise it goes
                    // back into the cache, keyed by this frame, for the next acquire.
                    if (target.isInRange(timeUs)) {
                        target.release();
                    } else {
                        targetCache.store(frame, target);
                    }

                    ret = 0;
                } else {
                    MediaLog.error("bgd", "No BackgroundTarget found");
                    ret = -3;
                }
            } else {
                ret = -1;
            }
        } else {
            ret = -2;
        }

        return ret;

    }

    public void release() {
        renderer.release();
        targetCache.releaseAll();
    }

    private class TargetCache {
        /**
         * TimedFrame does not override equals or hashCode, so entries match by frame identity.
         */
        private final Map<TimedFrame, BackgroundTarget> targets = new HashMap<>();

        /**
         * The methods are synchronized, and because acquire removes the entry, a target is held
         * either by the cache or by one caller, not both.
         */
        synchronized BackgroundTarget acquire(TimedFrame frame) {
            BackgroundTarget target = targets.remove(frame);
            return target == null ? BackgroundTargetSelector.select(frame) : target;
        }

        synchronized void store(TimedFrame frame, BackgroundTarget target) {
            targets.put(frame, target);
        }

        synchronized void releaseAll() {
            for (Map.Entry<TimedFrame, BackgroundTarget> e : targets.entrySet()) {
                if (e.getValue() != null) {
                    e.getValue().release();
                }
            }
            targets.clear();
        }
    }
}
