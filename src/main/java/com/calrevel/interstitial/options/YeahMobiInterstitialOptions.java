package com.calrevel.interstitial.options;

import com.calrevel.options.GenericOptions;

public class YeahMobiInterstitialOptions extends GenericOptions {

    public YeahMobiInterstitialOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericOptions.Builder<YeahMobiInterstitialOptions, Builder> {
        @Override
        public YeahMobiInterstitialOptions build() {
            return new YeahMobiInterstitialOptions(this);
        }
    }
}
