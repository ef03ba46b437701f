/*
 * Lists the styles for native ads shown in a dialog, each tied to a layout resource, and gives the
 * colours, sizes and call-to-action settings for it. Every getter switches on the constant and
 * throws IllegalArgumentException in the default branch, so a constant added later must be handled
 * in each switch. Colour and size getters resolve resources through the given Context; the rest
 * need none.
 */
package com.calrevel.nativead.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.tordefen.screenrecorder.editor.R;

public enum DialogStyle {
    DIALOG_1(R.layout.layout_native_ad_template_dialog_style_2),
    /**
     * DIALOG_2 reuses the infeed style 4 layout. Its bold title and CTA corner of 6 match what
     * TemplateStyle.INFEED_4 returns for that same layout.
     */
    DIALOG_2(R.layout.layout_native_ad_template_infeed_style_4),;

    private int layoutResId;
    DialogStyle(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Gives the layout resource to inflate for this style.
     */
    public int getResId() {
        return layoutResId;
    }

    /**
     * Title style and CTA corner are the only settings where the two dialog styles differ; every
     * other getter returns the same resource or value for both.
     */
    public int getBackgroundColor(Context context) {
        final int backgroundColor;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                backgroundColor = ContextCompat.getColor(context, R.color.color_white);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return backgroundColor;
    }

    public int getCtaStyle() {
        final int ctaStyle;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                ctaStyle = Typeface.NORMAL;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaStyle;
    }

    public int getCtaBackground(Context context) {
        final int ctaBackground;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                ctaBackground = ContextCompat.getColor(context, R.color.color_default_cta_bg);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaBackground;
    }

    /**
     * The value is returned with no unit conversion; the caller applies it to the button itself.
     */
    public int getCtaConner() {
        final int ratio;
        switch (this) {
            case DIALOG_1:
                ratio = 0;
                break;
            case DIALOG_2:
                ratio = 6;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ratio;
    }

    public int getCtaTextColor(Context context) {
        final int ctaTextColor;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                ctaTextColor = ContextCompat.getColor(context, R.color.color_white);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaTextColor;
    }

    /**
     * Both dialog styles ask for all-caps CTA text, unlike TemplateStyle, where INFEED_2 and
     * BANNER_2 do not.
     */
    public boolean isCtaAllCap() {
        final boolean isCTAAllCap;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                isCTAAllCap = true;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return isCTAAllCap;
    }

    public float getCtaSize(Context context) {
        final float ctaSize;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                // getDimension yields pixels scaled for the display, so callers must apply it as a
                // pixel size, not as sp.
                ctaSize = context.getResources().getDimension(R.dimen.ad_matrix_sp16);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaSize;
    }

    /**
     * DIALOG_2 alone gets a bold title, as TemplateStyle.INFEED_4 does for the same layout.
     */
    public int getTitleTextStyle() {
        final int textStyle;
        switch (this) {
            case DIALOG_1:
                textStyle = Typeface.NORMAL;
                break;
            case DIALOG_2:
                textStyle = Typeface.BOLD;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return textStyle;
    }

    public int getTitleColor(Context context) {
        final int titleColor;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                titleColor = ContextCompat.getColor(context, R.color.color_black);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return titleColor;
    }

    public float getTitleTextSize(Context context) {
        final float textSize;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                textSize = context.getResources().getDimension(R.dimen.ad_matrix_sp16);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return textSize;
    }

    public int getBodyColor(Context context) {
        final int bodyColor;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                bodyColor = ContextCompat.getColor(context, R.color.color_grey);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return bodyColor;
    }

    public float getBodyTextSize(Context context) {
        final float textSize;
        switch (this) {
            case DIALOG_1:
            case DIALOG_2:
                textSize = context.getResources().getDimension(R.dimen.ad_matrix_sp14);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return textSize;
    }
}
