/*
 * Abstract source that renders a decoration's content into a Bitmap for a requested target size.
 */
package com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

public abstract class DecorationSource {
    public abstract Bitmap renderBitmap(Size targetSize);
}
