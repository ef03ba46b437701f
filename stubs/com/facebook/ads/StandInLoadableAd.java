// Part of the stand-in for Facebook Audience Network (an ad service): what its interstitial and
// native ads share here. Loading posts to the main thread and fills when a placement id is given.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

abstract class StandInLoadableAd implements Ad {
    final Context context;
    final String placementId;
    AbstractAdListener listener;
    boolean loaded;

    StandInLoadableAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AbstractAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(StandInLoadableAd.this, AdError.NO_FILL);
                } else {
                    loaded = true;
                    listener.onAdLoaded(StandInLoadableAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }
}
