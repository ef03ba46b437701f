// Stand-in for the YeahMobi CloudTech ad SDK's ad (an ad network; no registry serves it): its load
// state, kind and error message.
package com.pridefen.ads.core;

import android.content.Context;

import com.pridefen.ads.callback.CTAdEventListener;

public class CTNative {
    final Context context;
    final CTAdEventListener listener;
    private final boolean interstitial;
    private final String errorsMsg;
    boolean loaded;

    CTNative(Context context, CTAdEventListener listener, boolean interstitial, String errorsMsg) {
        this.context = context;
        this.listener = listener;
        this.interstitial = interstitial;
        this.errorsMsg = errorsMsg;
        this.loaded = errorsMsg == null;
    }

    public String getErrorsMsg() {
        return errorsMsg;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isInterstitial() {
        return interstitial;
    }
}
