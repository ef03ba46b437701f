// Stand-in for what a device gives a GLSurfaceView and the host (Robolectric) has not: the view's
// surface and the GPU (EGL) behind its GL thread. Robolectric's SurfaceView holder calls back
// nothing, so here, as the window manager does, a GLSurfaceView laid out in its window has its
// surface created (the holder's callbacks get surfaceCreated, then surfaceChanged with the view's
// size), changed as the view's size changes, and destroyed as the view leaves its window. The
// view's own GL thread (Android's, on a thread of its own) then gives its renderer
// onSurfaceCreated, onSurfaceChanged and onDrawFrame for each requested render; its EGL (EglHelper)
// has a context and a window surface that take every call and draw nothing.
package host;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

@Implements(GLSurfaceView.class)
public class GLViewSurface extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private boolean hasSurface;
    private int width;
    private int height;
    private final View.OnLayoutChangeListener layout = (v, l, t, r, b, oldL, oldT, oldR, oldB) -> laidOut();

    @Filter(methodName = "onAttachedToWindow", order = Filter.Order.AFTER)
    protected void attached() {
        view.addOnLayoutChangeListener(layout);
    }

    /** Before the view's GL thread ends, its surface is destroyed. */
    @Filter(methodName = "onDetachedFromWindow")
    protected void detached() {
        view.removeOnLayoutChangeListener(layout);
        if (hasSurface) {
            hasSurface = false;
            for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(getFakeSurfaceHolder());
            }
        }
    }

    /** Laid out in its window, the view has its surface, of the view's size. */
    private void laidOut() {
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        if (!hasSurface) {
            hasSurface = true;
            width = -1;
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (view.getWidth() != width || view.getHeight() != height) {
            width = view.getWidth();
            height = view.getHeight();
            holder.emitSurfaceChanged(holder.getRequestedFormat(), width, height);
        }
    }

    /** The GL thread's EGL: a context and a window surface that draw nothing. */
    @Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
    public static class Egl {
        @Implementation
        protected void start() {
        }

        @Implementation
        protected boolean createSurface() {
            return true;
        }

        @Implementation
        protected GL createGL() {
            return null;
        }

        @Implementation
        protected int swap() {
            return EGL10.EGL_SUCCESS;
        }
    }
}
