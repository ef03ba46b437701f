package com.calrevel.channel.mobvista;

import android.content.Context;

import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.calrevel.nativead.options.MobVistaNativeOptions;

public class MobVistaNativeCalreVel extends GenericNativeAd {

    public MobVistaNativeCalreVel(Context context, MobVistaNativeOptions options, MatrixNativeAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    @Override
    public void load() {
    }
}
