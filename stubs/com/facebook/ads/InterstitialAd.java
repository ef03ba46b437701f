// Stand-in for Facebook Audience Network's interstitial ad (an ad service): loads one plain ad,
// shows it full screen and reports it displayed and dismissed, as the SDK does.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.StandInAd;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private AbstractAdListener listener;
    private boolean loaded;
    private Dialog dialog;

    public InterstitialAd(Context context, String placementId) {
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
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                } else {
                    loaded = true;
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        if (listener != null) listener.onInterstitialDisplayed(this);
        dialog = StandInAd.showFullScreen(context, new Runnable() {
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
        if (dialog != null) dialog.dismiss();
    }
}
