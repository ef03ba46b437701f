/*
 * Draws an image loaded from a file path, decoding it scaled to the decoration's size and capped
 * by the GL texture limit.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoration;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.util.BitmapUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.io.File;

public class FilePathDecoration extends Decoration<String> {

    /**
     * Invalid when there is no config, the path is empty, or no file exists at the path; each case
     * logs what was missing.
     */
    @Override
    public boolean isInvalid() {
        String path = config == null ? null : "image from path " + config.source;

        if (config != null && !TextUtils.isEmpty(config.source) && new File(config.source).exists()) {
            return false;
        }

        MediaLog.info("dct", "Cannot find " + (path == null ? "config" : path));

        return true;
    }

    @Override
    int[] loadTextures(Size size) {
        // If decoding fails, -1 is returned as the texture id instead of throwing.
        Bitmap bitmap = decodeBitmap(config, size);
        if (bitmap == null) {
            return new int[]{-1};
        } else {
            return new int[]{BufferUtils.loadTexture(bitmap, true)};
        }
    }

    private Bitmap decodeBitmap(DecorationItem<String> config, Size videoSize) {
        // With enabled set, width and height are fractions of the video, e.g. 0.25 on a 1280-wide
        // video asks for 320 pixels; the int casts truncate.
        float configWidth = config.enabled ? config.width * videoSize.getWidth() : config.width;
        float configHeight = config.enabled ? config.height * videoSize.getHeight() : config.height;

        // The same maximum texture size bounds both the width and the height.
        int maxSize = BufferUtils.getMaxTextureSize();
        Bitmap bitmap = BitmapUtil.decodeScaledBitmap(config.source, (int) configWidth, (int) configHeight, maxSize, maxSize);
        if (bitmap != null) {
            Log.i("dct", "config size:" + configWidth + "x" + configHeight
                    + " maxSize:" + maxSize
                    + " bmp size:" + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        return bitmap;
    }
}
