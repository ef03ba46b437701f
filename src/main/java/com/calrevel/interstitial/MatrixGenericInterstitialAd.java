package com.calrevel.interstitial;

import android.content.Context;

import com.calrevel.GenericAd;

/**
 * An interstitial ad of one channel: loads, then shows full screen.
 */
public abstract class MatrixGenericInterstitialAd<L extends MatrixInterstitialAdListener> extends GenericAd<L> {

    protected MatrixGenericInterstitialAd(Context context, String adUnitId, boolean isEnabled, L listener) {
        super(context, adUnitId, isEnabled, listener);
    }

    public abstract void show();
}
