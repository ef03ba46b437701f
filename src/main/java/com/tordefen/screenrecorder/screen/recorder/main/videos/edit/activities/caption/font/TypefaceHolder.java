/*
 * Pairs a loaded Typeface with its path string; equality looks only at the typeface.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font;

import android.graphics.Typeface;

public class TypefaceHolder {

    @Override
    public boolean equals(final Object other) {
        // Two holders are equal when their typefaces are equal or both are null, and path is
        // ignored. Any other type falls back to Object identity equality.
        if (other instanceof TypefaceHolder) {
            final TypefaceHolder what = (TypefaceHolder)other;
            if (what != null) {
                if (typeface != null) {
                    return typeface.equals(what.typeface);
                } else if (what.typeface == null) {
                    return true;
                }
            }
            return false;
        }
        return super.equals(other);
    }

    public Typeface typeface;
    
    public String path;
}
