/*
 * Builds and shows an alert dialog with a header, a clickable body and a slot for a native ad
 * styled from MatrixNativeAdDialogOptions. The constructor runs setupDialog. That method inflates
 * the layouts, wires the close icon and body taps to the Builder's callbacks and, when an ad
 * builder is given, builds the ad, puts itself in as its listener and starts loading. When the ad
 * loads, onAdLoaded merges the DialogStyle defaults with the options through applyOptions, styles
 * and binds the ad views, and passes each ad event on to the listener the ad had before.
 * showDialog shows the dialog and sets it up again if the first attempt left it null.
 */
package com.calrevel.nativead.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrevel.Channel;
import com.tordefen.screenrecorder.editor.R;
import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.calrevel.nativead.MatrixNativeAdMediaView;
import com.calrevel.nativead.MatrixNativeAdView;
import com.calrevel.nativead.MatrixNativeAdViewListener;
import com.calrevel.nativead.TextStyle;
import com.calrevel.nativead.template.util.DrawableUtil;

public class MatrixNativeAdDialog implements MatrixNativeAdListener {

    private Context context;
    private Dialog dialog;
    private View dialogView;
    private Builder builder;
    private MatrixNativeAd nativeAd;
    /**
     * The listener the ad carried before this dialog replaced it; every ad callback here forwards
     * to it when it is not null.
     */
    private MatrixNativeAdListener listener;

    /**
     * Resolved styling values, filled by applyOptions on each load and read straight after by
     * onAdLoaded; colors are color ints and sizes are treated as pixels.
     */
    private int backgroundColor;
    private int titleColor;
    private boolean titleAllCaps;
    private float titleTextSize;
    private TextStyle titleTextStyle;
    private int bodyColor;
    private boolean bodyAllCaps;
    private float bodyTextSize;
    private TextStyle bodyTextStyle;
    private int ctaTextColor;
    private int ctaBackgroundColor;
    private float ctaTextSize;
    private int ctaCorner;
    private boolean ctaAllCaps;
    private TextStyle ctaTextStyle;

    /**
     * Exceptions from setup, including the missing-options checks, are caught and printed, so
     * build() still returns an object whose dialog may be null; showDialog then runs setup again.
     */
    private MatrixNativeAdDialog(Builder builder) {
        try{
            this.builder = builder;
            this.context = this.builder.context;

            setupDialog();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call inflates new views and, if an ad builder is set, builds and loads a new ad, so the
     * result depends on running it once per dialog.
     */
    private void setupDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        dialogView = inflater.inflate(R.layout.layout_dialog_template, null, false);

        // Checked before anything uses the style; applyOptions later reads getDialogStyle without
        // a null check and relies on these checks.
        if(builder.templateOptions == null){
            throw new IllegalStateException("Must set MatrixNativeAdDialogOptions");
        }
        if(builder.templateOptions.getDialogStyle() == null){
            throw new IllegalStateException("Must set MatrixNativeAdDialogOptions dialogStyle");
        }

        // Views are found by resource name in the app's own package, so the host app must define
        // ids with these names; a missing one gives null and a NullPointerException on first use.
        ViewGroup adLayout = ((ViewGroup)dialogView.findViewById(context.getResources().getIdentifier("ad_placeholder", "id", context.getPackageName())));
        // The style's layout is added hidden; onAdLoaded later makes native_ad_container_layout
        // visible, so no ad content shows before loading finishes.
        View dialogStyle = inflater.inflate(builder.templateOptions.getDialogStyle().getResId(), null, false);
        dialogStyle.setVisibility(View.GONE);
        adLayout.addView(dialogStyle);

        AppCompatImageView iconCloseView = dialogView.findViewById(context.getResources().getIdentifier("iv_icon_close", "id", context.getPackageName()));
        // The close callback runs before dismissing; if it throws, the exception is caught and
        // printed and dismiss is skipped, so the dialog stays open.
        iconCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(builder != null){
                        if(builder.actionCloseListener != null){
                            builder.actionCloseListener.onActionClose();
                        }
                    }
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        View viewBody = dialogView.findViewById(context.getResources().getIdentifier("view_body", "id", context.getPackageName()));
        // Tapping the body works like the close icon but calls the enter callback instead, then
        // dismisses the dialog if it is showing.
        viewBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(builder != null){
                        if(builder.actionEnterListener != null){
                            builder.actionEnterListener.onActionEnter();
                        }
                    }
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        AppCompatImageView headerIcon = dialogView.findViewById(context.getResources().getIdentifier("iv_header_icon", "id", context.getPackageName()));
        View headerView = dialogView.findViewById(context.getResources().getIdentifier("view_header", "id", context.getPackageName()));
        AppCompatImageView bodyIcon = dialogView.findViewById(context.getResources().getIdentifier("iv_body_icon", "id", context.getPackageName()));
        TextView headerTitle = dialogView.findViewById(context.getResources().getIdentifier("tv_header_title", "id", context.getPackageName()));
        TextView bodyContent = dialogView.findViewById(context.getResources().getIdentifier("tv_body_content", "id", context.getPackageName()));

        // headerIcon, bodyIcon and headerBackgroundColor are applied even when never set, in which
        // case they are 0; the header color is a color int, unlike the options' colors, which are
        // resource ids.
        headerIcon.setImageResource(builder.headerIcon);
        headerView.setBackgroundColor(builder.headerBackgroundColor);

        bodyIcon.setImageResource(builder.bodyIcon);
        // A title color of 0 counts as unset and keeps the layout's color, so a fully transparent
        // color cannot be chosen here.
        if(builder.headerTitleColor != 0){
            headerTitle.setTextColor(builder.headerTitleColor);
        }

        if(builder.headerTitle != null){
            headerTitle.setText(builder.headerTitle);
        }


        // The String body wins when both setBodyContent overloads were used; the Spanned one
        // applies only when no String was set.
        if(builder.bodyContent != null){
            bodyContent.setText(builder.bodyContent);
        }else if(builder.bodySpanned != null){
            bodyContent.setText(builder.bodySpanned);
        }

        if(builder.adBuilder != null){

            nativeAd = builder.adBuilder.build();

            // keep the ad's own listener so events can be forwarded to it
            listener = nativeAd.getListener();

            // Must follow getListener: reading the listener afterwards would return this dialog,
            // and each forwarded event would call back into itself without end.
            nativeAd.setListener(this);

            // Loading starts only once this dialog is the listener, so onAdLoaded reaches it even
            // before the dialog is shown.
            nativeAd.load();
        }

        dialogBuilder.setView(dialogView);
        dialog = dialogBuilder.create();
    }

    /**
     * Starts from the DialogStyle's values, then overrides each one the options set. -1 marks a
     * size, color or corner as unset, null marks a text style as unset, and the all-caps flags can
     * only turn caps on. Example: title options with textSize -1 and textColor set to a color
     * resource keep the style's size and take that resource's color.
     */
    private void applyOptions(MatrixNativeAdDialogOptions templateOptions) {

        if(templateOptions != null){
            DialogStyle dialogStyle = templateOptions.getDialogStyle();

            backgroundColor = dialogStyle.getBackgroundColor(context);
            titleTextSize = dialogStyle.getTitleTextSize(context);
            titleColor = dialogStyle.getTitleColor(context);
            titleAllCaps = false;
            // The style's int is used as an index into TextStyle.values(), so it must lie within
            // the enum's range.
            titleTextStyle = TextStyle.values()[dialogStyle.getTitleTextStyle()];

            bodyTextSize = dialogStyle.getBodyTextSize(context);
            bodyColor = dialogStyle.getBodyColor(context);
            bodyAllCaps = false;
            // The body has no style getter for caps or typeface, so it starts from no caps and
            // NORMAL.
            bodyTextStyle = TextStyle.NORMAL;

            ctaTextSize = dialogStyle.getCtaSize(context);
            ctaTextColor = dialogStyle.getCtaTextColor(context);
            ctaAllCaps = dialogStyle.isCtaAllCap();
            ctaTextStyle = TextStyle.values()[dialogStyle.getCtaStyle()];
            ctaCorner = dialogStyle.getCtaConner();
            ctaBackgroundColor = dialogStyle.getCtaBackground(context);

            // Option colors and sizes are resource ids resolved here, while the style getters take
            // the context and return values already resolved.
            int color = templateOptions.getBackgroundColor();
            if(color != -1){
                this.backgroundColor = ContextCompat.getColor(context, color);
            }
            if(templateOptions.getTitleOptions() != null){
                int textSize = templateOptions.getTitleOptions().getTextSize();
                if(textSize != -1){
                    // getDimension returns pixels, which is why onAdLoaded sets text sizes with
                    // COMPLEX_UNIT_PX.
                    this.titleTextSize = context.getResources().getDimension(textSize);
                }

                int textColor = templateOptions.getTitleOptions().getTextColor();
                if(textColor != -1){
                    this.titleColor = ContextCompat.getColor(context, textColor);
                }

                if(templateOptions.getTitleOptions().isTextAllCaps()){
                    titleAllCaps = true;
                }
                TextStyle textStyle = templateOptions.getTitleOptions().getTextStyle();
                if(textStyle != null){
                    titleTextStyle = textStyle;
                }
            }
            if(templateOptions.getBodyOptions() != null){
                int textSize = templateOptions.getBodyOptions().getTextSize();
                if(textSize != -1){
                    bodyTextSize = context.getResources().getDimension(textSize);
                }
                int textColor = templateOptions.getBodyOptions().getTextColor();
                if(textColor != -1){
                    bodyColor = ContextCompat.getColor(context, textColor);
                }
                if(templateOptions.getBodyOptions().isTextAllCaps()){
                    bodyAllCaps = true;
                }
                TextStyle textStyle = templateOptions.getBodyOptions().getTextStyle();
                if(textStyle != null){
                    bodyTextStyle = textStyle;
                }
            }
            if(templateOptions.getCtaOptions() != null){
                int textSize = templateOptions.getCtaOptions().getTextSize();
                if(textSize != -1){
                    ctaTextSize = context.getResources().getDimension(textSize);
                }
                int textColor = templateOptions.getCtaOptions().getTextColor();
                if(textColor != -1){
                    ctaTextColor = ContextCompat.getColor(context, textColor);
                }
                int backgroundColor = templateOptions.getCtaOptions().getBackgroundColor();
                if(backgroundColor != -1){
                    ctaBackgroundColor = ContextCompat.getColor(context, backgroundColor);
                }

                // The corner is taken as a plain number, not resolved from resources, and is
                // passed to DrawableUtil.makeSelector.
                int corner = templateOptions.getCtaOptions().getCorner();
                if(corner != -1){
                    ctaCorner = corner;
                }
                if(templateOptions.getCtaOptions().isTextAllCaps()){
                    ctaAllCaps = true;
                }
                TextStyle textStyle = templateOptions.getCtaOptions().getTextStyle();
                if(textStyle != null){
                    ctaTextStyle = textStyle;
                }
            }
        }
    }

    /**
     * If construction failed before the dialog was created, setup runs again here, and a second
     * failure propagates out of this method uncaught.
     */
    public void showDialog(){
        if(dialog == null){
            setupDialog();
        }

        dialog.show();
    }

    @Override
    public void onAdClicked(GenericNativeAd ad) {
        if(listener != null){
            listener.onAdClicked(ad);
        }
    }

    @Override
    public void onAdFailedToLoad(GenericNativeAd ad, Channel channel, String message, int code) {
        if(listener != null){
            listener.onAdFailedToLoad(ad, channel, message, code);
        }
    }

    @Override
    public void onAdImpression(GenericNativeAd ad) {
        if(listener != null){
            listener.onAdImpression(ad);
        }
    }

    /**
     * Looks up the ad views, resolves the styling, applies it, binds the views to the ad view and
     * only then tells the earlier listener. Styling is resolved on each load, so the current
     * options are used.
     */
    @Override
    public void onAdLoaded(GenericNativeAd ad) {
        MatrixNativeAdView adLayout = dialogView.findViewById(context.getResources().getIdentifier("native_ad_container_layout", "id", context.getPackageName()));
        View adContentLayout = dialogView.findViewById(context.getResources().getIdentifier("native_ad_content_layout", "id", context.getPackageName()));
        ViewGroup adlayoutAdChoice = dialogView.findViewById(context.getResources().getIdentifier("native_ad_ad_choice_layout", "id", context.getPackageName()));
        ViewGroup layoutAd = dialogView.findViewById(context.getResources().getIdentifier("native_ad_root_layout", "id", context.getPackageName()));
        ImageView adIcon = dialogView.findViewById(context.getResources().getIdentifier("native_ad_icon_view", "id", context.getPackageName()));
        TextView adTitle = dialogView.findViewById(context.getResources().getIdentifier("native_ad_title_view", "id", context.getPackageName()));
        TextView adBody = dialogView.findViewById(context.getResources().getIdentifier("native_ad_body_view", "id", context.getPackageName()));
        MatrixNativeAdMediaView mediaView = dialogView.findViewById(context.getResources().getIdentifier("native_ad_media_view", "id", context.getPackageName()));
        TextView callToActionButton = dialogView.findViewById(context.getResources().getIdentifier("native_ad_cta_btn", "id", context.getPackageName()));

        // Must run before the setters below, which read the fields it fills.
        this.applyOptions(builder.templateOptions);

        adContentLayout.setBackgroundColor(backgroundColor);

        adTitle.setTextColor(titleColor);
        adTitle.setAllCaps(titleAllCaps);
        adTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

        // Only NORMAL, BOLD and ITALIC set a typeface; any other value leaves the current one in
        // place.
        switch (titleTextStyle){
            case NORMAL:
                adTitle.setTypeface(null, Typeface.NORMAL);
                break;
            case BOLD:
                adTitle.setTypeface(null, Typeface.BOLD);
                break;
            case ITALIC:
                adTitle.setTypeface(null, Typeface.ITALIC);
                break;
        }

        adBody.setTextColor(bodyColor);
        adBody.setAllCaps(bodyAllCaps);
        adBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodyTextSize);

        switch (bodyTextStyle){
            case NORMAL:
                adBody.setTypeface(null, Typeface.NORMAL);
                break;
            case BOLD:
                adBody.setTypeface(null, Typeface.BOLD);
                break;
            case ITALIC:
                adBody.setTypeface(null, Typeface.ITALIC);
                break;
        }

        callToActionButton.setTextColor(ctaTextColor);
        callToActionButton.setAllCaps(ctaAllCaps);
        callToActionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctaTextSize);
        // The button background becomes a selector drawable built from the resolved color and
        // corner, replacing the layout's own background.
        callToActionButton.setBackgroundDrawable(DrawableUtil.makeSelector(ctaBackgroundColor, ctaCorner));

        switch (ctaTextStyle){
            case NORMAL:
                callToActionButton.setTypeface(null, Typeface.NORMAL);
                break;
            case BOLD:
                callToActionButton.setTypeface(null, Typeface.BOLD);
                break;
            case ITALIC:
                callToActionButton.setTypeface(null, Typeface.ITALIC);
                break;
        }

        adLayout.setVisibility(View.VISIBLE);

        // Empties the ad-choices container before binding, so it holds nothing from an earlier
        // load.
        adlayoutAdChoice.removeAllViews();
        adLayout.setLayoutAd(layoutAd);
        adLayout.setLayoutAdChoice(adlayoutAdChoice, true);
        adLayout.setAdIcon(adIcon, true);
        adLayout.setAdTitle(adTitle, true);
        adLayout.setAdBody(adBody, true);
        adLayout.setMediaView(mediaView, true, true);
        adLayout.setAdCallToAction(callToActionButton, true);

        // The ad-view listener is required: without it this callback throws after the views are
        // styled and made visible, and the earlier listener never hears of the load.
        if(builder.adViewListener == null){
            throw new NullPointerException("Must set MatrixNativeAdView.MatrixNativeAdListener");
        }

        adLayout.setAdViewListener(builder.adViewListener);
        // Called after the view listener is in place, so that listener is set before the ad is
        // bound.
        adLayout.setAdView(ad);

        if(listener != null){
            listener.onAdLoaded(ad);
        }
    }

    /**
     * Collects dialog content and settings without checking them; build() runs setup at once, so
     * the checks happen there and any ad starts loading then.
     */
    public static class Builder{

        private Context context;

        private MatrixNativeAdDialogOptions templateOptions;
        private MatrixNativeAd.Builder adBuilder;

        private int headerIcon;
        private int bodyIcon;
        private String bodyContent;
        private Spanned bodySpanned;
        private String headerTitle;
        private int headerTitleColor;

        private OnActionEnterListener actionEnterListener;
        private OnActionCloseListener actionCloseListener;
        private MatrixNativeAdViewListener adViewListener;
        private int headerBackgroundColor;

        public Builder(@NonNull Context context){
            this.context = context;
        }

        public MatrixNativeAdDialog build(){
            return new MatrixNativeAdDialog(this);
        }

        public Builder setActionCloseListener(@NonNull OnActionCloseListener listener){
            this.actionCloseListener = listener;

            return this;
        }

        public Builder setActionEnterListener(@NonNull OnActionEnterListener listener){
            this.actionEnterListener = listener;

            return this;
        }

        public Builder setAdViewListener(@NonNull MatrixNativeAdViewListener listener){
            this.adViewListener = listener;

            return this;
        }

        public Builder setBodyContent(@NonNull Spanned content){
            this.bodySpanned = content;

            return this;
        }

        public Builder setBodyContent(@NonNull String content){
            this.bodyContent = content;

            return this;
        }

        public Builder setBodyIcon(@NonNull int icon){
            this.bodyIcon = icon;

            return this;
        }

        public Builder setHeaderBackgroundColor(@NonNull int color){
            this.headerBackgroundColor = color;

            return this;
        }

        public Builder setHeaderIcon(@NonNull int icon){
            this.headerIcon = icon;

            return this;
        }

        public Builder setHeaderTitle(@NonNull String text){
            this.headerTitle = text;

            return this;
        }

        public Builder setHeaderTitleColor(@NonNull int color){
            this.headerTitleColor = color;

            return this;
        }

        public Builder setMatrixAdOptions(@NonNull MatrixNativeAd.Builder builder){
            this.adBuilder = builder;

            return this;
        }

        public Builder setTemplateLayoutOptions(@NonNull MatrixNativeAdDialogOptions options){
            this.templateOptions = options;

            return this;
        }
    }

    public interface OnActionEnterListener{
        void onActionEnter();
    }

    public interface OnActionCloseListener{
        void onActionClose();
    }
}
