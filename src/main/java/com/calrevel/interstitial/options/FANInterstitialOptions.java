package com.calrevel.interstitial.options;

import com.calrevel.options.GenericOptions;

public class FANInterstitialOptions extends GenericOptions {

    public FANInterstitialOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericOptions.Builder<FANInterstitialOptions, Builder> {
        @Override
        public FANInterstitialOptions build() {
            return new FANInterstitialOptions(this);
        }
    }
}
