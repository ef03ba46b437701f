/*
 * Holds the AdMob native settings on top of the generic options: which of the two native formats
 * to request and which test device ids to register. The fluent Builder fills them in.
 */
package com.calrevel.channel.admob;

import com.calrevel.options.GenericOptions;

import java.util.Collections;
import java.util.List;

public class AdMobNativeOptions extends GenericOptions {

    private boolean enabledAppInstall;
    private boolean enabledContent;

    private List<String> deviceList;

    public AdMobNativeOptions(Builder builder) {
        super(builder);
        enabledAppInstall = builder.enabledAppInstall;
        enabledContent =  builder.enabledContent;
        deviceList = builder.deviceList;
    }

    public List<String> getDeviceList() {
        return deviceList;
    }

    public boolean isEnabledAppInstall() {
        return enabledAppInstall;
    }

    public boolean isEnabledContent() {
        return enabledContent;
    }


    public static class Builder extends GenericOptions.Builder<AdMobNativeOptions, Builder> {

        /**
         * Both formats are requested unless switched off, and the device list starts as an
         * immutable empty list rather than null.
         */
        private boolean enabledAppInstall = true;
        private boolean enabledContent = true;

        private List<String> deviceList = Collections.emptyList();

        @Override
        public AdMobNativeOptions build() {
            return new AdMobNativeOptions(this);
        }

        /**
         * The list reference is stored as given, so later changes by the caller show through, and
         * passing null replaces the empty default.
         */
        public Builder setDeviceList(List<String> deviceList) {
            this.deviceList = deviceList;
            return this;
        }

        public Builder setEnabledAppInstall(boolean enabled) {
            this.enabledAppInstall = enabled;
            return this;
        }

        public Builder setEnabledContent(boolean enabled) {
            this.enabledContent = enabled;
            return this;
        }
    }
}
