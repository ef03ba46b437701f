/*
 * Holds the resolution, bitrate and frame rate handed to the live encoder. There is one factory
 * per preset, plus a map from preset name to a config built once at class load. Every preset uses
 * 30 fps, and bitrate rises from 500000 at 240p to 25000000 at 2160p.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

import java.util.HashMap;
import java.util.Map;

public class LiveEncoderConfig {
    /**
     * Each name maps to one shared instance. The fields are public and mutable, so changing a
     * looked-up preset changes it for every later lookup.
     */
    public static final Map<String, LiveEncoderConfig> presets = new HashMap<>();

    static {
        presets.put("240p", create240p());
        presets.put("360p", create360p());
        presets.put("480p", create480p());
        presets.put("720p", create720p());
        presets.put("1080p", create1080p());
        presets.put("1440p", create1440p());
        presets.put("2160p", create2160p());
    }

    /**
     * Each factory call returns a new instance, so callers can alter the result without touching
     * the map.
     */
    public static final LiveEncoderConfig create240p() {
        return new LiveEncoderConfig(new Resolution("240p", 426, 240),
                500000,
                new FrameRate("30fps", 30));
    }

    public static final LiveEncoderConfig create360p() {
        return new LiveEncoderConfig(new Resolution("360p", 640, 360),
                700000,
                new FrameRate("30fps", 30));
    }


    public static final LiveEncoderConfig create480p() {
        return new LiveEncoderConfig(new Resolution("480p", 854, 480),
                1250000,
                new FrameRate("30fps", 30));
    }

    public static final LiveEncoderConfig create720p() {
        return new LiveEncoderConfig(new Resolution("720p", 1280, 720),
                2000000,
                new FrameRate("30fps", 30));
    }

    public static final LiveEncoderConfig create1080p() {
        return new LiveEncoderConfig(new Resolution("1080p", 1920, 1080),
                4000000,
                new FrameRate("30fps", 30));
    }

    public static final LiveEncoderConfig create1440p() {
        return new LiveEncoderConfig(new Resolution("1440p", 2560, 1440),
                10000000,
                new FrameRate("30fps", 30));
    }

    public static final LiveEncoderConfig create2160p() {
        return new LiveEncoderConfig(new Resolution("2160p", 3840, 2160),
                25000000,
                new FrameRate("30fps", 30));
    }

    /**
     * LiveEncoder reads width and height for the screen encoder size, the watermark aspect and the
     * pause frame.
     */
    public Resolution resolution;
    public int bitrate;
    public FrameRate frameRate;

    public LiveEncoderConfig(Resolution resolution, int bitrate, FrameRate frameRate) {
        this.resolution = resolution;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }


    @Override
    public String toString() {
        // The labels in the output differ from the field names.
        return "LiveEncoderConfig{" +
                "resolution=" + resolution +
                ", bitrates=" + bitrate +
                ", framerates=" + frameRate +
                '}';
    }

    public static final class Resolution {

        public String name;
        public int width;
        public int height;

        public Resolution(String name, int width, int height) {
            this.name = name;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Resolution{" +
                    "resolution='" + name + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    public static final class FrameRate {
        public int fps;
        /**
         * Text label of the rate, e.g. "30fps", kept beside the numeric fps.
         */
        public String cdnFrameRate;

        /**
         * Takes the label first and the number second, the reverse of the field order.
         */
        public FrameRate(String cdnFrameRate, int fps) {
            this.fps = fps;
            this.cdnFrameRate = cdnFrameRate;
        }

        @Override
        public String toString() {
            return "FrameRate{" +
                    "frameRat=" + fps +
                    ", cdnFrameFrate='" + cdnFrameRate + '\'' +
                    '}';
        }
    }


}
