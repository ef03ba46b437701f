package com.tordefen.screenrecorder.screen.recorder.utils;

/** Screen and device helpers: the same as DeviceUtils, under the name some callers use. */
public class DeviceUtil extends DeviceUtils {
}
