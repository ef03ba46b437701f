/*
 * Creates the Decoration subclass that matches the runtime type of an item's source, then attaches
 * the item as its config.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoration;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source.DecorationSource;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source.TextStyle;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.decoration.util.BitmapPool;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

public class DecorationSelector {
    public static Decoration<?> create(DecorationItem<?> item) {
        // A null item or source logs an error and returns null; a source of any unlisted type also
        // returns null, without logging.
        if (item == null || item.source == null) {
            MediaLog.error("DecorationTargetSelector", "selectScreenDecoration config error");
            return null;
        }
        Decoration dt = null;
        // The first matching instanceof wins; a String source is treated as a file path, and
        // DecorationSource is checked last.
        if (item.source instanceof Bitmap) {
            dt = new BitmapDecoration();
        } else if (item.source instanceof TextStyle) {
            dt = new TextDecoration();
        } else if (item.source instanceof BitmapPool) {
            dt = new BitmapProviderDecoration();
        } else if (item.source instanceof String) {
            dt = new FilePathDecoration();
        } else if (item.source instanceof DecorationSource) {
            dt = new ShapeDecoration();
        }

        // setConfig cannot throw here, because the null checks above have already passed.
        if (dt != null) {
            //noinspection unchecked
            dt.setConfig(item);
        }
        return dt;
    }
}
