/*
 * Loads the Roboto Light and Regular typefaces from assets on first request and keeps them in
 * static fields, so each is created once and shared by all callers.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.font;

import android.content.Context;
import android.graphics.Typeface;

public class FontCache {
    private static Typeface lightTypeface;
    private static Typeface regularTypeface;

    /**
     * Style 1 gives Light; 2 and any other value give Regular. The context is used only the first
     * time each typeface is loaded.
     */
    public static Typeface getTypeface(Context context, int fontStyle) {
        switch (fontStyle) {
            case 2:
                if (regularTypeface == null) {
                    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                }
                return regularTypeface;
            case 1:
                if (lightTypeface == null) {
                    lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                }
                return lightTypeface;
            default:
                if (regularTypeface == null) {
                    regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                }
                return regularTypeface;
        }
    }
}
