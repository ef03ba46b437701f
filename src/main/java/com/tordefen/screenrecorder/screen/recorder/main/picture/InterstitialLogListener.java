/*
 * Logs interstitial ad lifecycle callbacks under the "AdManager" tag, marking each line with the
 * type label and the channel name; unlike the auto-show listener, a finished load is only logged,
 * so the ad's owner decides when to call show().
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.util.Log;

import com.calrevel.Channel;
import com.calrevel.interstitial.MatrixGenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;

public class InterstitialLogListener implements MatrixInterstitialAdListener {
    private String type;
    public InterstitialLogListener(String type) {
        this.type = type;
    }

    @Override
    public void onAdLoaded(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        // Nothing is shown here; PictureToolsFragment checks isAdLoaded() on click and shows the
        // ad itself.
        Log.i("AdManager", "Type: " + type +" onAdLoaded = " + matrixGenericInterstitialAd.getChannel().getName());
    }

    @Override
    public void onAdImpression(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        Log.i("AdManager", "Type: " + type + " onAdImpression = " + matrixGenericInterstitialAd.getChannel().getName());
    }

    @Override
    public void onAdFailedToLoad(MatrixGenericInterstitialAd matrixGenericInterstitialAd, Channel channel, String errorMessage, int errorCode) {
        // The channel comes from the callback argument rather than the ad, and only the numeric
        // error code is logged, not the error message.
        Log.i("AdManager", "Type: " + type + " onAdFailedToLoad = " + channel.getName() + " status: " + errorCode);
    }

    @Override
    public void onAdDismissed(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        Log.i("AdManager", "Type: " + type + " onAdDismissed = " + matrixGenericInterstitialAd.getChannel().getName());

    }

    @Override
    public void onAdClicked(MatrixGenericInterstitialAd matrixGenericInterstitialAd) {
        Log.i("AdManager", "Type: " + type +  " onAdClicked = " + matrixGenericInterstitialAd.getChannel().getName());
    }
}
