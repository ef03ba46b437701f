/*
 * Answers every feature-code query with false, whatever code is passed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data;

public class FbFeatureGate {
    public static boolean isSupported(String code) {
        return false;
    }
}
