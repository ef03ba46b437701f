package com.calrevel.channel.mobvista;

import com.calrevel.interstitial.MatrixInterstitialAdListener;

class MobVistaInterstitialCalreVel$1 {
    final MobVistaInterstitialCalreVel matrix;

    MobVistaInterstitialCalreVel$1(MobVistaInterstitialCalreVel matrix) {
        this.matrix = matrix;
    }

    public void onInterstitialAdClick() {
        if(matrix.getListener() != null) {
            ((MatrixInterstitialAdListener) matrix.getListener()).onAdClicked(matrix);
        }
    }

    public void onInterstitialClosed() {
        if(matrix.getListener() != null) {
            ((MatrixInterstitialAdListener) matrix.getListener()).onAdDismissed(matrix);
        }
    }

    public void onInterstitialLoadFail(String error) {
        if(matrix.getListener() != null) {
            ((MatrixInterstitialAdListener) matrix.getListener()).onAdFailedToLoad(matrix, matrix.channel, error, 0);
        }
    }

    public void onInterstitialLoadSuccess() {
        matrix.loaded = true;
        if(matrix.getListener() != null) {
            ((MatrixInterstitialAdListener) matrix.getListener()).onAdLoaded(matrix);
        }
    }

    public void onInterstitialShowFail(String error) {
    }

    public void onInterstitialShowSuccess() {
    }
}
