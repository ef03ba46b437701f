// Stand-in for the device's GPU driver (EGL), which the host (Robolectric) has not. Robolectric's
// EGL14 and GLES20 shadows make a renderer that draws nothing; this adds what a window surface on
// a Surface does with a drawn frame: swapBuffers queues it onto that Surface (ScreenCompositor), at
// the presentation time set for it (EGLExt), else at the time of the swap. Its GLES20 (Clear) still
// draws nothing, but keeps what a clear does: glClear fills the framebuffer with the clear colour
// (that of the thread's current context), which glReadPixels then reads as RGBA bytes.
package host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class GpuRenderer extends ShadowEGL14 {
    /** Window surfaces by their EGL surface (Robolectric gives every EGL surface the same handle). */
    private static final Map<EGLSurface, Window> windows = Collections.synchronizedMap(new IdentityHashMap<>());

    private static class Window {
        final Surface surface;
        volatile long presentationTimeNs = -1;

        Window(Surface surface) {
            this.surface = surface;
        }
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        if (window instanceof Surface) {
            windows.put(surface, new Window((Surface) window));
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Window window = windows.get(surface);
        if (window != null) {
            ScreenCompositor.queueFrame(window.surface,
                    window.presentationTimeNs >= 0 ? window.presentationTimeNs : System.nanoTime());
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface);
        return true;
    }

    @Implements(EGLExt.class)
    public static class PresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanoseconds) {
            Window window = windows.get(surface);
            if (window != null) {
                window.presentationTimeNs = nanoseconds;
            }
            return true;
        }
    }

    /** Robolectric's GLES20, whose framebuffer holds the colour last cleared to, on each thread. */
    @Implements(GLES20.class)
    public static class Clear extends ShadowGLES20 {
        private static final ThreadLocal<byte[]> clearColour = ThreadLocal.withInitial(() -> new byte[4]);
        private static final ThreadLocal<byte[]> framebuffer = ThreadLocal.withInitial(() -> new byte[4]);

        @Implementation
        protected static void glClearColor(float red, float green, float blue, float alpha) {
            float[] rgba = {red, green, blue, alpha};
            for (int i = 0; i < 4; i++) {
                clearColour.get()[i] = (byte) Math.round(Math.max(0f, Math.min(1f, rgba[i])) * 255);
            }
        }

        @Implementation
        protected static void glClear(int mask) {
            if ((mask & GLES20.GL_COLOR_BUFFER_BIT) != 0) {
                framebuffer.set(clearColour.get().clone());
            }
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            if (format == GLES20.GL_RGBA && type == GLES20.GL_UNSIGNED_BYTE) {
                ByteBuffer out = ((ByteBuffer) pixels).duplicate();
                for (int i = 0; i < width * height; i++) {
                    out.put(framebuffer.get());
                }
            }
        }
    }
}
