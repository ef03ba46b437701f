package com.calrevel.channel.yeahmobi;

import com.calrevel.options.GenericOptions;

/**
 * YeahMobi native manager options: how many ads to request at once.
 */
public class YeahMobiNativeManagerOptions extends GenericOptions {

    private final int adNum;

    public YeahMobiNativeManagerOptions(Builder builder) {
        super(builder);
        adNum = builder.adNum;
    }

    public int getAdNum() {
        return adNum;
    }

    public static class Builder extends GenericOptions.Builder<YeahMobiNativeManagerOptions, Builder> {
        private int adNum = 1;

        @Override
        public YeahMobiNativeManagerOptions build() {
            return new YeahMobiNativeManagerOptions(this);
        }

        public Builder setAdNum(int adNum) {
            this.adNum = adNum;
            return this;
        }
    }
}
