// Stand-in for the YeahMobi CloudTech ad SDK's listener of a multi-ad request (an ad network; no
// registry serves it).
package com.pridefen.ads.callback;

import com.pridefen.ads.core.CTAdvanceNative;

import java.util.List;

public abstract class MultiAdsEventListener extends CTAdEventListener {
    public void onMultiNativeAdsSuccessful(List<CTAdvanceNative> ads) {
    }
}
