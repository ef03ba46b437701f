/*
 * Obtains an H.264 sequence parameter set. parseAvcConfig takes the csd-0 codec-specific data from
 * a MediaFormat and hands it to AvcConfigParser. createAvcConfig first builds an encoder format
 * through MediaUtil and then parses that format, so its result is null whenever the built format
 * carries no csd-0.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.h264.sps.AvcConfigParser;
import com.tordefen.screenrecorder.screen.recorder.media.h264.sps.SeqParamSet;

import java.nio.ByteBuffer;

public class AvcConfigUtil {
    /**
     * Null when the format is null, lacks csd-0, or the parser throws. Parse errors go to
     * Logger.logError, which throws if Logger.init has not been called.
     */
    public static SeqParamSet parseAvcConfig(MediaFormat mediaFormat) {
        SeqParamSet config = null;
        if (mediaFormat != null && mediaFormat.containsKey("csd-0")) {
            ByteBuffer buffer = mediaFormat.getByteBuffer("csd-0");
            try {
                config = AvcConfigParser.parse(buffer);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        return config;
    }

    public static SeqParamSet createAvcConfig(String mime, int codecProfile, int codecLevel, int width, int height, int frameRate) {
        // Width, height and frame rate pass through MediaUtil.createEncodeFormat before the
        // profile and level are applied.
        MediaFormat encoderFormat = createFormat(mime, codecProfile, codecLevel, width, height, frameRate);
        return parseAvcConfig(encoderFormat);
    }

    private static MediaFormat createFormat(String mime, int codecProfile, int codecLevel, int width, int height, int frameRate) {
        // Only width, height and frame rate are read back from this intermediate format; its
        // bitrate and other settings are discarded.
        MediaFormat mediaFormat = MediaUtil.createEncodeFormat(mime, width, height, 1000000, frameRate, 5, -1, -1, -1);
        return MediaUtil.createVideoFormatForEncode(mime, codecProfile, codecLevel, mediaFormat.getInteger(MediaFormat.KEY_WIDTH), mediaFormat.getInteger(MediaFormat.KEY_HEIGHT), mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
    }
}
