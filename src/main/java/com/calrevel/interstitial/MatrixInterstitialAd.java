package com.calrevel.interstitial;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;
import com.calrevel.options.GenericOptions;

import java.lang.reflect.Constructor;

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

    private GenericOptions optionsOf(Channel channel) {
        switch (channel) {
            case GAD:
                return adMobOptions;
            case FAN:
                return fanOptions;
            case YM:
                return yeahMobiOptions;
            case MVT:
                return mobVistaOptions;
            case AL:
                return appLovinOptions;
            case MP:
                return moPubOptions;
            case ADX:
                return adXOptions;
            default:
                return null;
        }
    }

    /**
     * Null when the channel has no options or its class is not in the build.
     */
    @Override
    protected MatrixGenericInterstitialAd createAd() {
        GenericOptions options = optionsOf(channel);
        if (options == null) {
            return null;
        }
        try {
            Class<?> adClass = context.getClassLoader().loadClass(channel.getInterstitialClassName());
            Constructor<?> constructor = adClass.getDeclaredConstructor(Context.class, options.getClass(), MatrixInterstitialAdListener.class);
            if (!constructor.isAccessible()) constructor.setAccessible(true);
            return (MatrixGenericInterstitialAd) constructor.newInstance(context, options, this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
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
