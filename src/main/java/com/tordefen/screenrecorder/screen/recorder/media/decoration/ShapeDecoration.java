/*
 * Draws a decoration whose source renders its own bitmap for the given video size; that bitmap is
 * uploaded as the only texture each time draw needs one.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source.DecorationSource;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

class ShapeDecoration extends Decoration<DecorationSource> {
    @Override
    int[] loadTextures(Size size) {
        Bitmap bitmap = config.source.renderBitmap(size);
        return new int[]{BufferUtils.loadTexture(bitmap, true)};
    }

}
