// Stand-in for AdMob's app-install native ad (Google Mobile Ads is on Google's Maven only).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public NativeAppInstallAd(AdListener listener) {
        super(listener);
    }

    public Image getIcon() {
        return getImage();
    }
}
