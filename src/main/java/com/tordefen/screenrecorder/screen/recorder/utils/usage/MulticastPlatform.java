package com.tordefen.screenrecorder.screen.recorder.utils.usage;

/** Callbacks that UsageMonitor hands app launches to. */
public class MulticastPlatform {

    public interface AppLaunchListener {
        /** A package (level 1) or activity class name (level 2) that came to the foreground. */
        void onAppLaunched(String packageName);
    }
}
