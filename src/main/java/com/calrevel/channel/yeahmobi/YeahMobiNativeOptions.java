package com.calrevel.channel.yeahmobi;

import com.calrevel.options.GenericOptions;

public class YeahMobiNativeOptions extends GenericOptions {

    public YeahMobiNativeOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericOptions.Builder<YeahMobiNativeOptions, Builder> {
        @Override
        public YeahMobiNativeOptions build() {
            return new YeahMobiNativeOptions(this);
        }
    }
}
