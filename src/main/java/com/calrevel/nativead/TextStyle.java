package com.calrevel.nativead;

/**
 * Text styles, in the order of Typeface.NORMAL, BOLD and ITALIC, so a Typeface style is an index
 * into values().
 */
public enum TextStyle {
    NORMAL,
    BOLD,
    ITALIC
}
