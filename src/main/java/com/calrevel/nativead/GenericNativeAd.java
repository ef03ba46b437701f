package com.calrevel.nativead;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calrevel.GenericAd;

/**
 * A native ad of one channel. Once loaded it gives the texts and images that an ad view shows,
 * and takes the view whose clicks open the ad.
 */
public abstract class GenericNativeAd extends GenericAd<MatrixNativeAdListener> {

    protected GenericNativeAd(Context context, String adUnitId, boolean isEnabled, MatrixNativeAdListener listener) {
        super(context, adUnitId, isEnabled, listener);
    }

    /** The texts are null and the images empty until a channel's ad gives them. */
    public CharSequence getAdTitle() {
        return null;
    }

    public CharSequence getAdBody() {
        return null;
    }

    public CharSequence getAdCallToAction() {
        return null;
    }

    public void showIcon(ImageView view) {
    }

    public void showMedia(ImageView view) {
    }

    public void registerClickView(View view) {
    }
}
