// Stand-in for what a device gives a TextureView and the host (Robolectric) has not: its
// SurfaceTexture, which a device's TextureView makes as it is first drawn with hardware acceleration.
// Here, laid out in its window, the view gets a SurfaceTexture of its size (its listener's
// onSurfaceTextureAvailable); Android's own TextureView then tells its listener of each size change
// (onSurfaceTextureSizeChanged) and, as the view leaves its window, of the texture's destruction
// (onSurfaceTextureDestroyed). Nothing is drawn into the texture.
package host;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class TextureViewSurface extends ShadowTextureView {
    @RealObject
    private TextureView view;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::laidOut;

    @Filter(methodName = "onAttachedToWindow", order = Filter.Order.AFTER)
    protected void attached() {
        view.getViewTreeObserver().addOnGlobalLayoutListener(layout);
    }

    @Filter(methodName = "onDetachedFromWindowInternal")
    protected void detached() {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
    }

    private void laidOut() {
        if (!view.isAvailable() && view.getWidth() > 0 && view.getHeight() > 0) {
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
            view.setSurfaceTexture(texture);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
            }
        }
    }
}
