/*
 * Lists the native ad template styles, each tied to a layout resource, and gives the colours, text
 * sizes and call-to-action settings for that layout. Colour and size lookups take a Context
 * because they resolve resources through ContextCompat.getColor and Resources.getDimension; style,
 * caps and corner lookups need none. Every getter switches on the constant. All but getCtaStyle
 * throw IllegalArgumentException in the default branch, so a new constant must be added to each
 * switch or those getters fail for it.
 */
package com.calrevel.nativead;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;

import com.tordefen.screenrecorder.editor.R;

/**
 * INFEED_1 differs most from the rest: it takes another background resource, white title and body
 * text, and a CTA corner of 0.
 */
public enum TemplateStyle {
    BANNER_2(R.layout.layout_native_ad_template_banner_style_2),
    INFEED_1(R.layout.layout_native_ad_template_infeed_style_1),
    INFEED_2(R.layout.layout_native_ad_template_infeed_style_2),
    INFEED_3(R.layout.layout_native_ad_template_infeed_style_3),
    INFEED_4(R.layout.layout_native_ad_template_infeed_style_4)
    ;

    /**
     * Set once by the constructor and returned by getResId() for inflating the template.
     */
    private int layoutResId;

    TemplateStyle(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public int getBackgroundColor(Context context) {
        final int backgroundColor;
        switch (this) {
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                // Resolved on each call through the given context, so the result follows that
                // context's resources.
                backgroundColor = ContextCompat.getColor(context, R.color.color_white);
                break;
            case INFEED_1:
                backgroundColor = ContextCompat.getColor(context, R.color.color_black_trans_70);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return backgroundColor;
    }

    public int getTitleTextStyle() {
        final int titleTextStyle;
        switch (this) {
            case INFEED_1:
            case INFEED_2:
            case INFEED_3:
            case BANNER_2:
                // Only INFEED_4 has a bold title; every other style keeps Typeface.NORMAL.
                titleTextStyle = Typeface.NORMAL;
                break;
            case INFEED_4:
                titleTextStyle = Typeface.BOLD;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return titleTextStyle;
    }

    public float getTitleTextSize(Context context) {
        final float titleTextSize;
        switch (this) {
            case INFEED_1:
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                // getDimension returns the value in pixels already scaled for the display, so a
                // caller applying it as a text size must treat it as a pixel size.
                titleTextSize = context.getResources().getDimension(R.dimen.ad_matrix_sp16);;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return titleTextSize;
    }

    public int getTitleColor(Context context) {
        final int titleColor;
        switch (this) {
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                titleColor = ContextCompat.getColor(context, R.color.color_black);
                break;
            case INFEED_1:
                titleColor = ContextCompat.getColor(context, R.color.color_white);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return titleColor;
    }

    public int getBodyColor(Context context) {
        final int bodyColor;
        switch (this) {
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                bodyColor = ContextCompat.getColor(context, R.color.color_grey);
                break;
            case INFEED_1:
                bodyColor = ContextCompat.getColor(context, R.color.color_white);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return bodyColor;
    }

    public float getBodyTextSize(Context context) {
        final float bodyTextSize;
        switch (this) {
            case INFEED_1:
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                bodyTextSize = context.getResources().getDimension(R.dimen.ad_matrix_sp14);;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return bodyTextSize;
    }

    /**
     * INFEED_2 and BANNER_2 keep the CTA text as given; the other three ask for all caps.
     */
    public boolean isCtaAllCap() {
        final boolean isCTAAllCap;
        switch (this) {
            case INFEED_3:
            case INFEED_4:
            case INFEED_1:
                isCTAAllCap = true;
                break;
            case INFEED_2:
            case BANNER_2:
                isCTAAllCap = false;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return isCTAAllCap;
    }

    /**
     * The number is returned as is, with no unit conversion here; the caller decides how to apply
     * it to the button.
     */
    public int getCtaCorner() {
        final int ctaCorner;
        switch (this) {
            case INFEED_2:
            case INFEED_4:
            case BANNER_2:
                ctaCorner = 6;
                break;
            case INFEED_3:
                ctaCorner = 100;
                break;
            case INFEED_1:
                ctaCorner = 0;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaCorner;
    }

    /**
     * Here the default branch shares the normal result, so this getter never throws and gives
     * Typeface.NORMAL for every constant, including ones added later.
     */
    public int getCtaStyle() {
        final int ctaStyle;
        switch (this) {
            case INFEED_1:
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
            default:
                ctaStyle = Typeface.NORMAL;
                break;
        }
        return ctaStyle;
    }

    public float getCtaSize(Context context) {
        final float ctaSize;
        switch (this) {
            case INFEED_1:
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                ctaSize = context.getResources().getDimension(R.dimen.ad_matrix_sp16);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaSize;
    }

    public int getCtaTextColor(Context context) {
        final int ctaTextColor;
        switch (this) {
            case INFEED_1:
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                ctaTextColor = ContextCompat.getColor(context, R.color.color_white);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaTextColor;
    }

    /**
     * All five styles share one CTA background, text colour and size; among the CTA getters only
     * the corner and the caps setting differ between styles.
     */
    public int getCtaBackground(Context context) {
        final int ctaBackground;
        switch (this) {
            case INFEED_1:
            case INFEED_2:
            case INFEED_3:
            case INFEED_4:
            case BANNER_2:
                ctaBackground = ContextCompat.getColor(context, R.color.color_default_cta_bg);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctaBackground;
    }

    public int getResId() {
        return layoutResId;
    }
}
