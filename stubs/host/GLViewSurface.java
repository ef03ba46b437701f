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
import android.view.View;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

@Implements(GLSurfaceView.class)
public class GLViewSurface extends ShadowGLSurfaceView {
    @RealObject
    private GLSurfaceView view;
    private final ViewSurface surface = new ViewSurface();
    private final View.OnLayoutChangeListener layout =
            (v, l, t, r, b, oldL, oldT, oldR, oldB) -> surface.laidOut(view, getFakeSurfaceHolder());

    @Filter(methodName = "onAttachedToWindow", order = Filter.Order.AFTER)
    protected void attached() {
        view.addOnLayoutChangeListener(layout);
    }

    /** Before the view's GL thread ends, its surface is destroyed. */
    @Filter(methodName = "onDetachedFromWindow")
    protected void detached() {
        view.removeOnLayoutChangeListener(layout);
        surface.destroyed(getFakeSurfaceHolder());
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
