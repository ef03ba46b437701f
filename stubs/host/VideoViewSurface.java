// Stand-in for what a device gives a VideoView and the host (Robolectric) has not: the surface of
// its SurfaceView. Robolectric's VideoView keeps state of its own and reaches no MediaPlayer, and its
// SurfaceView holder calls back nothing; here Android's own VideoView runs, on the host's MediaPlayer
// (Mp4Reader.Player), and, as the window manager does, the view laid out in its window has its surface
// created (the holder's callbacks get surfaceCreated, then surfaceChanged with the view's size),
// changed as that size changes, and destroyed as the view leaves its window.
package host;

import android.view.View;
import android.widget.VideoView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(VideoView.class)
public class VideoViewSurface extends ShadowSurfaceView {
    @RealObject
    private VideoView view;
    private final ViewSurface surface = new ViewSurface();
    private final View.OnLayoutChangeListener layout =
            (v, l, t, r, b, oldL, oldT, oldR, oldB) -> surface.laidOut(view, getFakeSurfaceHolder());
    private final View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            view.removeOnLayoutChangeListener(layout);
            view.removeOnAttachStateChangeListener(this);
            surface.destroyed(getFakeSurfaceHolder());
        }
    };

    @Filter(methodName = "onAttachedToWindow", order = Filter.Order.AFTER)
    protected void attached() {
        view.addOnLayoutChangeListener(layout);
        view.addOnAttachStateChangeListener(detach);
    }
}
