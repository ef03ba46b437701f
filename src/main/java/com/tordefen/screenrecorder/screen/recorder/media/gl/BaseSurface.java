package com.tordefen.screenrecorder.screen.recorder.media.gl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GlFilter;
import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.PassthroughFilter;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Takes frames through an input Surface (a decoder's output or a virtual display) into an external
 * texture and draws each one through a RenderPipeline. It draws on the EGL context current on the
 * calling thread (such as a FrameWriter's), or, after setup(true), on its own offscreen pbuffer of
 * the given size, from which frames can be read back as bitmaps.
 * <p>
 * renderFrame clears the output, calls drawFrame (drawn under the video), draws the video, then
 * calls drawOverlays (drawn over it). release calls releaseOverlays, then onRelease frees the GL
 * objects.
 */
public class BaseSurface implements SurfaceTexture.OnFrameAvailableListener {

    private static final long DEFAULT_FRAME_TIMEOUT_MS = 2500;

    private final RenderPipeline pipeline;
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private boolean quit;

    private int width;
    private int height;
    private int videoWidth;
    private int videoHeight;
    private Rect videoRect;
    private int rotation;
    private boolean mirrored;
    private boolean blendEnabled;
    private boolean outputPaused;
    private final float[] transformMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];

    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public BaseSurface() {
        this(new PassthroughFilter());
    }

    public BaseSurface(GlFilter filter) {
        pipeline = new RenderPipeline(filter);
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public BaseSurface(int width, int height) {
        this();
        setSize(width, height);
    }

    /**
     * With offscreen, makes its own EGL context with a pbuffer of this surface's size current on
     * the calling thread; then it creates the input surface, on that thread.
     */
    public void setup(boolean offscreen) {
        if (offscreen) {
            createOffscreenContext();
        }
        start();
    }

    private void createOffscreenContext() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find an ES2 pbuffer EGL config");
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("unable to create the offscreen EGL surface");
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Creates the external texture and the input surface on the current GL context. Runs once;
     * getSurface calls it when it has not run yet.
     */
    public void start() {
        if (surface != null) {
            return;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(textureId);
        if (width > 0 && height > 0) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
        // on the main looper: the creating thread's own looper is blocked while it awaits a frame
        surfaceTexture.setOnFrameAvailableListener(this, new Handler(Looper.getMainLooper()));
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        start();
        return surface;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * Size of the incoming video and how it is fitted into this surface's size.
     */
    public void setInputSize(int videoWidth, int videoHeight, ScaleTypeUtil.ScaleType scaleType) {
        setVideoSize(videoWidth, videoHeight);
        videoRect = ScaleTypeUtil.computeRect(width, height, videoWidth, videoHeight, scaleType);
    }

    public int getRotation() {
        return rotation;
    }

    /** Clockwise rotation of the video in degrees. */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** Mirrors the video horizontally. */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setTransformMatrix(float[] matrix, int offset) {
        System.arraycopy(matrix, offset, transformMatrix, 0, 16);
    }

    public void setBlendEnabled(boolean enabled) {
        this.blendEnabled = enabled;
    }

    public RenderPipeline getPipeline() {
        return pipeline;
    }

    public void setOutputPaused(boolean paused) {
        this.outputPaused = paused;
    }

    public boolean isOutputEnabled() {
        return !outputPaused;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits up to timeoutMs (negative: without limit) for a new input frame and latches it into
     * the texture. False when none came, or quit was called; the last frame stays latched.
     */
    public boolean awaitNewFrame(long timeoutMs) {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (!frameAvailable && !quit) {
                try {
                    if (timeoutMs < 0) {
                        frameLock.wait();
                    } else {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            break;
                        }
                        frameLock.wait(left);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (!frameAvailable) {
                return false;
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        return true;
    }

    /** Waits for the frame the decoder has just rendered and latches it. */
    public boolean prepareFrame() {
        return awaitNewFrame(DEFAULT_FRAME_TIMEOUT_MS);
    }

    /** Wakes and ends any wait for a frame. */
    public void quit() {
        synchronized (frameLock) {
            quit = true;
            frameLock.notifyAll();
        }
    }

    /** Drawn before the video, at the frame's time. */
    public void drawFrame(long ptsUs) {
    }

    /** Drawn after the video, at the frame's time. */
    public void drawOverlays(long ptsUs) {
    }

    /**
     * Draws the latched frame with what the subclass draws under and over it.
     */
    public void renderFrame(long ptsUs) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawFrame(ptsUs);
        if (videoRect != null) {
            GLES20.glViewport(videoRect.left, height - videoRect.bottom, videoRect.width(), videoRect.height());
        }
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, transformMatrix, 0, mvpMatrix, 0);
        if (rotation != 0) {
            Matrix.rotateM(mvpMatrix, 0, -rotation, 0f, 0f, 1f);
        }
        if (mirrored) {
            Matrix.scaleM(mvpMatrix, 0, -1f, 1f, 1f);
        }
        if (blendEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        pipeline.draw(textureId, texMatrix, mvpMatrix, ptsUs);
        if (blendEnabled) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, width, height);
        drawOverlays(ptsUs);
    }

    /**
     * The RGBA pixels of what was drawn, width * height * 4 bytes, rows from the bottom up as GL
     * gives them, or from the top down with flipVertical.
     */
    public ByteBuffer readPixels(boolean flipVertical) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        if (flipVertical) {
            int rowBytes = width * 4;
            byte[] top = new byte[rowBytes];
            byte[] bottom = new byte[rowBytes];
            for (int row = 0; row < height / 2; row++) {
                int topPos = row * rowBytes;
                int bottomPos = (height - 1 - row) * rowBytes;
                buffer.position(topPos);
                buffer.get(top);
                buffer.position(bottomPos);
                buffer.get(bottom);
                buffer.position(topPos);
                buffer.put(bottom);
                buffer.position(bottomPos);
                buffer.put(top);
            }
            buffer.rewind();
        }
        return buffer;
    }

    public ByteBuffer captureFrame() {
        return readPixels(false);
    }

    /**
     * Waits for the next input frame, draws it and returns it as a bitmap of this surface's size;
     * null when no frame came.
     */
    public Bitmap grabBitmap() {
        if (!awaitNewFrame(DEFAULT_FRAME_TIMEOUT_MS)) {
            return null;
        }
        renderFrame(surfaceTexture.getTimestamp() / 1000);
        ByteBuffer pixels = readPixels(true);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /** Releases what the subclass draws. */
    public void releaseOverlays() {
    }

    /** Releases the GL objects, the input surface and the own EGL context. */
    public void onRelease() {
        pipeline.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }

    public void release() {
        quit();
        releaseOverlays();
        onRelease();
    }
}
