package com.tordefen.screenrecorder.screen.recorder.utils;

/** Short-named logging calls over Logger. */
public class LogHelper extends Logger {

    public static void d(String tag, String message) {
        debug(tag, message);
    }
}
