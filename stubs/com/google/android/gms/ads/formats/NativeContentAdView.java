// Stand-in for AdMob's content native ad view (Google Mobile Ads is on Google's Maven only).
package com.google.android.gms.ads.formats;

import android.content.Context;

public final class NativeContentAdView extends NativeAdView {
    public NativeContentAdView(Context context) {
        super(context);
    }
}
