/*
 * Builds and drives one native ad manager for a placement. createAd picks the channel's manager
 * class by name at runtime and constructs it by reflection with the matching options, passing
 * itself in as the listener. The created ad then calls back into the four listener methods here.
 * Each of them logs an event named prefix + placement + suffix, then forwards to the outer
 * listener if one is set. A failed load can start another load() before the listener is told.
 * getNativeAdList wraps the manager's loaded ads as MatrixNativeAd objects for the caller.
 */
package com.calrevel.nativead;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calrevel.CalreVelLogger;
import com.calrevel.Channel;
import com.calrevel.MatrixAd;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the same listener type it exposes, so it sits between the created ad and the caller's
 * listener and logs every event on the way through.
 */
public final class MatrixNativeAdManager extends MatrixAd<GenericNativeManagerAd, MatrixNativeAdManagerListener> implements MatrixNativeAdManagerListener {
    private final String logTag = "MatrixNativeAdManager";

    /**
     * Each suffix goes after the channel's native event prefix and the placement name; with prefix
     * "n_" and placement "home", a successful load logs "n_home_success".
     */
    private final String successSuffix = "_success";
    private final String clickSuffix = "_click";
    private final String impressSuffix = "_impress";
    private final String errorSuffix = "_error";

    /**
     * Private, so instances come only from Builder.build(); all configuration is handed to the
     * superclass from the builder.
     */
    private MatrixNativeAdManager(@NonNull Builder builder) {
        super(builder);
    }

    /**
     * Returns null rather than throwing in three cases: the channel's options field is null, the
     * channel is not one of the six handled below, or any reflective step fails.
     */
    @Override
    protected GenericNativeManagerAd createAd() {
        GenericNativeManagerAd genericNativeManagerAd = null;
        try {
            // The class is loaded by name through the context's class loader, so a channel whose
            // class is absent ends in ClassNotFoundException, caught below.
            Class<?> genericNativeManagerAdClass = ((Class<?>) context.getClassLoader().loadClass(channel.getNativeManagerClassName()));

            Constructor<?> constructor = null;
            Object[] passingArguments = null;

            // Each branch runs only when that channel's options field is non-null; otherwise
            // constructor stays null and no instance is made. The options class is loaded by name
            // because the constructor lookup needs its exact type. The argument array must keep
            // the order Context, options, listener.
            switch (channel) {
                case MVT:
                    if (this.mobVistaOptions != null) {
                        Class<?> mobVistaNativeManagerOptions = context.getClassLoader().loadClass("com.calrevel.channel.mobvista.MobVistaNativeManagerOptions");
                        constructor = genericNativeManagerAdClass.getDeclaredConstructor(
                                Context.class,
                                mobVistaNativeManagerOptions,
                                MatrixNativeAdManagerListener.class);
                        // Passing this as the listener routes every callback of the new ad back
                        // through this manager.
                        passingArguments = new Object[]{this.context, this.mobVistaOptions, this};
                    }
                    break;
                case FAN:
                    if (this.fanOptions != null) {
                        Class<?> fanNativeManagerOptions = context.getClassLoader().loadClass("com.calrevel.channel.fan.FANNativeManagerOptions");
                        constructor = genericNativeManagerAdClass.getDeclaredConstructor(
                                Context.class,
                                fanNativeManagerOptions,
                                MatrixNativeAdManagerListener.class);
                        passingArguments = new Object[]{this.context, this.fanOptions, this};
                    }
                    break;
                case ADX:
                    if (this.adXOptions != null) {
                        Class<?> adxNativeManagerOptions = context.getClassLoader().loadClass("com.calrevel.channel.adx.AdXNativeManagerOptions");
                        constructor = genericNativeManagerAdClass.getDeclaredConstructor(
                                Context.class,
                                adxNativeManagerOptions,
                                MatrixNativeAdManagerListener.class);
                        passingArguments = new Object[]{this.context, this.adXOptions, this};
                    }
                    break;
                case YM:
                    if (this.yeahMobiOptions != null) {
                        Class<?> yeahMobiNativeManagerOptions = context.getClassLoader().loadClass("com.calrevel.channel.yeahmobi.YeahMobiNativeManagerOptions");
                        constructor = genericNativeManagerAdClass.getDeclaredConstructor(
                                Context.class,
                                yeahMobiNativeManagerOptions,
                                MatrixNativeAdManagerListener.class);
                        passingArguments = new Object[]{this.context, this.yeahMobiOptions, this};
                    }
                    break;
                case AL:
                    if (this.appLovinOptions != null) {
                        Class<?> appLovinNativeManagerOptions = context.getClassLoader().loadClass("com.calrevel.channel.applovin.AppLovinNativeManagerOptions");
                        constructor = genericNativeManagerAdClass.getDeclaredConstructor(
                                Context.class,
                                appLovinNativeManagerOptions,
                                MatrixNativeAdManagerListener.class);
                        passingArguments = new Object[]{this.context, this.appLovinOptions, this};
                    }
                    break;
                case GAD:
                    if (this.adMobOptions != null) {
                        Class<?> adMobNativeManagerOptions = context.getClassLoader().loadClass("com.calrevel.channel.admob.AdMobNativeManagerOptions");
                        constructor = genericNativeManagerAdClass.getDeclaredConstructor(
                                Context.class,
                                adMobNativeManagerOptions,
                                MatrixNativeAdManagerListener.class);
                        passingArguments = new Object[]{this.context, this.adMobOptions, this};
                    }
                    break;
            }

            if (constructor != null) {
                // getDeclaredConstructor can return a non-public constructor, so access is opened
                // before newInstance.
                if (!constructor.isAccessible()) constructor.setAccessible(true);
                genericNativeManagerAd = (GenericNativeManagerAd) constructor.newInstance(passingArguments);
            }

        } catch (Exception e) {
            // Any failure, including an exception thrown inside the constructor itself, is printed
            // and turned into a null result.
            e.printStackTrace();
            genericNativeManagerAd = null;
        }
        return genericNativeManagerAd;
    }

    /**
     * Builds a fresh list on each call, wrapping each entry of the manager ad's list with this
     * manager's context, channel and placement name; the result is empty when that list is empty.
     * Each entry is cast to GenericNativeAd, so an element of another type throws
     * ClassCastException.
     */
    public List<MatrixNativeAd> getNativeAdList() {
        List<MatrixNativeAd> matrixNativeAdList = new ArrayList<>();
        for (int i = 0; i < ad.getNativeAdList().size(); i++) {
            GenericNativeAd genericNativeAd = (GenericNativeAd) ad.getNativeAdList().get(i);
            MatrixNativeAd matrixNativeAd = new MatrixNativeAd(getContext(), genericNativeAd, getChannel());
            matrixNativeAd.setAdPlacementName(getAdPlacementName());
            matrixNativeAdList.add(matrixNativeAd);
        }
        return matrixNativeAdList;
    }

    @Override
    public void onAdClicked(GenericNativeManagerAd ad) {
        CalreVelLogger.getInstance(context).log(channel.getNativeEventPrefix() + adPlacementName + clickSuffix);
        if (listener != null) listener.onAdClicked(ad);
    }

    @Override
    public void onAdFailedToLoad(GenericNativeManagerAd ad, Channel channel, String errorMessage, int errorCode) {
        // Logs with this.channel, the manager's own field, because the parameter of the same name
        // shadows it; the parameter is what the listener receives.
        CalreVelLogger.getInstance(context).log(this.channel.getNativeEventPrefix() + adPlacementName + errorSuffix, "errorMessage: " + errorMessage + " - errorCode: " + errorCode);

        // When dispatchChannel() returns true, load() is started before the listener hears of this
        // failure, so a new load is already under way when the listener is called.
        if (dispatchChannel()) load();

        if (listener != null) listener.onAdFailedToLoad(ad, channel, errorMessage, errorCode);
    }

    @Override
    public void onAdImpression(GenericNativeManagerAd ad) {
        CalreVelLogger.getInstance(context).log(channel.getNativeEventPrefix() + adPlacementName + impressSuffix);
        if (listener != null) listener.onAdImpression(ad);
    }

    @Override
    public void onAdLoaded(GenericNativeManagerAd ad) {
        // Set before logging and forwarding, so the flag is already true while the log call and
        // the listener run.
        this.isAdLoaded = true;
        CalreVelLogger.getInstance(context).log(channel.getNativeEventPrefix() + adPlacementName + successSuffix);
        if (listener != null) listener.onAdLoaded(ad);
    }

    /**
     * Adds no settings of its own; everything is set through the superclass builder, and each
     * build() call makes a new manager.
     */
    public static class Builder extends MatrixAd.Builder<MatrixNativeAdManager, Builder, MatrixNativeAdManagerListener> {
        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixNativeAdManager build() {
            return new MatrixNativeAdManager(this);
        }
    }
}
