package com.tordefen.screenrecorder.screen.recorder.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Native-order buffers for GL vertex data, texture upload and texture-coordinate mirroring.
 */
public final class BufferUtils {

    /**
     * The coordinates each float buffer was created with, so mirroring can be set absolutely. A
     * buffer's equals and hashCode follow its contents, so buffers are matched by identity.
     */
    private static final List<WeakReference<FloatBuffer>> BUFFERS = new ArrayList<>();
    private static final List<float[]> ORIGINALS = new ArrayList<>();

    private BufferUtils() {
    }

    public static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        synchronized (ORIGINALS) {
            for (int i = BUFFERS.size() - 1; i >= 0; i--) {
                if (BUFFERS.get(i).get() == null) {
                    BUFFERS.remove(i);
                    ORIGINALS.remove(i);
                }
            }
            BUFFERS.add(new WeakReference<>(buffer));
            ORIGINALS.add(values.clone());
        }
        return buffer;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Sets a buffer of (s, t) texture coordinates, made by createFloatBuffer, mirrored
     * horizontally (s becomes 1 - s) or back to its original coordinates.
     */
    public static void setFlipped(FloatBuffer texCoords, boolean flipped) {
        float[] original = null;
        synchronized (ORIGINALS) {
            for (int i = 0; i < BUFFERS.size(); i++) {
                if (BUFFERS.get(i).get() == texCoords) {
                    original = ORIGINALS.get(i);
                    break;
                }
            }
        }
        if (original == null) {
            return;
        }
        for (int i = 0; i < original.length; i++) {
            float value = original[i];
            texCoords.put(i, flipped && i % 2 == 0 ? 1f - value : value);
        }
        texCoords.position(0);
    }

    public static int getMaxTextureSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        return size[0];
    }

    public static int loadTexture(Bitmap bitmap) {
        return loadTexture(bitmap, false);
    }

    /**
     * Uploads the bitmap into a new 2D texture on the current GL context and returns its id, or
     * -1 for no bitmap. With recycle the bitmap is recycled after the upload.
     */
    public static int loadTexture(Bitmap bitmap, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }
}
