package com.calrevel.channel.mobvista;

import android.content.Context;

import com.calrevel.interstitial.MatrixGenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;
import com.calrevel.interstitial.options.MobVistaInterstitialOptions;

public class MobVistaInterstitialCalreVel extends MatrixGenericInterstitialAd<MatrixInterstitialAdListener> {

    boolean loaded = false;

    public MobVistaInterstitialCalreVel(Context context, MobVistaInterstitialOptions options, MatrixInterstitialAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    @Override
    public void load() {
    }

    @Override
    public void show() {
    }
}
