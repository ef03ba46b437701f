package com.tordefen.screenrecorder.screen.recorder.media.gl;

import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GlFilter;

import java.nio.FloatBuffer;

/**
 * Draws a SurfaceTexture's external texture over the whole viewport through the current filter.
 * A filter set from another thread takes over at the next draw, on the GL thread.
 */
public class RenderPipeline {
    private static final FloatBuffer VERTICES = BufferUtils.createFloatBuffer(new float[]{
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    private static final FloatBuffer TEX_COORDS = BufferUtils.createFloatBuffer(new float[]{
            0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    private GlFilter filter;
    private GlFilter pendingFilter;
    private GlFilter releasedFilter;

    public RenderPipeline(GlFilter filter) {
        this.filter = filter;
        filter.setExternalTexture(true);
    }

    public synchronized GlFilter getFilter() {
        return pendingFilter != null ? pendingFilter : filter;
    }

    public synchronized void setFilter(GlFilter newFilter) {
        if (newFilter == null || newFilter == getFilter()) {
            return;
        }
        newFilter.setExternalTexture(true);
        pendingFilter = newFilter;
    }

    public void draw(int textureId, float[] texMatrix, float[] mvpMatrix, long timeUs) {
        GlFilter current;
        synchronized (this) {
            if (pendingFilter != null) {
                releasedFilter = filter;
                filter = pendingFilter;
                pendingFilter = null;
            }
            current = filter;
        }
        if (releasedFilter != null) {
            releasedFilter.release();
            releasedFilter = null;
        }
        current.draw(textureId, VERTICES, 8, 2, 4, TEX_COORDS, 8, mvpMatrix, texMatrix, null, timeUs);
    }

    public void release() {
        filter.release();
    }
}
