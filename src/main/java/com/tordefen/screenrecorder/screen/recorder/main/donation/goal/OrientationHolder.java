package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import android.content.res.Configuration;

/**
 * Holds the screen orientation last reported to the application.
 */
public class OrientationHolder {
    public static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;
}
