package com.tordefen.screenrecorder.screen.recorder.utils.image.blur;

import android.content.Context;
import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;

/** Blurs a bitmap: shrinks it by config.scale, then blurs it with config.radius. */
public class BlurUtils {

    public static Bitmap blur(Context context, Bitmap source, BlurConfig config) {
        if (source == null || config == null) {
            return null;
        }
        int scale = Math.max(1, config.scale);
        int width = Math.max(1, (config.width > 0 ? config.width : source.getWidth()) / scale);
        int height = Math.max(1, (config.height > 0 ? config.height : source.getHeight()) / scale);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap blurred = BitmapUtils.blur(small, config.radius);
        if (small != source && small != blurred) {
            small.recycle();
        }
        return blurred;
    }
}
