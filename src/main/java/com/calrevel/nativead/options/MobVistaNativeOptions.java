package com.calrevel.nativead.options;

import com.calrevel.options.GenericOptions;

public class MobVistaNativeOptions extends GenericOptions {

    public MobVistaNativeOptions(Builder builder) {
        super(builder);
    }

    public static class Builder extends GenericOptions.Builder<MobVistaNativeOptions, Builder> {
        @Override
        public MobVistaNativeOptions build() {
            return new MobVistaNativeOptions(this);
        }
    }
}
