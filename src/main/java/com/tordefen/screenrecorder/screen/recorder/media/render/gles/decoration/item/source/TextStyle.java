/*
 * Plain holder of text rendering settings, namely text, size, colour, shadow, typeface and a
 * keepRatio flag, with a toString for logging.
 */
package com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.source;

import android.graphics.Typeface;

public class TextStyle {

    public boolean keepRatio;
    public String text;
    public float textSize;
    public int color;
    public boolean shadowEnabled;
    public float shadowRadius;
    public Typeface typeface;

    /**
     * The typeface is left out of this string.
     */
    @Override
    public String toString() {
        return "Text(" + text
                + " size:" + textSize
                + " color:" + color
                + " hasShadow:" + shadowEnabled
                + " shadowRadius:" + shadowRadius
                + " ratio:" + keepRatio + ")";
    }

}
