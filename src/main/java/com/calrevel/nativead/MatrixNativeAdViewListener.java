package com.calrevel.nativead;

/**
 * Told when the user clicks an ad shown in a MatrixNativeAdView.
 */
public interface MatrixNativeAdViewListener {
    void onAdViewClicked(MatrixNativeAdView view);
}
