package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.tordefen.screenrecorder.screen.recorder.media.MediaSdk;

/**
 * Bitmap decoding at a needed size, copying and resource sizes for the media engine.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /** A copy of the bitmap in ARGB_8888, or null for none. */
    public static Bitmap copy(Bitmap source, boolean mutable) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        return source.copy(Bitmap.Config.ARGB_8888, mutable);
    }

    /**
     * Decodes the image file, subsampled by a power of two while it stays at least width x
     * height; null when it can't be decoded.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the image file at width x height (or its own size for a side that is not positive),
     * never larger than maxWidth x maxHeight, keeping its aspect ratio; null when it can't be
     * decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height, int maxWidth, int maxHeight) {
        Bitmap decoded = decodeBitmap(path, width, height);
        if (decoded == null) {
            return null;
        }
        int targetWidth = width > 0 ? width : decoded.getWidth();
        int targetHeight = height > 0 ? height : decoded.getHeight();
        float scale = Math.min(targetWidth / (float) decoded.getWidth(), targetHeight / (float) decoded.getHeight());
        if (maxWidth > 0) {
            scale = Math.min(scale, maxWidth / (float) decoded.getWidth());
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, maxHeight / (float) decoded.getHeight());
        }
        int w = Math.max(1, Math.round(decoded.getWidth() * scale));
        int h = Math.max(1, Math.round(decoded.getHeight() * scale));
        if (w == decoded.getWidth() && h == decoded.getHeight()) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, w, h, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /** The intrinsic size of a drawable resource; 0 x 0 when it has none. */
    public static Size getResourceSize(int resId) {
        Drawable drawable = MediaSdk.getContext().getResources().getDrawable(resId);
        return new Size(Math.max(drawable.getIntrinsicWidth(), 0), Math.max(drawable.getIntrinsicHeight(), 0));
    }

    private static int sampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (srcWidth / (sample * 2) >= reqWidth && srcHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }
}
