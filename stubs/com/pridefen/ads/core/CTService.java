// Stand-in for the YeahMobi CloudTech ad SDK's service (an ad network; no registry serves it). It
// loads plain ads and calls back on the main thread as the SDK does; an interstitial shows full
// screen and reports closing.
package com.pridefen.ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.StandInAd;
import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.callback.MultiAdsEventListener;
import com.pridefen.ads.enums.CTImageRatioType;

import java.util.ArrayList;
import java.util.List;

public class CTService {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static String slotId;

    public static void init(Context context, String slot) {
        slotId = slot;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    public static void getMultiNativeAds(final int count, final String slot, final Context context, CTImageRatioType ratio, final MultiAdsEventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (empty(slot) || count <= 0) {
                    listener.onAdviewGotAdFail(new CTNative(context, listener, false, "no fill"));
                    return;
                }
                List<CTAdvanceNative> ads = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    ads.add(new CTAdvanceNative(context, listener));
                }
                listener.onMultiNativeAdsSuccessful(ads);
            }
        });
    }

    public static void preloadInterstitial(final String slot, boolean isVideo, boolean isCache, final Context context, final CTAdEventListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (empty(slot)) {
                    listener.onAdviewGotAdFail(new CTNative(context, listener, true, "no fill"));
                    return;
                }
                CTNative ad = new CTNative(context, listener, true, null);
                listener.onAdviewGotAdSucceed(ad);
                listener.onInterstitialLoadSucceed(ad);
            }
        });
    }

    public static void showInterstitial(final CTNative ad) {
        if (ad == null || !ad.isLoaded() || !ad.isInterstitial()) {
            return;
        }
        ad.loaded = false;
        StandInAd.showFullScreen(ad.context, new Runnable() {
            @Override
            public void run() {
                if (ad.listener != null) ad.listener.onAdviewClosed(ad);
            }
        });
    }
}
