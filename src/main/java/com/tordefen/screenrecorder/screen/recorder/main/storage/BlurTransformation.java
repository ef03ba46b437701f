/*
 * Glide bitmap transformation that blurs the image through BlurUtils with a fixed radius and
 * scale, then fits the result into the requested output size. Radius and scale also feed the disk
 * cache key, so instances with different settings cache separately.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tordefen.screenrecorder.screen.recorder.utils.image.blur.BlurConfig;
import com.tordefen.screenrecorder.screen.recorder.utils.image.blur.BlurUtils;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {

    private Context context;
    private int radius = 1;
    private int scale = 7;

    public BlurTransformation(Context applicationContext, int radius, int scale) {
        this.context = applicationContext.getApplicationContext();
        this.radius = radius;
        this.scale = scale;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return blurBitmap(pool, toTransform, outWidth, outHeight);
    }

    private Bitmap blurBitmap(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        if (bitmap != null) {
            BlurConfig config = new BlurConfig();
            config.width = bitmap.getWidth();
            config.height = bitmap.getHeight();
            config.radius = radius;
            config.scale = scale;
            // BlurConfig takes the source dimensions plus the configured radius and scale; a null
            // result from BlurUtils makes the method return null.
            Bitmap newBitmap = BlurUtils.blur(context, bitmap,
                    config);
            if (newBitmap != null) {
                Bitmap result = TransformationUtils.fitCenter(pool, newBitmap, outWidth, outHeight);
                // fitCenter may hand back its input when no resize is needed, so the intermediate
                // bitmap is recycled only when a different one was produced.
                if (newBitmap != result) {
                    newBitmap.recycle();
                }
                return result;
            }
        }
        return null;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Radius 1 and scale 7 give a key ending ".1.7"; changing either value gives a distinct
        // cache entry.
        messageDigest.update((BlurTransformation.class.getName() + "." + radius + "." + scale)
                .getBytes(Key.CHARSET));
    }
}
