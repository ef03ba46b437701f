// Stand-in for AdMob's app-install native ad view (Google Mobile Ads is on Google's Maven only).
package com.google.android.gms.ads.formats;

import android.content.Context;

public final class NativeAppInstallAdView extends NativeAdView {
    public NativeAppInstallAdView(Context context) {
        super(context);
    }
}
