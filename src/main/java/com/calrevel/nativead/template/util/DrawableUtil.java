package com.calrevel.nativead.template.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public final class DrawableUtil {

    private DrawableUtil() {
    }

    /**
     * A rounded background in the given colour, a darker shade of it while pressed.
     */
    public static Drawable makeSelector(int color, int corner) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, rounded(darker(color), corner));
        selector.addState(new int[]{}, rounded(color, corner));
        return selector;
    }

    private static GradientDrawable rounded(int color, int corner) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(corner);
        return drawable;
    }

    private static int darker(int color) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f), (int) (Color.blue(color) * 0.8f));
    }
}
