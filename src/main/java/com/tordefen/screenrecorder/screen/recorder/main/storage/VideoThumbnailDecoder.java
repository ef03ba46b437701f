/*
 * A Glide video frame decoder that first asks ThumbnailGrabber for a frame and falls back to
 * Glide's VideoBitmapDecoder when that yields no bitmap.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.ThumbnailGrabber;

import java.io.IOException;

public class VideoThumbnailDecoder extends VideoBitmapDecoder {
    private final BitmapPool bitmapPool;

    public VideoThumbnailDecoder(BitmapPool bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public Resource<Bitmap> decode(ParcelFileDescriptor imageParcelFileDescriptor, int outWidth, int outHeight, Options options) {
        try {
            // Requests the frame at time 0, scaled to the target size.
            Bitmap thumbnail = ThumbnailGrabber.grabThumbnail(imageParcelFileDescriptor.getFileDescriptor(), 0L, outWidth, outHeight);
            if (thumbnail == null) {
                return super.decode(imageParcelFileDescriptor, outWidth, outHeight, options);
            } else {
                // The descriptor is closed here only on success; on the fallback path it is handed
                // to the superclass still open.
                imageParcelFileDescriptor.close();
                return BitmapResource.obtain(thumbnail, this.bitmapPool);
            }
        } catch (IOException e) {
            // This override declares no checked exceptions, so an IOException from close or from
            // the fallback decode is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
