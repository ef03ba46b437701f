/*
 * Receives interstitial ad lifecycle callbacks, logs each one under the "AdManager" tag with the
 * type label given at construction and the ad's channel name, and shows the ad as soon as it
 * finishes loading.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.util.Log;

import com.calrevel.Channel;
import com.calrevel.interstitial.MatrixGenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;

public class AutoShowInterstitialListener implements MatrixInterstitialAdListener {
    /**
     * Label put in front of every log line so callbacks from different ad slots can be told apart;
     * it is never null-checked, so a null label prints as "null".
     */
    private String type;

    public AutoShowInterstitialListener(String type) {
        this.type = type;
    }

    @Override
    public void onAdLoaded(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        Log.i("AdManager", "Type: " + type + " onAdLoaded = " + matrixGenericInterstitialAd.getChannel().getName());
        // Because show() is called from the load callback, the ad appears whenever loading
        // completes, with no further call needed from the code that owns it.
        matrixGenericInterstitialAd.show();
    }

    @Override
    public void onAdImpression(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        Log.i("AdManager", "Type: " + type + " onAdImpression = " + matrixGenericInterstitialAd.getChannel().getName());
    }

    @Override
    public void onAdFailedToLoad(MatrixGenericInterstitialAd matrixGenericInterstitialAd, Channel channel, String errorMessage, int errorCode) {
        Log.i("AdManager", "Type: " + type + " onAdFailedToLoad = " + channel.getName() + " status: " + errorCode);
    }

    @Override
    public void onAdDismissed(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        Log.i("AdManager", "Type: " + type + " onAdDismissed = " + matrixGenericInterstitialAd.getChannel().getName());

    }

    @Override
    public void onAdClicked(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        Log.i("AdManager", "Type: " + type + " onAdClicked = " + matrixGenericInterstitialAd.getChannel().getName());
    }
}
