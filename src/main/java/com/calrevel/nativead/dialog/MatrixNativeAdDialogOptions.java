/*
 * Holds the styling choices for the native ad dialog: title, body and call-to-action options, a
 * background color resource and the DialogStyle. The nested Builder gathers them, and build()
 * copies them once into a new options object. MatrixNativeAdDialog reads them when its ad loads.
 */
package com.calrevel.nativead.dialog;

import android.support.annotation.NonNull;

import com.calrevel.nativead.template.option.CTAButtonOptions;
import com.calrevel.nativead.template.option.TextViewOptions;

public class MatrixNativeAdDialogOptions {

    private TextViewOptions titleOptions;
    private TextViewOptions bodyOptions;
    private CTAButtonOptions ctaOptions;
    /**
     * A color resource id, or -1 when unset, in which case the DialogStyle's background is used.
     */
    private int backgroundColor;
    /**
     * Required: the dialog's setup throws when this is null.
     */
    private DialogStyle dialogStyle;

    public MatrixNativeAdDialogOptions(Builder builder){
        this.titleOptions = builder.titleOptions;
        this.bodyOptions = builder.bodyOptions;
        this.ctaOptions = builder.ctaOptions;
        this.backgroundColor = builder.backgroundColor;
        this.dialogStyle = builder.dialogStyle;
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

    public DialogStyle getDialogStyle() {
        return dialogStyle;
    }

    public TextViewOptions getTitleOptions() {
        return titleOptions;
    }

    public static class Builder{
        private int backgroundColor;
        private DialogStyle dialogStyle;
        private TextViewOptions titleOptions;
        private TextViewOptions bodyOptions;
        private CTAButtonOptions ctaOptions;

        public Builder(){
            // -1 marks the background as unset; the option fields stay null, which the dialog
            // treats as unset, but dialogStyle must still be set.
            backgroundColor = -1;
        }

        public MatrixNativeAdDialogOptions build(){
            return new MatrixNativeAdDialogOptions(this);
        }

        /**
         * Takes a color resource id, which the dialog later resolves with ContextCompat.getColor,
         * not a color int.
         */
        public Builder setBackgroundColor(@NonNull int color){
            this.backgroundColor = color;

            return this;
        }

        public Builder setBodyOptions(@NonNull TextViewOptions options){
            this.bodyOptions = options;

            return this;
        }

        public Builder setCtaOptions(@NonNull CTAButtonOptions options){
            this.ctaOptions = options;

            return this;
        }

        public Builder setDialogStyle(@NonNull DialogStyle style){
            this.dialogStyle = style;

            return this;
        }

        public Builder setTitleOptions(@NonNull TextViewOptions options){
            this.titleOptions = options;

            return this;
        }
    }
}
