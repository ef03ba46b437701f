/*
 * Collects which of six ad networks to start and the identifiers each one needs, through a fluent
 * Builder whose with* calls each switch one network's flag on and store its arguments. build()
 * copies every builder field into the public fields of a new options object. Networks that were
 * never requested keep a false flag and an empty string.
 */
package com.calrevel.options;

import android.support.annotation.NonNull;

public final class CalreVelOptions {

    public boolean isInitAdX;
    public boolean isInitAl;
    public boolean isInitGad;
    public boolean isInitMp;
    public boolean isInitMvt;
    public boolean isInitYm;

    public String adxDevKey;
    public String gadAppId;
    public String mpUnitId;
    public String mvtAppId;
    public String mvtAppKey;
    public String ymUnitId;

    /**
     * The constructor is private, so Builder.build() is the only way to create an instance. It
     * copies primitives and string references, so later builder calls do not change an object that
     * was already built.
     */
    private CalreVelOptions(Builder builder) {
        isInitGad = builder.initGad;
        gadAppId = builder.gadAppId;
        isInitMvt = builder.initMvt;
        mvtAppId = builder.mvtAppId;
        mvtAppKey = builder.mvtAppKey;
        isInitYm = builder.initYm;
        ymUnitId = builder.ymUnitId;
        isInitAl = builder.initAl;
        isInitMp = builder.initMp;
        mpUnitId = builder.mpUnitId;
        isInitAdX = builder.initAdX;
        adxDevKey = builder.adxDevKey;
    }

    public static class Builder {

        /**
         * These defaults mean that build() with no with* calls gives every network disabled and
         * every identifier empty.
         */
        private boolean initAdX = false;
        private String adxDevKey = "";

        private boolean initAl = false;

        private boolean initGad = false;
        private String gadAppId = "";

        private boolean initMp = false;
        private String mpUnitId = "";

        private boolean initMvt = false;
        private String mvtAppId = "";
        private String mvtAppKey = "";

        private boolean initYm = false;
        private String ymUnitId = "";

        public Builder() {
        }

        /**
         * The builder is not reset here, so calling build() again gives a separate object that
         * also reflects any calls made in between.
         */
        public CalreVelOptions build() {
            return new CalreVelOptions(this);
        }

        /**
         * Calling this again overwrites the stored id, so the last call wins.
         */
        public Builder withAdMob(@NonNull String appId) {
            initGad = true;
            gadAppId = appId;
            return this;
        }

        public Builder withAdX(@NonNull String devKey) {
            initAdX = true;
            adxDevKey = devKey;
            return this;
        }

        /**
         * AppLovin takes no identifier here, so only its flag is set.
         */
        public Builder withAppLovin() {
            initAl = true;
            return this;
        }

        public Builder withMoPub(@NonNull String unitId) {
            initMp = true;
            mpUnitId = unitId;
            return this;
        }

        /**
         * The id and the key are always stored together, so a MobVista setup never has one without
         * the other.
         */
        public Builder withMobVista(@NonNull String appId, @NonNull String appKey) {
            initMvt = true;
            mvtAppId = appId;
            mvtAppKey = appKey;
            return this;
        }

        public Builder withYeahMobi(@NonNull String unitId) {
            initYm = true;
            ymUnitId = unitId;
            return this;
        }

    }
}
