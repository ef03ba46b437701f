/*
 * Turns frames from an ImageReader surface into Bitmaps at a throttled rate. start creates the
 * reader, trying each pixel format in order until one is accepted, and hands its Surface to the
 * SurfaceCallback. Each image that passes the frameInterval throttle is copied, cropped by cropTop
 * and row padding, corrected for its format and passed to FrameCallback. The lock keeps release
 * from closing the reader during a read. An OutOfMemoryError while copying is reported through
 * onOutOfMemory instead of propagating.
 */
package com.tordefen.screenrecorder.screen.recorder.main.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.nio.ByteBuffer;

public class SurfaceImageReader {
    private static final String TAG = "SurfaceImageReader";

    // BGRA layout, not declared in PixelFormat
    private static final int FORMAT_BGRA_8888 = 5;

    /**
     * Tried in this order by tryFormats; formatIndex records the entry in use once a reader is
     * created.
     */
    private static int[] imageFormats = {
            PixelFormat.RGBA_8888,
            PixelFormat.RGBX_8888,
            PixelFormat.RGB_565,
            FORMAT_BGRA_8888
    };

    private final Object lock = new Object();

    private Context context;
    private ImageReader imageReader;
    private int width = -1;
    private int height = -1;
    private int formatIndex = 0;
    private int frameInterval = 100;
    private long lastCallbackTime;

    private FrameCallback frameCallback;
    private Handler callbackHandler;
    private SurfaceCallback surfaceCallback;
    private int cropTop; // rows cut off the top of each frame

    public interface SurfaceCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface FrameCallback {
        void onFrame(Bitmap bitmap);

        void onOutOfMemory();

    }

    /**
     * Runs on callbackHandler's thread, as bound when the reader is created.
     */
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Logger.info(TAG, "onImageAvailable");
            //skip frame
            if (lastCallbackTime == 0) {
                lastCallbackTime = System.currentTimeMillis();
            }
            // Too-early images are still acquired and closed so the reader's two buffers stay free
            // for later frames.
            if (System.currentTimeMillis() - lastCallbackTime < frameInterval) {
                synchronized (lock) {
                    if (SurfaceImageReader.this.imageReader != null) {
                        Image image = SurfaceImageReader.this.imageReader.acquireLatestImage();
                        if (image != null)
                            image.close();
                    }
                }
                return;
            }

            Bitmap bitmap;
            // Adding frameInterval instead of taking the current time keeps a fixed grid. With 100
            // ms and the clock set at T, images at T+60 and T+190 are dropped, while T+130 and
            // T+210 are kept. After a long gap, several following images pass until the clock
            // catches up.
            lastCallbackTime += frameInterval;
            try {
                synchronized (lock) {
                    bitmap = readBitmap();
                }
            } catch (OutOfMemoryError error){
                SurfaceImageReader.this.frameCallback.onOutOfMemory();
                return;
            }
            if (frameCallback != null && bitmap != null) {
                Logger.info(TAG, "onCallback");
                frameCallback.onFrame(bitmap);
            }
        }
    };

    public SurfaceImageReader(Context context) {
        this.context = context;
    }

    private void closeReader() {
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Resets the throttle clock, so the next image starts a new grid.
     */
    public void setFrameInterval(int interval) {
        frameInterval = interval;
        lastCallbackTime = 0;
    }

    /**
     * Only stored; the size is read when the reader is created. Non-positive values keep the
     * previous size, which starts at -1 so the display's real size is used.
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        if (width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
    }

    /**
     * The handler must be set before start, because it is bound to the listener when the reader is
     * created.
     */
    public void setCallback(FrameCallback callback, Handler handler) {
        frameCallback = callback;
        callbackHandler = handler;
    }

    /**
     * Every entry of imageFormats maps to a config; any other value yields null, which readBitmap
     * treats as no frame.
     */
    private static Bitmap.Config toBitmapConfig(int imageFormat) {

        switch (imageFormat) {
            case PixelFormat.RGBA_8888:
                return Bitmap.Config.ARGB_8888;
            case PixelFormat.RGBX_8888:
                return Bitmap.Config.ARGB_8888;
            case PixelFormat.RGB_565:
                return Bitmap.Config.RGB_565;
            case FORMAT_BGRA_8888:
                return Bitmap.Config.ARGB_8888;
        }

        return null;
    }

    // Swaps the red and blue channels in place
    private static void swapRedBlue(Bitmap bitmap) {
        // Row-major 4x5 matrix: new red takes old blue, new blue takes old red, and green and
        // alpha are kept. The bitmap is then drawn onto a canvas backed by itself.
        ColorMatrix cm = new ColorMatrix(new float[]{
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0
        });
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);

        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.save();
    }

    /**
     * Called with the lock held. Returns null when there is no reader, no image ready, or no
     * config for the format.
     */
    private Bitmap readBitmap() {
        Bitmap screenShotBitmap = null;
        if (imageReader != null) {
            long startTime = System.currentTimeMillis();

            if (formatIndex >= imageFormats.length) {
                Logger.info(TAG, "mImageFormatIndex is not exist");
                return null;
            }

            int imageFormat = imageFormats[formatIndex];
            Bitmap.Config bitmap_config = toBitmapConfig(imageFormat);
            if (bitmap_config == null) {
                Logger.info(TAG, "getBitmapConfig return null.");
                return null;
            }

            Image image = null;
            image = imageReader.acquireLatestImage();

            if (image != null) {
                int rw = image.getWidth();
                int rh = image.getHeight();

                Image.Plane[] planes = image.getPlanes();

                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();

                Bitmap raw_screen_shot_bitmap;
                // Row padding makes the raw bitmap wider than the image
                try {
                    // Example: 1080 pixels of 4 bytes padded to a rowStride of 4352 give a
                    // 1088-wide raw bitmap, since copyPixelsFromBuffer needs the full padded rows.
                    raw_screen_shot_bitmap = Bitmap.createBitmap(rowStride / pixelStride, rh, bitmap_config);
                    raw_screen_shot_bitmap.copyPixelsFromBuffer(buffer);
                } catch (OutOfMemoryError error) {
                    // The image is closed before rethrowing so its buffer returns to the reader.
                    image.close();
                    throw error;
                }
                // Closed as soon as the pixels are copied, before cropping, to free the reader's
                // buffer early.
                image.close();
                // A separate bitmap is cut only when there is padding or a top crop, dropping
                // padding columns and cropTop rows. A 1088x1920 raw bitmap from a 1080-wide image
                // with cropTop 12 gives 1080x1908.
                if(rw * pixelStride != rowStride || cropTop > 0) {
                    screenShotBitmap = Bitmap.createBitmap(raw_screen_shot_bitmap, 0, cropTop, rw, rh - cropTop);
                } else {
                    screenShotBitmap = raw_screen_shot_bitmap;
                }

                // The raw bitmap is recycled only when a separate one was cut, so the bitmap
                // returned is never the one recycled.
                if (screenShotBitmap != raw_screen_shot_bitmap) {
                    if (!raw_screen_shot_bitmap.isRecycled()) {
                        raw_screen_shot_bitmap.recycle();
                    }
                }
                // RGBX pixels carry an unused fourth byte, so alpha is turned off. BGRA pixels
                // were copied as if RGBA and need red and blue swapped.
                if (imageFormat == PixelFormat.RGBX_8888) {
                    screenShotBitmap.setHasAlpha(false);
                } else if(imageFormat == FORMAT_BGRA_8888) {
                    swapRedBlue(screenShotBitmap);
                }

                long nowTime = System.currentTimeMillis();
                Logger.info(TAG, "cost " + (nowTime - startTime) + "ms");
                return screenShotBitmap;
            }
        }
        Logger.info(TAG, "image reader is null.");

        return screenShotBitmap;
    }

    public void release() {
        // Taking the lock means closing cannot interleave with a read in the listener.
        synchronized (lock) {
            closeReader();
        }
    }

    /**
     * Size and callback handler must be set before this call; cropTop is read per frame and may
     * change later.
     */
    public void start(SurfaceCallback callback) {
        surfaceCallback = callback;
        tryFormats();
    }

    // Creates the reader with the first supported format, starting at the current index.
    private void tryFormats() {
        // An UnsupportedOperationException moves on to the next format. Any other exception, such
        // as a SecurityException rethrown by createImageReader, ends the search. If all formats
        // fail, imageReader stays null and readBitmap returns null.
        for (int i = formatIndex; i < imageFormats.length; ++i) {
            try {
                createImageReader(imageFormats[i]);
                formatIndex = i;
                break;
            } catch (UnsupportedOperationException e) {
                Logger.info(TAG, "UnsupportedOperationException, try next" + e);
            } catch (Exception ex) {
                Logger.info(TAG, "Exception, exit" + ex);
                break;
            }
        }
    }

    private void createImageReader(int imageFormat) {
        // An existing reader is kept, so a second start neither creates a new one nor calls
        // onSurfaceReady again.
        if (imageReader != null) {
            return;
        }

        try {
            int realWidth = width;
            int realHeight = height;

            // Falls back to the display's real size in pixels, including system bars.
            if (realWidth <= 0 || realHeight <= 0) {
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
                realWidth = dm.widthPixels;
                realHeight = dm.heightPixels;
            }

            // Holds at most two images at once, which is why every acquired image is closed
            // promptly.
            imageReader = ImageReader.newInstance(realWidth, realHeight, imageFormat, 2);
            imageReader.setOnImageAvailableListener(imageListener, callbackHandler);

            if (surfaceCallback != null) {
                surfaceCallback.onSurfaceReady(imageReader.getSurface());
            }
        } catch (SecurityException e) {
            Logger.error(TAG, e.getMessage());
            release();

            throw e;
        } catch (Exception e) {
            Logger.error(TAG, "Invalid image format " + imageFormat);
            release();

            throw new UnsupportedOperationException("Invalid image format " + imageFormat);
        }

    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }
}
