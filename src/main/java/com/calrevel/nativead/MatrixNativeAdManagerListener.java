package com.calrevel.nativead;

import com.calrevel.options.GenericAdListener;

public interface MatrixNativeAdManagerListener extends GenericAdListener<GenericNativeManagerAd> {
    void onAdImpression(GenericNativeManagerAd ad);

    void onAdClicked(GenericNativeManagerAd ad);
}
