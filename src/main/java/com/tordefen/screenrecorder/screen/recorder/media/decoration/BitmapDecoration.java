/*
 * Draws a decoration whose source is an in-memory Bitmap, uploading that bitmap as its single
 * texture when draw asks for one.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

class BitmapDecoration extends Decoration<Bitmap> {
    @Override
    int[] loadTextures(Size size) {
        return new int[]{BufferUtils.loadTexture(config.source)};
    }

    @Override
    public void release() {
        super.release();
    }
}
