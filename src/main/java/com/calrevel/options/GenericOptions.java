package com.calrevel.options;

/**
 * The options every channel's ad takes: its ad unit id and whether it is enabled.
 */
public abstract class GenericOptions {

    private final String adUnitId;
    private final boolean enabled;

    protected GenericOptions(Builder builder) {
        adUnitId = builder.adUnitId;
        enabled = builder.enabled;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static abstract class Builder<O extends GenericOptions, B extends Builder<O, B>> {
        private String adUnitId = "";
        private boolean enabled = true;

        public abstract O build();

        public B setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return (B) this;
        }

        public B setEnabled(boolean enabled) {
            this.enabled = enabled;
            return (B) this;
        }
    }
}
