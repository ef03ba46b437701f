package com.calrevel.nativead;

import android.content.Context;

import com.calrevel.GenericAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads adNum native ads of one channel in one request and keeps them in nativeAdList.
 */
public abstract class GenericNativeManagerAd<T extends GenericNativeAd> extends GenericAd<MatrixNativeAdManagerListener> {

    protected int adNum;
    protected final List<T> nativeAdList = new ArrayList<>();

    protected GenericNativeManagerAd(Context context, String adUnitId, boolean isEnabled, MatrixNativeAdManagerListener listener) {
        super(context, adUnitId, isEnabled, listener);
    }

    public List<T> getNativeAdList() {
        return nativeAdList;
    }
}
