/*
 * Base for overlays drawn on a GL video frame: a subclass supplies the texture, and draw builds
 * the texture, the quad's vertices and a rotation matrix from the DecorationItem config. The setup
 * flags are ThreadLocal, so each thread does its own setup, and the getters throw until draw has
 * finished on the calling thread. setConfig must come before draw, and the matrix step reads the
 * vertices built just before it.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoration;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.CoordinateMapper;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;
import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public abstract class Decoration<T> {
    /**
     * Per-thread setup flags; a thread that has never run draw sees all of them as false.
     */
    private final ThreadLocal<Boolean> textureCreated = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> verticesBuilt = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> matrixComputed = new BooleanThreadLocal();
    private final ThreadLocal<Boolean> setupDone = new BooleanThreadLocal();
    protected DecorationItem<T> config;
    /**
     * -12345 marks that no texture is held, so deleteTexture skips the GL call.
     */
    private int textureId = -12345;
    /**
     * x, y, z per corner; buildVertices replaces these before updateMatrix reads them in draw.
     */
    private float[] vertices = {
            0.7f, 0.9f, 0,
            0.7f, 0.8f, 0,
            0.9f, 0.8f, 0,
            0.9f, 0.9f, 0
    };
    private FloatBuffer vertexBuffer;
    private final float[] transformMatrix = new float[16];

    public boolean isInvalid() {
        return false;
    }

    Decoration() {
    }

    /**
     * Rejects a null item or source, since subclasses read config.source without checking it.
     */
    public void setConfig(DecorationItem<T> item) {
        if (item == null || item.source == null) {
            throw new IllegalArgumentException("config or config.src is null");
        }

        this.config = item;
    }

    /**
     * Creates and deletes GL textures, so it needs a current GL context on the calling thread.
     */
    public final void draw(Size videoSize, CoordinateMapper.CoordinatesF transform) {
        if (config == null) {
            throw new IllegalArgumentException("You should init DecorationTarget first");
        }

        if (needsTexture()) {
            // Frees the old texture before textureId is overwritten, so its id is not lost.
            deleteTexture();
            textureId = loadTextures(videoSize)[0];
            markTextureCreated();
        }

        if (needsVertices()) {
            buildVertices(videoSize, transform);
            markVerticesBuilt();
        }

        if (needsMatrix()) {
            // Runs after buildVertices, so the rotation center comes from the current quad.
            updateMatrix();
            markMatrixComputed();
        }

        // Set last, so the getters work only after a full pass of draw on this thread.
        setupDone.set(true);
    }

    private void markTextureCreated() {
        textureCreated.set(true);
    }

    private void markMatrixComputed() {
        matrixComputed.set(true);
    }

    private void markVerticesBuilt() {
        verticesBuilt.set(true);
    }

    public boolean needsMatrix() {
        return !matrixComputed.get();
    }

    public boolean needsVertices() {
        return !verticesBuilt.get();
    }

    public boolean needsTexture() {
        return !textureCreated.get();
    }

    /**
     * Clears only this thread's setup and texture flags; the vertex and matrix flags stay set, so
     * the next draw reloads the texture but keeps the old quad and rotation.
     */
    public void release() {
        setupDone.set(false);
        textureCreated.set(false);
        deleteTexture();
    }

    private void deleteTexture() {
        if (textureId != -12345) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -12345;
        }
    }

    public FloatBuffer getVertexBuffer() {
        checkReady();
        return vertexBuffer;
    }

    abstract int[] loadTextures(Size size);

    public int getTextureId() {
        checkReady();
        return textureId;
    }

    public float[] getTransformMatrix() {
        checkReady();
        return transformMatrix;
    }

    private void checkReady() {
        if (config == null) {
            throw new IllegalStateException("You should init DecorationTarget first");
        }
        if (!setupDone.get()) {
            throw new IllegalStateException("You should call elgSetup first");
        }
    }

    /**
     * Returns the factor that fits w x h within GL_MAX_TEXTURE_SIZE while keeping the aspect
     * ratio, e.g. a max of 4096 with 8192x2048 gives min(0.5, 2) = 0.5. Sizes already within the
     * limit, or a query result of 0 or less, give 1.
     */
    static float computeScale(float w, float h) {
        IntBuffer maxSizeBuffer = IntBuffer.allocate(1);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSizeBuffer);
        int maxTexSize = maxSizeBuffer.get(0);

        MediaLog.info("dct", "maxSize:" + maxTexSize + " deco size:" + w + "x" + h);

        float ratio = 1.0f;
        if (maxTexSize > 0) {
            if (w > maxTexSize || h > maxTexSize) {
                float rw = 1.0f * maxTexSize / w;
                float rh = 1.0f * maxTexSize / h;
                ratio = Math.min(rw, rh);
            }
        }
        return ratio;
    }

    /**
     * With enabled set, size and center are fractions of the video, e.g. width 0.2 and centerX 0.5
     * on a 1920-wide video give left 768 and right 1152.
     */
    static RectF computeRect(DecorationItem item, Size videoSize) {
        boolean relative = item.enabled;
        float w = relative ? item.width * videoSize.getWidth() : item.width;
        float h = relative ? item.height * videoSize.getHeight() : item.height;
        float cx = relative ? item.centerX * videoSize.getWidth() : item.centerX;
        float cy = relative ? item.centerY * videoSize.getHeight() : item.centerY;

        RectF rectF = new RectF();
        rectF.left = cx - w / 2;
        rectF.right = cx + w / 2;
        rectF.top = cy - h / 2;
        rectF.bottom = cy + h / 2;
        return rectF;
    }

    /**
     * Maps the item into the target coordinates of transform, using fractional or pixel inputs
     * depending on enabled.
     */
    private static RectF computeAlignedRect(DecorationItem config, Size videoSize, CoordinateMapper.CoordinatesF transform) {
        PointF p;
        float w;
        float h;

        if (config.enabled) {
            p = CoordinateMapper.mapPoint(config.centerX, config.centerY, transform);
            w = CoordinateMapper.scaleX(config.width, transform);
            h = CoordinateMapper.scaleY(config.height, transform);
        } else {
            p = CoordinateMapper.mapPoint(config.centerX, config.centerY, videoSize, transform);
            w = CoordinateMapper.scaleX(config.width, videoSize.getWidth(), transform);
            h = CoordinateMapper.scaleY(config.height, videoSize.getHeight(), transform);
        }

        // The rect follows the direction of the target coordinates, which may be mirrored
        boolean upNeedsLeft = transform.left < transform.right;
        boolean upNeedsTop = transform.bottom < transform.top;

        // If transform.left < transform.right, left = x - w/2 and right = left + w, otherwise the
        // layout is mirrored; if bottom < top, top = y + h/2 and bottom = top - h.
        RectF rectF = new RectF();
        rectF.left = upNeedsLeft ? p.x - w / 2 : p.x + w / 2;
        rectF.top = upNeedsTop ? p.y + h / 2 : p.y - h / 2;
        rectF.right = upNeedsLeft ? rectF.left + w : rectF.left - w;
        rectF.bottom = upNeedsTop ? rectF.top - h : rectF.top + h;

        MediaLog.info("dct", "decoration gl " + rectF.toString());

        return rectF;
    }

    /**
     * Corners are stored as top-left, bottom-left, bottom-right, top-right, and a new buffer is
     * made for them on each rebuild.
     */
    private void buildVertices(Size videoSize, CoordinateMapper.CoordinatesF transform) {
        RectF rectF = computeAlignedRect(config, videoSize, transform);
        float left = rectF.left;
        float top = rectF.top;
        float right = rectF.right;
        float bottom = rectF.bottom;
        vertices = new float[]{
                left, top, 0,
                left, bottom, 0,
                right, bottom, 0,
                right, top, 0
        };

        vertexBuffer = BufferUtils.createFloatBuffer(vertices);
    }

    /**
     * A nonzero rotation, in degrees, turns the quad about the z axis through its center.
     */
    private void updateMatrix() {
        Matrix.setIdentityM(transformMatrix, 0);
        if (config.rotation != 0) {
            // vertices[0] and [6] are left and right, and [1] and [7] are top and bottom, so these
            // averages give the quad's center.
            float cx = (vertices[0] + vertices[6]) / 2;
            float cy = (vertices[1] + vertices[7]) / 2;

            Matrix.translateM(transformMatrix, 0, cx, cy, 0);
            Matrix.rotateM(transformMatrix, 0, config.rotation, 0, 0, 1);
            Matrix.translateM(transformMatrix, 0, -cx, -cy, 0);
        }
    }

    /**
     * Without a config the decoration counts as active; otherwise TimeRangeUtil decides using the
     * item's range.
     */
    public boolean isActiveAt(long presentationTimeUs) {
        return config == null || TimeRangeUtil.isAfter(presentationTimeUs, config.rangeUs);
    }

    /**
     * Gives every thread a fixed initial value, so get never returns null and the flag checks
     * never unbox null.
     */
    private static class BooleanThreadLocal extends ThreadLocal<Boolean> {

        private final boolean defaultValue;

        @Override
        protected Boolean initialValue() {
            return getDefaultValue();
        }

        BooleanThreadLocal() {
            this(false);
        }

        BooleanThreadLocal(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        protected Boolean getDefaultValue() {
            return defaultValue;
        }
    }
}
