/*
 * Uploads the Bitmap held in the config as the background texture through BufferUtils.loadTexture;
 * release only runs the base release, which deletes that texture.
 */
package com.tordefen.screenrecorder.screen.recorder.media.background.target;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

class BitmapBackgroundTarget extends BackgroundTarget<Bitmap> {

    BitmapBackgroundTarget() {
    }

    @Override
    int[] createTexture(Size viewSize) {
        return new int[]{BufferUtils.loadTexture(config.value)};
    }

    @Override
    public void release() {
        super.release();
    }
}
