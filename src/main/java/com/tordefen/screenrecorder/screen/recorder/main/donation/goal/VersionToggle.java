/*
 * Enabled only while the shared static version equals the value given to this instance; assigning
 * version switches every VersionToggle at once.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

public class VersionToggle implements Toggle {
    private final int expectedVersion;
    private int currentVersion() {
        return version;
    }
    public VersionToggle(int version) {
        this.expectedVersion = version;
    }
    @Override
    public boolean isEnabled() {
        return expectedVersion == currentVersion();
    }
    public volatile static int version = 1;
}
