// Stand-in for what a device gives a VideoView and the host (Robolectric) has not: the surface of
// its SurfaceView. Robolectric's VideoView keeps state of its own and reaches no MediaPlayer, and its
// SurfaceView holder calls back nothing; here Android's own VideoView runs, on the host's MediaPlayer
// (Mp4Reader.Player), and, as the window manager does, the view laid out in its window has its surface
// created (the holder's callbacks get surfaceCreated, then surfaceChanged with the view's size),
// changed as that size changes, and destroyed as the view leaves its window.
package host;

import android.view.SurfaceHolder;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(VideoView.class)
public class VideoViewSurface extends ShadowSurfaceView {
    @RealObject
    private VideoView view;
    private boolean hasSurface;
    private int width;
    private int height;
    private final View.OnLayoutChangeListener layout = (v, l, t, r, b, oldL, oldT, oldR, oldB) -> laidOut();
    private final View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            view.removeOnLayoutChangeListener(layout);
            view.removeOnAttachStateChangeListener(this);
            if (hasSurface) {
                hasSurface = false;
                for (SurfaceHolder.Callback callback : new ArrayList<>(getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(getFakeSurfaceHolder());
                }
            }
        }
    };

    @Filter(methodName = "onAttachedToWindow", order = Filter.Order.AFTER)
    protected void attached() {
        view.addOnLayoutChangeListener(layout);
        view.addOnAttachStateChangeListener(detach);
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
}
