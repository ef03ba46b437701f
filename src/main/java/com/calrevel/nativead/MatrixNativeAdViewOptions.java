/*
 * Holds the title, body and call-to-action text options plus a background colour for a native ad
 * view. The values are copied once from a Builder and read only through getters. A Builder left
 * untouched gives a white background and null for all three option objects, so readers must handle
 * null options.
 */
package com.calrevel.nativead;

import android.graphics.Color;

import com.calrevel.nativead.template.option.CTAButtonOptions;
import com.calrevel.nativead.template.option.TextViewOptions;

public final class MatrixNativeAdViewOptions {

    private TextViewOptions titleOptions;
    private CTAButtonOptions ctaOptions;
    private TextViewOptions bodyOptions;
    private int backgroundColor;

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not change
     * options already built.
     */
    public MatrixNativeAdViewOptions(Builder builder) {
        titleOptions    = builder.titleOptions;
        bodyOptions     = builder.bodyOptions;
        ctaOptions      = builder.ctaOptions;
        backgroundColor = builder.backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public TextViewOptions getBodyOptions() {
        return bodyOptions;
    }

    public CTAButtonOptions getCtaOptions() {
        return ctaOptions;
    }

    public TextViewOptions getTitleOptions() {
        return titleOptions;
    }

    public static class Builder {

        private TextViewOptions titleOptions;
        private CTAButtonOptions ctaOptions;
        private TextViewOptions bodyOptions;
        /**
         * Color.WHITE is used when setBackgroundColor is never called; the value is an ARGB int.
         */
        private int backgroundColor = Color.WHITE;

        public MatrixNativeAdViewOptions build() {
            return new MatrixNativeAdViewOptions(this);
        }

        /**
         * Each setter returns the builder so calls can be chained before build().
         */
        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setBodyOptions(TextViewOptions bodyOptions) {
            this.bodyOptions = bodyOptions;
            return this;
        }

        public Builder setCtaOptions(CTAButtonOptions ctaOptions) {
            this.ctaOptions = ctaOptions;
            return this;
        }

        public Builder setTitleOptions(TextViewOptions titleOptions) {
            this.titleOptions = titleOptions;
            return this;
        }

    }
}
