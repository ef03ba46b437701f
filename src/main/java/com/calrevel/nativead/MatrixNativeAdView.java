package com.calrevel.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of a native ad layout and fills them from a loaded ad. Each part is set with a
 * flag telling whether it is shown; a part that is not shown is hidden.
 */
public class MatrixNativeAdView extends FrameLayout {

    private ViewGroup layoutAd;
    private ViewGroup layoutAdChoice;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adBody;
    private MatrixNativeAdMediaView mediaView;
    private TextView adCallToAction;
    private MatrixNativeAdViewListener adViewListener;

    public MatrixNativeAdView(Context context) {
        super(context);
    }

    public MatrixNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static void show(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLayoutAd(ViewGroup layoutAd) {
        this.layoutAd = layoutAd;
    }

    public void setLayoutAdChoice(ViewGroup layoutAdChoice, boolean visible) {
        this.layoutAdChoice = layoutAdChoice;
        show(layoutAdChoice, visible);
    }

    public void setAdIcon(ImageView adIcon, boolean visible) {
        this.adIcon = adIcon;
        show(adIcon, visible);
    }

    public void setAdTitle(TextView adTitle, boolean visible) {
        this.adTitle = adTitle;
        show(adTitle, visible);
    }

    public void setAdBody(TextView adBody, boolean visible) {
        this.adBody = adBody;
        show(adBody, visible);
    }

    public void setMediaView(MatrixNativeAdMediaView mediaView, boolean visible, boolean clickable) {
        this.mediaView = mediaView;
        show(mediaView, visible);
        if (mediaView != null) mediaView.setClickable(clickable);
    }

    public void setAdCallToAction(TextView adCallToAction, boolean visible) {
        this.adCallToAction = adCallToAction;
        show(adCallToAction, visible);
    }

    public void setAdViewListener(MatrixNativeAdViewListener adViewListener) {
        this.adViewListener = adViewListener;
    }

    /**
     * Fills the registered views from the ad and makes the call-to-action open it.
     */
    public void setAdView(GenericNativeAd ad) {
        if (adTitle != null) adTitle.setText(ad.getAdTitle());
        if (adBody != null) adBody.setText(ad.getAdBody());
        if (adCallToAction != null) adCallToAction.setText(ad.getAdCallToAction());
        if (adIcon != null) ad.showIcon(adIcon);
        if (mediaView != null) mediaView.setAd(ad);
        if (adCallToAction != null) ad.registerClickView(adCallToAction);
        if (adViewListener != null && layoutAd != null) {
            layoutAd.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    adViewListener.onAdViewClicked(MatrixNativeAdView.this);
                }
            });
        }
    }
}
