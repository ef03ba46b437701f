package com.tordefen.screenrecorder.screen.recorder.main.storage;

/**
 * Process-wide flags of what the app is doing now. RecordService sets recording (countdown,
 * recording or paused), counting (countdown) and paused, ScreenshotManager sets capturing (a
 * screenshot being taken), LiveStreamManager sets liveEnabled (a live stream prepared or started).
 * The other names are read by callers and stay false unless someone sets them.
 */
public class RecordingState {
    public static volatile boolean recording;
    public static volatile boolean liveEnabled;
    public static volatile boolean livePlayerFullscreen;
    public static volatile boolean active;
    public static volatile boolean foreground;

    public static volatile boolean isRecording;
    public static volatile boolean isPaused;
    public static volatile boolean isLiving;
    public static volatile boolean isBusy;
    public static volatile boolean isActive;
    public static volatile boolean live;
    public static volatile boolean liveActive;
    public static volatile boolean enabled;
    public static volatile boolean counting;
    public static volatile boolean paused;
    public static volatile boolean capturing;
}
