/*
 * Wraps one timed background source as a GL texture that a subclass builds lazily. A caller sets
 * the config, calls prepare with the view size to create the texture, reads getTextureId to draw,
 * and calls release to delete it; the next prepare then builds it again.
 */
package com.tordefen.screenrecorder.screen.recorder.media.background.target;

import android.opengl.GLES20;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;
import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

public abstract class BackgroundTarget<T> {

    // Marks that no texture has been created yet
    private static final int NO_TEXTURE = -12345;

    /**
     * Per-thread flag: null means this thread never prepared and false means released. In both
     * cases prepare deletes any old texture and asks the subclass for a new one.
     */
    private final ThreadLocal<Boolean> prepared = new ThreadLocal<Boolean>();
    protected TimedFrame<T> config;
    private int textureId = -12345;

    BackgroundTarget() {
    }

    public void setConfig(TimedFrame<T> timedFrame) {
        if (timedFrame == null || timedFrame.value == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = timedFrame;
    }

    public final void prepare(Size viewSize) {
        if (config == null) {
            throw new IllegalArgumentException("You should init first");
        }
        if (prepared.get() == null || !prepared.get()) {
            deleteTexture();
            textureId = createTexture(viewSize)[0];
            prepared.set(true);
        }
    }

    abstract int[] createTexture(Size viewSize);

    public void release() {
        prepared.set(false);
        deleteTexture();
    }

    private void deleteTexture() {
        if(textureId != NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = NO_TEXTURE;
        }
    }

    public int getTextureId() {
        checkState();
        return textureId;
    }

    private void checkState() {
        if (config == null) {
            throw new IllegalStateException("You should init BackgroundTarget first");
        }
        if (prepared.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * With no config the target counts as in range. Otherwise the answer comes from
     * TimeRangeUtil.isAfter applied to the config's time range.
     */
    public boolean isInRange(long currentTimeUs) {
        if (config == null) {
            return true;
        } else {
            return TimeRangeUtil.isAfter(currentTimeUs, config.timeRange);
        }
    }
}
