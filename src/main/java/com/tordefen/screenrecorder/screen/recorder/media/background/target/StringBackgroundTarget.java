/*
 * Treats the config's String as an image path, decodes it through BitmapUtil at the view's width
 * and height, and uploads the result as the background texture.
 */
package com.tordefen.screenrecorder.screen.recorder.media.background.target;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.util.BitmapUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

class StringBackgroundTarget extends BackgroundTarget<String> {
    StringBackgroundTarget() {}

    @Override
    int[] createTexture(Size viewSize) {
        Bitmap bitmap = decodeBitmap(config.value, viewSize);
        // An empty path, or a null result from BitmapUtil.decodeBitmap, gives -1 as the id instead
        // of a loaded texture.
        return (bitmap == null ? new int[]{-1} : new int[]{BufferUtils.loadTexture(bitmap, true)});
    }

    private Bitmap decodeBitmap(String path, Size viewSize) {
        return TextUtils.isEmpty(path) ? null : BitmapUtil.decodeBitmap(path, viewSize.getWidth(), viewSize.getHeight());
    }

    @Override
    public void release() {
        super.release();
    }
}
