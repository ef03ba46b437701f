package com.calrevel.channel.fan;

import android.content.Context;

import com.calrevel.interstitial.MatrixGenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;
import com.calrevel.interstitial.options.FANInterstitialOptions;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;

/**
 * Facebook Audience Network interstitial of a MatrixInterstitialAd.
 */
public class FANInterstitialCalreVel extends MatrixGenericInterstitialAd<MatrixInterstitialAdListener> {

    private final InterstitialAd interstitialAd;

    public FANInterstitialCalreVel(Context context, FANInterstitialOptions options, MatrixInterstitialAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        interstitialAd = new InterstitialAd(context, options.getAdUnitId());
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                if (getListener() != null) getListener().onAdLoaded(FANInterstitialCalreVel.this);
            }

            @Override
            public void onError(Ad ad, AdError error) {
                if (getListener() != null) getListener().onAdFailedToLoad(FANInterstitialCalreVel.this, channel, error.getErrorMessage(), error.getErrorCode());
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if (getListener() != null) getListener().onAdImpression(FANInterstitialCalreVel.this);
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (getListener() != null) getListener().onAdClicked(FANInterstitialCalreVel.this);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (getListener() != null) getListener().onAdDismissed(FANInterstitialCalreVel.this);
            }
        });
    }

    @Override
    public void load() {
        interstitialAd.loadAd();
    }

    @Override
    public void show() {
        interstitialAd.show();
    }
}
