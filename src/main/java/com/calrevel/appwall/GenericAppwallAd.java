package com.calrevel.appwall;

import android.content.Context;

import com.calrevel.GenericAd;
import com.calrevel.options.GenericAdListener;

/**
 * An appwall ad of one channel.
 */
public abstract class GenericAppwallAd extends GenericAd<GenericAdListener> {

    protected GenericAppwallAd(Context context, String adUnitId, boolean isEnabled, GenericAdListener listener) {
        super(context, adUnitId, isEnabled, listener);
    }
}
