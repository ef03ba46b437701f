package com.calrevel;

/**
 * The ad networks a MatrixAd can load from. Each channel names its classes by convention:
 * com.calrevel.channel.PACKAGE.PREFIX{Native|NativeManager|Interstitial|Appwall}CalreVel.
 */
public enum Channel {
    GAD("gad", "admob", "AdMob"),
    FAN("fan", "fan", "FAN"),
    YM("ym", "yeahmobi", "YeahMobi"),
    MVT("mvt", "mobvista", "MobVista"),
    AL("al", "applovin", "AppLovin"),
    MP("mp", "mopub", "MoPub"),
    ADX("adx", "adx", "AdX");

    private final String name;
    private final String packageName;
    private final String classPrefix;

    Channel(String name, String packageName, String classPrefix) {
        this.name = name;
        this.packageName = packageName;
        this.classPrefix = classPrefix;
    }

    public String getName() {
        return name;
    }

    /**
     * Accepts the short name ("gad") or the constant name ("GAD"), in any case. Anything else
     * throws IllegalArgumentException.
     */
    public static Channel fromString(String value) {
        for (Channel channel : values()) {
            if (channel.name.equalsIgnoreCase(value) || channel.name().equalsIgnoreCase(value)) {
                return channel;
            }
        }
        throw new IllegalArgumentException("Unknown channel: " + value);
    }

    private String className(String kind) {
        return "com.calrevel.channel." + packageName + "." + classPrefix + kind + "CalreVel";
    }

    public String getNativeClassName() {
        return className("Native");
    }

    public String getNativeManagerClassName() {
        return className("NativeManager");
    }

    public String getInterstitialClassName() {
        return className("Interstitial");
    }

    public String getAppwallClassName() {
        return className("Appwall");
    }

    public String getNativeEventPrefix() {
        return name + "_native_";
    }

    public String getInterstitialEventPrefix() {
        return name + "_inter_";
    }
}
