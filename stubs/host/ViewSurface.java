// Part of the host's SurfaceView stand-ins (GLViewSurface, VideoViewSurface): what the window
// manager does with a SurfaceView's surface. Laid out in its window, the view has its surface
// created (the holder's callbacks get surfaceCreated, then surfaceChanged with the view's size),
// changed as the view's size changes, and destroyed as the view leaves its window.
package host;

import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.util.ArrayList;

class ViewSurface {
    private boolean hasSurface;
    private int width;
    private int height;

    /** Laid out in its window, the view has its surface, of the view's size. */
    void laidOut(View view, FakeSurfaceHolder holder) {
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

    /** Leaving its window, the view's surface is destroyed. */
    void destroyed(FakeSurfaceHolder holder) {
        if (hasSurface) {
            hasSurface = false;
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
    }
}
