/*
 * Three connection quality values: good, bad and no data.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter;

public enum ConnectionQuality{
    GOOD,
    BAD,
    NODATA
}
