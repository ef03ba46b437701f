// Stand-in for Facebook Audience Network's interstitial ad (an ad service): loads one plain ad,
// shows it full screen and reports it displayed and dismissed, as the SDK does.
package com.facebook.ads;

import android.content.Context;

import com.google.android.gms.ads.StandInAd;

public class InterstitialAd extends StandInLoadableAd {
    public InterstitialAd(Context context, String placementId) {
        super(context, placementId);
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        if (listener != null) listener.onInterstitialDisplayed(this);
        StandInAd.showFullScreen(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    @Override
    public void destroy() {
        listener = null;
    }
}
