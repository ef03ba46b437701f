package com.tordefen.screenrecorder.screen.recorder.utils;

/** Logger under the name some callers use. */
public class LogHelper extends Logger {
}
