/*
 * Declares the general ad settings that AppConfig supplies. It also defines two enums that turn
 * stored strings into a known splash mode or ad network, and each enum falls back to a fixed
 * default when the input matches nothing.
 */
package com.tordefen.screenrecorder.editor.ad;

public interface IAdConfig {

    int getTimeAllowExit();

    String getShowAdType();

    String getAdnetworkPriority();

    enum SplashType {

        CLOSE("CLOSE"), AUTO_CLOSE("AUTO_CLOSE"), INTERSTITIAL("INTERSTITIAL");

        private String value;


        SplashType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return getValue();
        }

        /**
         * Matches on the enum's string value, ignoring case. A null or unmatched name returns
         * CLOSE, because equalsIgnoreCase(null) is false for every constant.
         */
        public static SplashType getType(String compoundName) {
            for (SplashType compound : SplashType.values()) {
                if (compound.getValue().equalsIgnoreCase(compoundName)) {
                    return compound;
                }
            }

            return SplashType.CLOSE;
        }

    }


    enum AdNetworkType {

        AM("AM"), FB("FB");

        private String value;

        AdNetworkType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return getValue();
        }

        /**
         * Same case-insensitive matching as SplashType.getType. A null or unrecognised name
         * returns AM.
         */
        public static AdNetworkType getType(String compoundName) {
            for (AdNetworkType compound : AdNetworkType.values()) {
                if (compound.getValue().equalsIgnoreCase(compoundName)) {
                    return compound;
                }
            }

            return AdNetworkType.AM;
        }

    }
}
