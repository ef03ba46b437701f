/*
 * Owns one GL texture that a subclass builds from a SourceConfig. setConfig must come first.
 * prepare then creates the texture once per thread until release deletes it, and getTextureId
 * returns the current id.
 */
package com.tordefen.screenrecorder.screen.recorder.media.timeline.render.target;

import android.opengl.GLES20;

import com.tordefen.screenrecorder.screen.recorder.media.timeline.source.SourceConfig;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

public abstract class RenderTarget<T> {

    // Marks that no texture has been created yet
    private static final int NO_TEXTURE = -12345;

    /**
     * Per-thread flag: null means this thread has never prepared, false means released, and true
     * means the texture is built.
     */
    private final ThreadLocal<Boolean> initialized = new ThreadLocal<Boolean>();
    protected SourceConfig<T> config;
    private int textureId = -12345;

    RenderTarget() {
    }

    public void setConfig(SourceConfig<T> config) {
        if (config == null || config.source == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }
        this.config = config;
    }

    public final void prepare(Size viewSize) {
        if (config == null) {
            throw new IllegalArgumentException("You should init first");
        }
        if (initialized.get() == null || !initialized.get()) {
            deleteTexture();
            textureId = createTexture(viewSize)[0];
            initialized.set(true);
        }
    }

    abstract int[] createTexture(Size viewSize);


    public void release() {
        initialized.set(false);
        deleteTexture();
    }

    private void deleteTexture() {
        // Negative ids, such as the -1 a subclass returns when it has no image, are skipped along
        // with the no-texture marker, so glDeleteTextures only gets non-negative ids.
        if (textureId != NO_TEXTURE && textureId >= 0) {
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
        if (initialized.get() == null) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }
}
