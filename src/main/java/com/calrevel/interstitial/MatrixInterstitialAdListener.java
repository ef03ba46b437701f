package com.calrevel.interstitial;

import com.calrevel.options.GenericAdListener;

public interface MatrixInterstitialAdListener extends GenericAdListener<MatrixGenericInterstitialAd> {
    void onAdImpression(MatrixGenericInterstitialAd ad);

    void onAdDismissed(MatrixGenericInterstitialAd ad);

    void onAdClicked(MatrixGenericInterstitialAd ad);
}
