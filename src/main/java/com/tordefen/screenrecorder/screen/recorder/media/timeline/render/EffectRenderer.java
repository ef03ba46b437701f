/*
 * Draws the timed effect of one TimeRangeSelector over the current GL frame. Each render gets the
 * config for the presentation time and keeps or swaps the GlFilter chosen by the config's filter
 * name. It then takes a RenderTarget from a cache keyed by that config, prepares its texture at
 * the size from setSize, draws it with alpha blending and returns the target to the cache. release
 * frees the filter and the cached targets.
 */
package com.tordefen.screenrecorder.screen.recorder.media.timeline.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tordefen.screenrecorder.screen.recorder.media.timeline.TimeRangeSelector;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.render.target.BitmapTarget;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.render.target.RenderTarget;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.source.SourceConfig;
import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GlFilter;
import com.tordefen.screenrecorder.screen.recorder.media.gles.filter.MosaicFilter;
import com.tordefen.screenrecorder.screen.recorder.media.gles.filter.TransparencyFilter;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class EffectRenderer {
    /**
     * Four xyz corners of a quad covering the whole view, 12 floats, ordered bottom-left,
     * bottom-right, top-left, top-right.
     */
    private static final float[] VERTEX_COORDS = new float[]{
            -1F, -1F, 0F, 1F, -1F, 0F, -1F, 1F, 0F, 1F, 1F, 0F
    };
    private static FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(VERTEX_COORDS);
    /**
     * One uv pair per vertex in the same order, with v at 1 on the bottom and 0 on the top, which
     * flips the texture vertically.
     */
    private static final float[] TEX_COORDS = new float[]{
            0F, 1F, 1F, 1F, 0F, 0F, 1F, 0F
    };
    private static final FloatBuffer texCoordBuffer = BufferUtils.createFloatBuffer(TEX_COORDS);
    private float[] mvpMatrix = new float[16];
    private float[] texMatrix = new float[16];
    private TimeRangeSelector track;
    private Size viewSize = new Size(0, 0);
    private GlFilter currentFilter;
    RenderTarget target = null;
    private final TargetCache targetPool = new TargetCache();

    public EffectRenderer(TimeRangeSelector track) {
        this.track = track;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void setSize(int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            throw new IllegalArgumentException("width " + viewWidth + " <= 0 || height " + viewHeight + " <= 0");
        }
        viewSize.setWidth(viewWidth);
        viewSize.setHeight(viewHeight);
    }

    private void switchFilter(GlFilter newFilter) {
        if (currentFilter != null) {
            currentFilter.release();
        }
        newFilter.init();
        currentFilter = newFilter;
    }

    /**
     * Returns 0 after drawing, -2 when no effect applies at this time (the last target's texture
     * is released), and -3 when no target is available.
     */
    public int render(long presentationTimeUs) {
        SourceConfig config = track.getEffectAt(presentationTimeUs);
        if (config == null || config.source == null || config.timeRange == null) {
            if(target != null) {
                target.release();
                target = null;
            }
            return -2;
        }
        // The duration given to the filters is the length of the range; for example, 2,000,000 to
        // 5,000,000 gives 3,000,000.
        long duration = (long) config.timeRange.second - (long) config.timeRange.first;
        // A filter is rebuilt only when its class changes. An existing TransparencyFilter is
        // therefore kept for both the default case and "TransparencyChangeFilter", and a
        // MosaicFilter keeps the duration it was first built with.
        if ("TransparencyChangeFilter".equals(config.filterName)) {
            if (!(currentFilter instanceof TransparencyFilter)) {
                switchFilter(new TransparencyFilter(duration, true));
            }
        } else if ("MosaicFilter".equals(config.filterName)){
            if (!(currentFilter instanceof MosaicFilter)) {
                switchFilter(new MosaicFilter(duration));
            }
        } else if (!(currentFilter instanceof TransparencyFilter)) {
            switchFilter(new TransparencyFilter());
        }


        // The target is out of the cache while in use and is put back after drawing. Configs are
        // matched by instance, since SourceConfig does not override equals or hashCode.
        target = targetPool.acquire(config);
        if (target == null) {
            MediaLog.error("csd", "No BackgroundTarget found");
            return -3;
        } else {
            target.prepare(viewSize);
            // Blending is enabled only around this draw, laying the texture over the existing
            // frame according to its alpha.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            currentFilter.draw(target.getTextureId(), vertexBuffer, 12, 3, 4, texCoordBuffer, 8, mvpMatrix, texMatrix, null, presentationTimeUs);
            GLES20.glDisable(GLES20.GL_BLEND);
            targetPool.recycle(config, target);
        }
        return 0;
    }

    public void release() {
        if (currentFilter != null) {
            currentFilter.release();
        }
        targetPool.clear();
    }


    /**
     * Holds idle targets per config, with each method synchronized so that map updates do not
     * interleave.
     */
    private class TargetCache {
        private final Map<SourceConfig, RenderTarget> targets = new HashMap<>();

        synchronized RenderTarget acquire(SourceConfig config) {
            RenderTarget target = targets.remove(config);
            // On a miss a new BitmapTarget is built, so the config's source is expected to be a
            // Bitmap.
            if (target == null) {
                target = new BitmapTarget();
                target.setConfig(config);
            }
            return target;
        }

        synchronized void recycle(SourceConfig config, RenderTarget target) {
            targets.put(config, target);
        }

        /**
         * Releases the texture of each cached target, then empties the map.
         */
        synchronized void clear() {
            Iterator<Map.Entry<SourceConfig, RenderTarget>> it = targets.entrySet().iterator();
            Map.Entry<SourceConfig, RenderTarget> entry;
            RenderTarget value;
            while (it.hasNext()) {
                entry = it.next();
                value = entry.getValue();
                if (value != null) {
                    value.release();
                }
            }
            targets.clear();
        }
    }

}
