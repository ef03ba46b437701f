package com.calrevel.nativead;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;


/**
 * Loads the native ad of the current channel by class name, falling through the priority list on
 * failure. It listens to the channel's ad itself to log each event before passing it on to the
 * caller's listener.
 */
public final class MatrixNativeAd extends MatrixAd<GenericNativeAd, MatrixNativeAdListener> implements MatrixNativeAdListener {

    private boolean isAdClicked;

    private MatrixNativeAd(@NonNull Builder builder) {
        super(builder);
    }

    /**
     * Wraps an ad that a native ad manager has loaded already.
     */
    public MatrixNativeAd(Context context, GenericNativeAd loadedAd, Channel channel) {
        setContext(context);
        this.channel = channel;
        this.initChannel = channel;
        this.ad = loadedAd;
        this.isEnabled = true;
        this.isAdLoaded = true;
        loadedAd.setListener(this);
    }

    /**
     * Null when the channel has no options or its class is not in the build.
     */
    @Override
    protected GenericNativeAd createAd() {
        return (GenericNativeAd) createChannelAd(channel.getNativeClassName(), MatrixNativeAdListener.class);
    }

    public boolean isAdClicked() {
        return isAdClicked;
    }

    private void log(String suffix) {
        CalreVelLogger.getInstance(context).log(channel.getNativeEventPrefix() + adPlacementName + suffix);
    }

    @Override
    public void onAdLoaded(GenericNativeAd ad) {
        this.isAdLoaded = true;
        log("_success");
        if (listener != null) listener.onAdLoaded(ad);
    }

    @Override
    public void onAdFailedToLoad(GenericNativeAd ad, Channel channel, String errorMessage, int errorCode) {
        CalreVelLogger.getInstance(context).log(this.channel.getNativeEventPrefix() + adPlacementName + "_error", "errorMessage: " + errorMessage + " - errorCode: " + errorCode);
        if (dispatchChannel()) load();
        if (listener != null) listener.onAdFailedToLoad(ad, channel, errorMessage, errorCode);
    }

    @Override
    public void onAdImpression(GenericNativeAd ad) {
        log("_impress");
        if (listener != null) listener.onAdImpression(ad);
    }

    @Override
    public void onAdClicked(GenericNativeAd ad) {
        isAdClicked = true;
        log("_click");
        if (listener != null) listener.onAdClicked(ad);
    }

    public static class Builder extends MatrixAd.Builder<MatrixNativeAd, Builder, MatrixNativeAdListener> {
        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixNativeAd build() {
            return new MatrixNativeAd(this);
        }
    }
}
