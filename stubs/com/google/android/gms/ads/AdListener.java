// Stand-in for AdMob's ad listener (Google Mobile Ads is on Google's Maven only, not reachable
// here). Callbacks do nothing unless overridden, as in the SDK.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
