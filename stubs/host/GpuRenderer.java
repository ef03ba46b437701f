// Stand-in for the device's GPU driver (EGL), which the host (Robolectric) has not. Robolectric's
// EGL14 and GLES20 shadows make a renderer that draws nothing; this adds what a window surface on
// a Surface does with a drawn frame: swapBuffers queues it onto that Surface (ScreenCompositor), at
// the presentation time set for it (EGLExt), else at the time of the swap.
package host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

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
}
