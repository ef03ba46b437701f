package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.c.b.s;
import com.bumptech.glide.c.d.a.t;
import com.tordefen.screenrecorder.screen.recorder.media.ThumbnailGrabber;

import java.io.IOException;

/**
 * Tries to grab a frame from the video first and falls back to the superclass decoding when none
 * is returned.
 */
public class VideoThumbnailDecoder extends t {
    private final com.bumptech.glide.c.b.a.e_2 bitmapPool;

    public VideoThumbnailDecoder(com.bumptech.glide.c.b.a.e_2 bitmapPool) {
        super(bitmapPool);
        this.bitmapPool = bitmapPool;
    }

    @Override
    public s<Bitmap> a(ParcelFileDescriptor imageParcelFileDescriptor, int outWidth, int outHeight, com.bumptech.glide.c.j options) {
        try {
            // Frame at time 0, scaled to the requested size.
            Bitmap thumbnail = ThumbnailGrabber.grabThumbnail(imageParcelFileDescriptor.getFileDescriptor(), 0L, outWidth, outHeight);
            if (thumbnail == null) {
                return super.a(imageParcelFileDescriptor, outWidth, outHeight, options);
            } else {
                // On success this method closes the descriptor itself before handing the bitmap
                // over with the pool.
                imageParcelFileDescriptor.close();
                return com.bumptech.glide.c.d.a.e_2.a(thumbnail, this.bitmapPool);
            }
        } catch (IOException e) {
            // IOException, including one from close, is rethrown unchecked because the overridden
            // signature does not declare it.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
