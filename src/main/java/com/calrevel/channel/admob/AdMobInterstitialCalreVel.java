package com.calrevel.channel.admob;

import android.content.Context;

import com.calrevel.interstitial.MatrixGenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;
import com.calrevel.interstitial.options.AdMobInterstitialOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * AdMob interstitial of a MatrixInterstitialAd.
 */
public class AdMobInterstitialCalreVel extends MatrixGenericInterstitialAd<MatrixInterstitialAdListener> {

    private final InterstitialAd interstitialAd;

    public AdMobInterstitialCalreVel(Context context, AdMobInterstitialOptions options, MatrixInterstitialAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(options.getAdUnitId());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (getListener() != null) getListener().onAdLoaded(AdMobInterstitialCalreVel.this);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (getListener() != null) getListener().onAdFailedToLoad(AdMobInterstitialCalreVel.this, channel, "", errorCode);
            }

            @Override
            public void onAdOpened() {
                if (getListener() != null) getListener().onAdImpression(AdMobInterstitialCalreVel.this);
            }

            @Override
            public void onAdClicked() {
                if (getListener() != null) getListener().onAdClicked(AdMobInterstitialCalreVel.this);
            }

            @Override
            public void onAdClosed() {
                if (getListener() != null) getListener().onAdDismissed(AdMobInterstitialCalreVel.this);
            }
        });
    }

    @Override
    public void load() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void show() {
        interstitialAd.show();
    }
}
