// Stand-in for AdMob's content native ad (Google Mobile Ads is on Google's Maven only).
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

public class NativeContentAd extends NativeAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }

    public NativeContentAd(AdListener listener) {
        super(listener);
    }

    public Image getLogo() {
        return getImage();
    }
}
