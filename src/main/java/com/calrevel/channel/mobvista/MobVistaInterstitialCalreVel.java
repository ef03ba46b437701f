/*
 * Interstitial ad for the MobVista channel, built from options that supply the ad unit id and
 * enabled flag. A nested listener class receives SDK-style callbacks. It forwards click, close,
 * load failure and load success to the registered listener, passing this ad as the source.
 */
package com.calrevel.channel.mobvista;

import android.content.Context;

import com.calrevel.interstitial.MatrixGenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;
import com.calrevel.interstitial.options.MobVistaInterstitialOptions;

public class MobVistaInterstitialCalreVel extends MatrixGenericInterstitialAd<MatrixInterstitialAdListener> {

    /**
     * Set to true by the nested listener on load success; nothing in this class resets it.
     */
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

    static class MobVistaInterstitialListener {
        final MobVistaInterstitialCalreVel matrix;

        MobVistaInterstitialListener(MobVistaInterstitialCalreVel matrix) {
            this.matrix = matrix;
        }

        public void onInterstitialAdClick() {
            if(matrix.getListener() != null) {
                matrix.getListener().onAdClicked(matrix);
            }
        }

        public void onInterstitialClosed() {
            if(matrix.getListener() != null) {
                matrix.getListener().onAdDismissed(matrix);
            }
        }

        public void onInterstitialLoadFail(String error) {
            if(matrix.getListener() != null) {
                // The channel passed is the public field, which is still null if setChannel was
                // never called; the error code is always 0.
                matrix.getListener().onAdFailedToLoad(matrix, matrix.channel, error, 0);
            }
        }

        public void onInterstitialLoadSuccess() {
            // The flag is set before the listener check, so success is recorded even when no
            // listener is registered.
            matrix.loaded = true;
            if(matrix.getListener() != null) {
                matrix.getListener().onAdLoaded(matrix);
            }
        }

        public void onInterstitialShowFail(String error) {
        }

        public void onInterstitialShowSuccess() {
        }
    }
}
