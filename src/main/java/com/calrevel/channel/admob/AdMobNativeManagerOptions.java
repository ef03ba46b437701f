package com.calrevel.channel.admob;

import com.calrevel.options.GenericOptions;

import java.util.Collections;
import java.util.List;

/**
 * AdMob native manager options: how many ads to request at once, which formats, and the test
 * device ids.
 */
public class AdMobNativeManagerOptions extends GenericOptions {

    private final int adNum;
    private final boolean enabledAppInstall;
    private final boolean enabledContent;
    private final List<String> deviceList;

    public AdMobNativeManagerOptions(Builder builder) {
        super(builder);
        adNum = builder.adNum;
        enabledAppInstall = builder.enabledAppInstall;
        enabledContent = builder.enabledContent;
        deviceList = builder.deviceList;
    }

    public int getAdNum() {
        return adNum;
    }

    public boolean isEnabledAppInstall() {
        return enabledAppInstall;
    }

    public boolean isEnabledContent() {
        return enabledContent;
    }

    public List<String> getDeviceList() {
        return deviceList;
    }

    public static class Builder extends GenericOptions.Builder<AdMobNativeManagerOptions, Builder> {
        private int adNum = 1;
        private boolean enabledAppInstall = true;
        private boolean enabledContent = true;
        private List<String> deviceList = Collections.emptyList();

        @Override
        public AdMobNativeManagerOptions build() {
            return new AdMobNativeManagerOptions(this);
        }

        public Builder setAdNum(int adNum) {
            this.adNum = adNum;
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

        public Builder setDeviceList(List<String> deviceList) {
            this.deviceList = deviceList;
            return this;
        }
    }
}
