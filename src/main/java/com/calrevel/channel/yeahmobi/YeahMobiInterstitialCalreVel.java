package com.calrevel.channel.yeahmobi;

import android.content.Context;

import com.calrevel.interstitial.MatrixGenericInterstitialAd;
import com.calrevel.interstitial.MatrixInterstitialAdListener;
import com.calrevel.interstitial.options.YeahMobiInterstitialOptions;
import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.core.CTService;

/**
 * YeahMobi interstitial of a MatrixInterstitialAd.
 */
public class YeahMobiInterstitialCalreVel extends MatrixGenericInterstitialAd<MatrixInterstitialAdListener> {

    private CTNative loadedAd;

    public YeahMobiInterstitialCalreVel(Context context, YeahMobiInterstitialOptions options, MatrixInterstitialAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    @Override
    public void load() {
        CTService.preloadInterstitial(getAdUnitId(), false, true, getContext(), new CTAdEventListener() {
            @Override
            public void onAdviewGotAdSucceed(CTNative ad) {
                loadedAd = ad;
                if (getListener() != null) getListener().onAdLoaded(YeahMobiInterstitialCalreVel.this);
            }

            @Override
            public void onAdviewGotAdFail(CTNative ad) {
                if (getListener() != null) getListener().onAdFailedToLoad(YeahMobiInterstitialCalreVel.this, channel, ad.getErrorsMsg(), 0);
            }

            @Override
            public void onAdviewClicked(CTNative ad) {
                if (getListener() != null) getListener().onAdClicked(YeahMobiInterstitialCalreVel.this);
            }

            @Override
            public void onAdviewClosed(CTNative ad) {
                if (getListener() != null) getListener().onAdDismissed(YeahMobiInterstitialCalreVel.this);
            }
        });
    }

    @Override
    public void show() {
        if (loadedAd != null) {
            if (getListener() != null) getListener().onAdImpression(this);
            CTService.showInterstitial(loadedAd);
        }
    }
}
