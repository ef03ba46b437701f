/*
 * Uploads the Bitmap held as the config's source as this target's texture through
 * BufferUtils.loadTexture; release defers to the base class.
 */
package com.tordefen.screenrecorder.screen.recorder.media.timeline.render.target;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

public class BitmapTarget extends RenderTarget<Bitmap> {

    @Override
    int[] createTexture(Size viewSize) {
        return new int[]{BufferUtils.loadTexture(config.source)};
    }

    @Override
    public void release() {
        super.release();
    }
}
