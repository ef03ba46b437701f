package com.calrevel.nativead.template.option;

import com.calrevel.nativead.TextStyle;

/**
 * Overrides for an ad text view. Sizes and colours are resource ids; -1 keeps the template's own
 * value, as does a null style.
 */
public class TextViewOptions {

    private final int textSize;
    private final int textColor;
    private final boolean textAllCaps;
    private final TextStyle textStyle;

    public TextViewOptions(int textSize, int textColor, boolean textAllCaps, TextStyle textStyle) {
        this.textSize = textSize;
        this.textColor = textColor;
        this.textAllCaps = textAllCaps;
        this.textStyle = textStyle;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean isTextAllCaps() {
        return textAllCaps;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }
}
