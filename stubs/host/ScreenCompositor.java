// Stand-in for the device's display compositor (SurfaceFlinger), which the host (Robolectric) has
// not. A virtual display made onto a Surface gets the screen composed into it as it is made, then at
// each of the display's frames (its refresh rate, by the device's clock) until it is released; and
// a frame queued onto a Surface (here, by GpuRenderer's swapBuffers, or by a video decoder that
// renders an output buffer, DeviceCodecs) reaches the Surface's consumer: a SurfaceTexture is told
// that a frame is available, a video encoder's input surface encodes it (DeviceCodecs), a media
// recorder's surface records it (FileWritingMediaRecorder), and an ImageReader's surface takes it as
// Robolectric's reader takes a frame drawn onto that surface: an image of the reader's size and
// format (one plane, its pixels blank) to acquire, the reader's listener called. Robolectric's
// native-graphics reader gives no image on this SDK, so its plain reader serves in both graphics
// modes, its images given their plane here. Nothing is drawn. With Robolectric's native graphics a
// Surface keeps no link to its SurfaceTexture but the texture's name, so the compositor knows each
// SurfaceTexture made; and such a Surface has no buffer, so here its lockCanvas gives a canvas on a
// bitmap of the texture's buffer size, and its unlockCanvasAndPost queues the drawn frame onto the
// Surface.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(VirtualDisplay.class)
public class ScreenCompositor {
    @RealObject
    private VirtualDisplay virtualDisplay;
    private volatile boolean released;

    @Implementation
    protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token,
                                   Surface surface) {
        Shadow.invokeConstructor(VirtualDisplay.class, virtualDisplay,
                ClassParameter.from(DisplayManagerGlobal.class, global), ClassParameter.from(Display.class, display),
                ClassParameter.from(IVirtualDisplayCallback.class, token), ClassParameter.from(Surface.class, surface));
        if (surface != null) {
            queueFrame(surface, System.nanoTime());
        }
        composeNext(Math.round(1000 / display.getRefreshRate()));
    }

    /** The screen is composed into the display at each of its frames, by the device's clock, until it is released. */
    private void composeNext(long intervalMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!released) {
                if (virtualDisplay.getSurface() != null) {
                    queueFrame(virtualDisplay.getSurface(), System.nanoTime());
                }
                composeNext(intervalMs);
            }
        }, intervalMs);
    }

    @Implementation
    protected void release() {
        released = true;
        reflector(VirtualDisplayReflector.class, virtualDisplay).release();
    }

    /** A frame queued onto the surface at the given time reaches the surface's consumer. */
    static void queueFrame(Surface surface, long timeNs) {
        DeviceCodecs.InputSurfaceCodec codec = DeviceCodecs.InputSurfaceCodec.of(surface);
        if (codec != null) {
            codec.frameDrawn(timeNs / 1000);
            return;
        }
        FileWritingMediaRecorder recorder = FileWritingMediaRecorder.of(surface);
        if (recorder != null) {
            recorder.frameDrawn();
            return;
        }
        if (ImageConsumer.surfaces.containsKey(surface)) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return;
        }
        Object shadow = Shadow.extract(surface);
        SurfaceTexture texture = shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture()
                : FrameConsumer.named(ReflectionHelpers.getField(surface, "mName"));
        if (texture != null) {
            reflector(SurfaceTextureReflector.class).postEventFromNative(new WeakReference<>(texture));
        }
    }

    /** SurfaceTexture, each known to the compositor by its name. */
    @Implements(SurfaceTexture.class)
    public static class FrameConsumer extends ShadowSurfaceTexture {
        private static final Map<SurfaceTexture, Boolean> textures = Collections.synchronizedMap(new WeakHashMap<>());
        private int bufferWidth = 1;
        private int bufferHeight = 1;

        @Implementation
        protected void nativeSetDefaultBufferSize(int width, int height) {
            bufferWidth = width;
            bufferHeight = height;
        }

        @Implementation
        protected void nativeInit(boolean isDetached, int texName, boolean singleBufferMode,
                                  WeakReference<SurfaceTexture> weakSelf) {
            textures.put(weakSelf.get(), true);
        }

        static SurfaceTexture named(String name) {
            synchronized (textures) {
                for (SurfaceTexture texture : textures.keySet()) {
                    if (texture.toString().equals(name)) {
                        return texture;
                    }
                }
            }
            return null;
        }
    }

    /** ImageReader (Robolectric's plain one), each one's surface known to the compositor. */
    @Implements(value = ImageReader.class, isInAndroidSdk = false)
    public static class ImageConsumer extends ShadowImageReader {
        private static final Map<Surface, Boolean> surfaces = Collections.synchronizedMap(new WeakHashMap<>());

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            surfaces.put(surface, true);
            return surface;
        }
    }

    /** An ImageReader's image: one plane of the image's size and format, its pixels blank. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ImagePlanes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        @ClassName("android.media.ImageReader$SurfaceImage$SurfacePlane[]")
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            PixelFormat pixel = new PixelFormat();
            PixelFormat.getPixelFormatInfo(image.getFormat(), pixel);
            int rowStride = image.getWidth() * pixel.bytesPerPixel;
            Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, rowStride),
                    ClassParameter.from(int.class, pixel.bytesPerPixel),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(rowStride * image.getHeight()))));
            return planes;
        }
    }

    /** A Surface made from a SurfaceTexture, under Robolectric's native graphics. */
    @Implements(value = Surface.class, shadowPicker = CanvasSurface.Picker.class, isInAndroidSdk = false)
    public static class CanvasSurface extends ShadowNativeSurface {
        @RealObject
        private Surface surface;

        private SurfaceTexture texture() {
            return FrameConsumer.named(ReflectionHelpers.getField(surface, "mName"));
        }

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            SurfaceTexture texture = texture();
            if (texture == null) {
                return reflector(SurfaceReflector.class, surface).lockCanvas(dirty);
            }
            FrameConsumer buffer = Shadow.extract(texture);
            return new Canvas(Bitmap.createBitmap(buffer.bufferWidth, buffer.bufferHeight, Bitmap.Config.ARGB_8888));
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            if (texture() == null) {
                super.unlockCanvasAndPost(canvas);
            } else {
                queueFrame(surface, System.nanoTime());
            }
        }

        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(ShadowSurface.class, CanvasSurface.class);
            }
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockCanvas(Rect dirty);
    }

    @ForType(VirtualDisplay.class)
    interface VirtualDisplayReflector {
        @Direct
        void release();
    }

    @ForType(SurfaceTexture.class)
    interface SurfaceTextureReflector {
        @Static
        void postEventFromNative(WeakReference<SurfaceTexture> weakSelf);
    }
}
