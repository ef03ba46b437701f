package com.calrevel.nativead.template.option;

import com.calrevel.nativead.TextStyle;

/**
 * Overrides for the call-to-action button: the text options plus a background colour resource id
 * and a corner radius in pixels (-1 keeps the template's value).
 */
public class CTAButtonOptions extends TextViewOptions {

    private final int backgroundColor;
    private final int corner;

    public CTAButtonOptions(int textSize, int textColor, boolean textAllCaps, TextStyle textStyle, int backgroundColor, int corner) {
        super(textSize, textColor, textAllCaps, textStyle);
        this.backgroundColor = backgroundColor;
        this.corner = corner;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getCorner() {
        return corner;
    }
}
