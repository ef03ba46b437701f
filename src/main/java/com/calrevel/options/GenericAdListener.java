package com.calrevel.options;

import com.calrevel.Channel;

/**
 * Load results of an ad.
 */
public interface GenericAdListener<T> {
    void onAdLoaded(T ad);

    void onAdFailedToLoad(T ad, Channel channel, String errorMessage, int errorCode);
}
