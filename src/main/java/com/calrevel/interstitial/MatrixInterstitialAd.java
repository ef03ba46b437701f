package com.calrevel.interstitial;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;


/**
 * Loads the interstitial of the current channel by class name, falling through the priority list
 * on failure, and shows it once loaded. It listens to the channel's ad itself to log each event
 * before passing it on to the caller's listener.
 */
public final class MatrixInterstitialAd extends MatrixAd<MatrixGenericInterstitialAd, MatrixInterstitialAdListener> implements MatrixInterstitialAdListener {

    private boolean isAdShowed;

    private MatrixInterstitialAd(@NonNull Builder builder) {
        super(builder);
    }

    /**
     * Null when the channel has no options or its class is not in the build.
     */
    @Override
    protected MatrixGenericInterstitialAd createAd() {
        return (MatrixGenericInterstitialAd) createChannelAd(channel.getInterstitialClassName(), MatrixInterstitialAdListener.class);
    }

    /**
     * Shows the loaded ad; does nothing before it is loaded.
     */
    public void show() {
        if (isAdLoaded && ad != null) {
            isAdLoaded = false;
            isAdShowed = true;
            ad.show();
        }
    }

    /**
     * True once show() has put an ad on screen, until the next reset or reload.
     */
    public boolean isAdShowed() {
        return isAdShowed;
    }

    @Override
    public void reset() {
        isAdShowed = false;
        super.reset();
    }

    private void log(String suffix) {
        CalreVelLogger.getInstance(context).log(channel.getInterstitialEventPrefix() + adPlacementName + suffix);
    }

    @Override
    public void onAdLoaded(MatrixGenericInterstitialAd ad) {
        this.isAdLoaded = true;
        log("_success");
        if (listener != null) listener.onAdLoaded(ad);
    }

    @Override
    public void onAdFailedToLoad(MatrixGenericInterstitialAd ad, Channel channel, String errorMessage, int errorCode) {
        CalreVelLogger.getInstance(context).log(this.channel.getInterstitialEventPrefix() + adPlacementName + "_error", "errorMessage: " + errorMessage + " - errorCode: " + errorCode);
        if (dispatchChannel()) load();
        if (listener != null) listener.onAdFailedToLoad(ad, channel, errorMessage, errorCode);
    }

    @Override
    public void onAdImpression(MatrixGenericInterstitialAd ad) {
        log("_impress");
        if (listener != null) listener.onAdImpression(ad);
    }

    @Override
    public void onAdDismissed(MatrixGenericInterstitialAd ad) {
        log("_dismiss");
        if (listener != null) listener.onAdDismissed(ad);
    }

    @Override
    public void onAdClicked(MatrixGenericInterstitialAd ad) {
        log("_click");
        if (listener != null) listener.onAdClicked(ad);
    }

    public static class Builder extends MatrixAd.Builder<MatrixInterstitialAd, Builder, MatrixInterstitialAdListener> {
        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixInterstitialAd build() {
            return new MatrixInterstitialAd(this);
        }
    }
}
