package com.calrevel.channel.mobvista;

import android.content.Context;

import com.calrevel.GenericAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.calrevel.nativead.options.MobVistaNativeOptions;

public class MobVistaNativeCalreVel extends GenericAd<MatrixNativeAdListener> {

    public MobVistaNativeCalreVel(Context context, MobVistaNativeOptions options, MatrixNativeAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    @Override
    public void load() {
    }
}
