/*
 * Builds an appwall ad by loading the channel's appwall class through the context's class loader
 * and calling one of its constructors by reflection. The Builder is the only way to create this
 * object. createAd overrides the MatrixAd hook and reads the context, channel and per-channel
 * options fields that MatrixAd supplies. Any reflection failure is logged and gives a null result.
 */
package com.calrevel.appwall;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.calrevel.Channel;
import com.calrevel.MatrixAd;
import com.calrevel.options.GenericAdListener;

import java.lang.reflect.Constructor;

public class MatrixAppwallAd
        extends MatrixAd<GenericAppwallAd, GenericAdListener> implements GenericAdListener<GenericAppwallAd> {


    private MatrixAppwallAd(@NonNull Builder builder) {
        super(builder);
    }



    @Override
    protected GenericAppwallAd createAd() {

        // Stays null unless a constructor call succeeds, so every early return and every caught
        // exception yields null.
        GenericAppwallAd genericAppwallAd = null;

        try {
            Class classAd = context.getClassLoader().loadClass(channel.getAppwallClassName());
            Constructor constructor = null;
            Object[] paramObject = {};

            // Each case refuses to build without its options object. Only the YM case picks a
            // constructor, taking (Context, YeahMobiAppwallOptions), and it loads the options
            // class by name rather than referencing it directly.
            switch (channel) {
                case GAD:
                    if (adMobOptions == null) return genericAppwallAd;
                    break;
                case	MVT:
                    if (mobVistaOptions == null) return genericAppwallAd;
                    break;
                case	ADX:
                    if(adXOptions == null) return genericAppwallAd;
                    break;
                case	FAN:
                    if(fanOptions == null) return genericAppwallAd;
                    break;
                case	MP:
                    if(moPubOptions == null) return genericAppwallAd;
                    break;
                case	AL:
                    if(appLovinOptions == null) return genericAppwallAd;
                    break;
                case	YM:
                    if(yeahMobiOptions == null) return genericAppwallAd;

                    Class<?> classOptions = context.getClassLoader().loadClass("com.calrevel.channel.yeahmobi.YeahMobiAppwallOptions");
                    constructor = classAd.getDeclaredConstructor(Context.class, classOptions);
                    paramObject = new Object[]{context, yeahMobiOptions};
                    break;
                default:
                    break;
            }

            // The appwall constructor may be non-public, so access is opened before newInstance.
            if (!constructor.isAccessible())
                constructor.setAccessible(true);

            genericAppwallAd = (GenericAppwallAd) constructor.newInstance(paramObject);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CalreVel", "createInterstitial: ", e);
        }

        return genericAppwallAd;
    }

    @Override
    public void onAdFailedToLoad(GenericAppwallAd ad, Channel channel, String errorCode, int errorCodeInt) {

    }

    @Override
    public void onAdLoaded(GenericAppwallAd ad) {

    }

    public static class Builder extends MatrixAd.Builder<MatrixAppwallAd, Builder, GenericAdListener> {

        public Builder(@NonNull Context context) {
            super(context);
        }

        @Override
        public MatrixAppwallAd build() {
            return new MatrixAppwallAd(this);
        }
    }

}
