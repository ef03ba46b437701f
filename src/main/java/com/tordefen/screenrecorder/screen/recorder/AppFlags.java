package com.tordefen.screenrecorder.screen.recorder;

/** Build switches: both off in a release build. */
public class AppFlags {
    public static final boolean debugEnabled = false;
    public static final boolean internalEnabled = false;
}
