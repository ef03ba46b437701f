/*
 * A Glide BitmapTransformation that outputs a square bitmap with rounded corners. Its side is the
 * shorter edge of the source, and the source is painted through a clamped BitmapShader from its
 * top-left corner. The configured radius is given in target-size units and scaled to the
 * source-size output.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class RoundedCornerTransform extends BitmapTransformation {
    /**
     * Radius in the units of the requested target size; roundBitmap rescales it to the output
     * bitmap.
     */
    private float cornerRadius = 0;

    public RoundedCornerTransform(Context context, int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        // Glide calls this with the requested output size, which is used only to scale the radius;
        // the returned bitmap is square at the source's short edge.
        return roundBitmap(pool, bitmap, outWidth, outHeight);
    }

    private Bitmap roundBitmap(BitmapPool pool, Bitmap source, int width, int height) {
        if (source == null) {
            return null;
        }

        // For a 400x300 source, size is 300, so the output is 300x300 and only the top-left
        // 300x300 area of the source is drawn.
        int size = Math.min(source.getWidth(), source.getHeight());
        float ratio = Math.min(width, height);
        // ratio is a float, so this is float division: a radius of 10 with a 150x150 target and
        // size 300 gives r = 10 * (300 / 150.0) = 20.
        float r = cornerRadius * (size / ratio);

        // The output bitmap is taken from Glide's pool, in ARGB_8888 so the pixels outside the
        // rounded corners can be transparent.
        Bitmap output = pool.get(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        // CLAMP on both axes means a source smaller than the rect in either direction is filled by
        // repeating its edge pixels.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0f, 0f, size, size);
        canvas.drawRoundRect(rectF, r, r, paint);
        return output;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }
}
