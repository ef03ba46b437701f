/*
 * Draws a decoration fed by a bitmap pool; each spare bitmap the pool hands out is uploaded as a
 * new texture, so the picture can change between frames.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.decoration.util.BitmapPool;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

public class BitmapProviderDecoration extends Decoration<BitmapPool> {

    private Bitmap bitmap;

    @Override
    public boolean isInvalid() {
        return config.source.isReleased();
    }

    @Override
    public boolean needsTexture() {
        // Replaces the per-thread flag, so draw reloads whenever a spare bitmap exists;
        // loadTextures relies on this call having just set the bitmap.
        bitmap = config.source.obtainSpareBitmap();
        return bitmap != null;
    }

    @Override
    int[] loadTextures(Size size) {
        int texture = BufferUtils.loadTexture(bitmap);
        config.source.releaseBitmap(bitmap);
        bitmap = null;
        return new int[]{texture};
    }
}
