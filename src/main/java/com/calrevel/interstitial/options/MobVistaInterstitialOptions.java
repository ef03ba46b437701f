package com.calrevel.interstitial.options;

import com.calrevel.options.GenericOptions;

public class MobVistaInterstitialOptions extends GenericOptions {

    public MobVistaInterstitialOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericOptions.Builder<MobVistaInterstitialOptions, Builder> {
        @Override
        public MobVistaInterstitialOptions build() {
            return new MobVistaInterstitialOptions(this);
        }
    }
}
