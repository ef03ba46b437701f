/*
 * Draws the drawable resource named by the Integer in the config into a new bitmap and uploads
 * that bitmap as the background texture.
 */
package com.tordefen.screenrecorder.screen.recorder.media.background.target;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.tordefen.screenrecorder.screen.recorder.media.MediaSdk;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.util.BitmapUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

class ResourceBackgroundTarget extends BackgroundTarget<Integer> {

    @Override
    int[] createTexture(Size viewSize) {
        Bitmap bitmap = renderResource(config, viewSize);
        // A null bitmap gives -1 as the id instead of a loaded texture.
        return (bitmap == null ? new int[]{-1} : new int[]{BufferUtils.loadTexture(bitmap, true)});
    }

    private static Bitmap renderResource(TimedFrame<Integer> config,
                                         Size viewSize) {
        // Each side of the bitmap is the smaller of the view and the resource, and the drawable is
        // stretched to fill it. For example, a 1080x1920 view and a 2000x500 resource give a
        // 1080x500 bitmap.
        Size size = BitmapUtil.getResourceSize(config.value);
        int width = Math.min(viewSize.getWidth(),size.getWidth());
        int height = Math.min(viewSize.getHeight(), size.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = MediaSdk.getContext().getResources().getDrawable(config.value);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void release() {
       super.release();
    }
}
