/*
 * Starts the ad channel SDKs chosen in a CalreVelOptions object. initialize first checks that it
 * was given an Application context. It then walks the channels in a fixed order, validates the ids
 * some of them need, and hands each enabled channel to a private helper. Each helper finds that
 * channel's configuration class by name through the context's class loader and invokes a static
 * init method on it, so channel code is reached only at run time.
 */
package com.calrevel;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.calrevel.options.CalreVelOptions;

import java.lang.reflect.Method;

/**
 * Ad loader init
 */

public final class CalreVel {
    /**
     * Every helper below has this shape: it loads the class by name, looks up the static method by
     * its exact parameter types, and invokes it with a null receiver. Any failure is printed and
     * swallowed, so initialize carries on with the next channel. Failures include the class not
     * being in the build, a missing method, or an exception thrown inside init, which invoke
     * wraps.
     */
    private static void initAppLovinSdk(Context context) {
        try {
            Class<?> premiumClass = context.getClassLoader().loadClass("com.calrevel.channel.applovin.AppLovinConfiguration");
            Method initSdk = premiumClass.getDeclaredMethod("initSdk", Context.class);

            initSdk.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initYeahMobiSdk(Context context, String unitId) {
        try {
            Class<?> premiumClass = context.getClassLoader().loadClass("com.calrevel.channel.yeahmobi.YeahMobiConfiguration");
            Method initSdk = premiumClass.getDeclaredMethod("initSdk", Context.class, String.class);

            initSdk.invoke(null, context, unitId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initMobVistaSdk(Context context, String appId, String appKey) {
        try {
            Class<?> premiumClass = context.getClassLoader().loadClass("com.calrevel.channel.mobvista.MobVistaConfiguration");
            // This channel's method is initSdkAsync rather than initSdk, and it takes both the app
            // id and the app key.
            Method initSdk = premiumClass.getDeclaredMethod("initSdkAsync", Context.class, String.class, String.class);

            initSdk.invoke(null, context, appId, appKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initAdMobSdk(Context context, String appId) {
        try {
            Class<?> premiumClass = context.getClassLoader().loadClass("com.calrevel.channel.admob.AdMobConfiguration");
            Method initSdk = premiumClass.getDeclaredMethod("initSdk", Context.class, String.class);

            initSdk.invoke(null, context, appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initMoPubSdk(Context context, String unitId) {
        try {
            Class<?> premiumClass = context.getClassLoader().loadClass("com.calrevel.channel.mopub.MoPubConfiguration");
            Method initSdk = premiumClass.getDeclaredMethod("initSdk", Context.class, String.class);

            initSdk.invoke(null, context, unitId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initAdXSdk(Context context, String devKey) {
        try {
            Class<?> premiumClass = context.getClassLoader().loadClass("com.calrevel.channel.adx.AdXConfiguration");
            Method initSdk = premiumClass.getDeclaredMethod("initSdk", Context.class, String.class);

            initSdk.invoke(null, context, devKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Channels start in the order GAD, YM, MVT, AL, MP, ADX. GAD, YM and MVT need non-empty ids
     * and throw IllegalStateException otherwise. Because that throw happens part-way through,
     * channels earlier in the order stay initialized. AL, MP and ADX start without their values
     * being checked.
     */
    public static void initialize(Context context, CalreVelOptions options) {
        // Only an Application context is accepted; an Activity or any other context ends in a
        // RuntimeException before any channel starts.
        if (context instanceof Application) {
            if (options.isInitGad) {
                if (!TextUtils.isEmpty(options.gadAppId)) {
                    initAdMobSdk(context, options.gadAppId);
                } else {
                    throw new IllegalStateException("GAD AppId must be set");
                }
            }

            if (options.isInitYm) {
                if (!TextUtils.isEmpty(options.ymUnitId)) {
                    initYeahMobiSdk(context, options.ymUnitId);
                } else {
                    throw new IllegalStateException("YM UnitId must be set");
                }
            }

            if (options.isInitMvt) {
                if (!TextUtils.isEmpty(options.mvtAppId) && !TextUtils.isEmpty(options.mvtAppKey)) {
                    initMobVistaSdk(context, options.mvtAppId, options.mvtAppKey);
                } else {
                    throw new IllegalStateException("MVT AppId and AppKey must be set");
                }
            }

            if (options.isInitAl) {
                initAppLovinSdk(context);
            }

            if (options.isInitMp) {
                initMoPubSdk(context, options.mpUnitId);
            }

            if (options.isInitAdX) {
                initAdXSdk(context, options.adxDevKey);
            }
        } else {
            throw new RuntimeException("CalreVel context must be init in Application class");
        }
    }
}
