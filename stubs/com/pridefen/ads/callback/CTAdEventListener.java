// Stand-in for the YeahMobi CloudTech ad SDK's event listener (an ad network; no registry serves
// it). Callbacks do nothing unless overridden.
package com.pridefen.ads.callback;

import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.vo.AdsNativeVO;

public abstract class CTAdEventListener {
    public void onAdviewGotAdSucceed(CTNative ad) {
    }

    public void onAdviewGotAdFail(CTNative ad) {
    }

    public void onInterstitialLoadSucceed(CTNative ad) {
    }

    public void onAdviewIntoLandpage(CTNative ad) {
    }

    public void onAdviewDismissedLandpage(CTNative ad) {
    }

    public void onAdviewDestroyed(CTNative ad) {
    }

    public void onAdviewClosed(CTNative ad) {
    }

    public void onAdviewClicked(CTNative ad) {
    }

    public void onAdsVoGotAdSucceed(AdsNativeVO vo) {
    }

    public void onStartLandingPageFail(CTNative ad) {
    }
}
