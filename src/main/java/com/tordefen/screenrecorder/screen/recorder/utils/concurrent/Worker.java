package com.tordefen.screenrecorder.screen.recorder.utils.concurrent;

import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/** The same main-thread (post...) and background (execute) scheduling as ThreadUtils. */
public class Worker extends ThreadUtils {
}
