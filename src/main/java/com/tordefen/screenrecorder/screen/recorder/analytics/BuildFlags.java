/*
 * Republishes the AppFlags debug and internal switches as static final fields; ApiConfig reads
 * internalEnabled.
 */
package com.tordefen.screenrecorder.screen.recorder.analytics;

import com.tordefen.screenrecorder.screen.recorder.AppFlags;

public class BuildFlags {

    public static final boolean debugEnabled = AppFlags.debugEnabled;
    public static final boolean internalEnabled = AppFlags.internalEnabled;
}
