/*
 * Gate that reports whether a feature is currently on.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

public interface Toggle {
    boolean isEnabled();
}
