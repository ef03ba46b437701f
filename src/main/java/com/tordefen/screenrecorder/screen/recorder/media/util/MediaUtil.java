package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;

/**
 * Codec selection, encode formats and size/bitrate arithmetic for the media engine.
 */
public final class MediaUtil {

    private MediaUtil() {
    }

    /**
     * The formats of the first audio track ([0]) and the first video track ([1]) of a file; an
     * entry is null when the file has no such track or can't be read.
     */
    public static MediaFormat[] getTrackFormats(String path) {
        MediaFormat[] formats = new MediaFormat[2];
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("audio/") && formats[0] == null) {
                    formats[0] = format;
                } else if (mime.startsWith("video/") && formats[1] == null) {
                    formats[1] = format;
                }
            }
        } catch (Exception e) {
            MediaLog.warn("MediaUtil", "can not read tracks of " + path + ": " + e.getMessage());
        } finally {
            extractor.release();
        }
        return formats;
    }

    /** The first codec for the MIME type, an encoder or a decoder; null when there is none. */
    public static MediaCodecInfo selectCodec(String mimeType, boolean encoder) {
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder() != encoder) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * A YUV 4:2:0 colour format that the decoder for the MIME type writes into buffers, or -1.
     */
    public static int selectColorFormat(String mimeType) {
        MediaCodecInfo info = selectCodec(mimeType, false);
        if (info == null) {
            return -1;
        }
        int[] colorFormats = info.getCapabilitiesForType(mimeType).colorFormats;
        for (int format : colorFormats) {
            switch (format) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                    return format;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * The size, no larger than asked, that the encoder for the MIME type takes: each side brought
     * down to the encoder's alignment and range. Unchanged when there is no such encoder.
     */
    public static Size adjustVideoSize(String mimeType, int width, int height) {
        MediaCodecInfo info = selectCodec(mimeType, true);
        if (info == null) {
            return new Size(width, height);
        }
        MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(mimeType).getVideoCapabilities();
        if (caps == null) {
            return new Size(width, height);
        }
        int wAlign = caps.getWidthAlignment();
        int hAlign = caps.getHeightAlignment();
        int w = Math.min(width, caps.getSupportedWidths().getUpper());
        int h = Math.min(height, caps.getSupportedHeights().getUpper());
        w = Math.max(w / wAlign * wAlign, caps.getSupportedWidths().getLower());
        h = Math.max(h / hAlign * hAlign, caps.getSupportedHeights().getLower());
        return new Size(w, h);
    }

    /**
     * An encode format. Sizes are brought to what the encoder takes; encWidth/encHeight, when
     * positive, replace width/height; a negative colour format means input from a Surface.
     */
    public static MediaFormat createEncodeFormat(String mime, int width, int height, int bitRate, int frameRate,
                                                 int iFrameInterval, int encWidth, int encHeight, int colorFormat) {
        int w = encWidth > 0 ? encWidth : width;
        int h = encHeight > 0 ? encHeight : height;
        Size size = adjustVideoSize(mime, w, h);
        MediaFormat format = MediaFormat.createVideoFormat(mime, size.getWidth(), size.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat < 0
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface : colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return format;
    }

    /**
     * A Surface-input encode format with the given profile and level, as the device's encoder for
     * the MIME type gives it back once started: with its codec data (csd-0, and csd-1 for AVC).
     * When there is no such encoder, or it gives no format, the format asked for, without codec
     * data.
     */
    public static MediaFormat createVideoFormatForEncode(String mime, int profile, int level, int width, int height, int frameRate) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        if (profile > 0) {
            format.setInteger(MediaFormat.KEY_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_LEVEL, level);
        }
        MediaCodec encoder = null;
        Surface surface = null;
        try {
            encoder = MediaCodec.createEncoderByType(mime);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = encoder.createInputSurface();
            encoder.start();
            // no frame is drawn: the end of input asks the encoder for what it has, its codec data
            encoder.signalEndOfInputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < 20; i++) {
                int index = encoder.dequeueOutputBuffer(info, 50000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    return encoder.getOutputFormat();
                } else if (index >= 0) {
                    encoder.releaseOutputBuffer(index, false);
                }
            }
        } catch (Exception e) {
            MediaLog.warn("MediaUtil", "no encoder output format for " + mime + ": " + e.getMessage());
        } finally {
            if (surface != null) {
                surface.release();
            }
            if (encoder != null) {
                encoder.release();
            }
        }
        return format;
    }

    /**
     * An AAC-LC format with its AudioSpecificConfig as csd-0.
     */
    public static MediaFormat createAacFormat(String mime, int sampleRate, int channelCount, int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        int index = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) {
                index = i;
                break;
            }
        }
        int config = (MediaCodecInfo.CodecProfileLevel.AACObjectLC << 11) | (index << 7) | (channelCount << 3);
        format.setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
        return format;
    }

    /**
     * Whether the encoder for the MIME type takes the profile at the level: the level must not be
     * above the encoder's own (encoderLevel) nor the one it lists for the profile.
     */
    public static boolean isEncoderConfigurable(String mimeType, int encoderLevel, int profile, int level) {
        MediaCodecInfo info = selectCodec(mimeType, true);
        if (info == null) {
            return false;
        }
        if (encoderLevel > 0 && level > encoderLevel) {
            return false;
        }
        for (MediaCodecInfo.CodecProfileLevel pl : info.getCapabilitiesForType(mimeType).profileLevels) {
            if (pl.profile == profile && pl.level >= level) {
                return true;
            }
        }
        return false;
    }

    /** Bytes that durationMs of media at bitrate (bits per second) take. */
    public static long bitrateToBytes(long durationMs, int bitrate) {
        return durationMs * bitrate / 8 / 1000;
    }

    /** Milliseconds of media at bitrate (bits per second) that the bytes hold. */
    public static long bytesToDurationMs(long bytes, int bitrate) {
        return bitrate <= 0 ? 0 : bytes * 8 * 1000 / bitrate;
    }

    /** Reports the largest size that the AVC encoder takes. */
    public static void reportMaxResolution() {
        MediaCodecInfo info = selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true);
        if (info == null) {
            return;
        }
        MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
        if (caps != null) {
            Logger.logMessage("media_sdk", "max_resolution",
                    caps.getSupportedWidths().getUpper() + "x" + caps.getSupportedHeights().getUpper());
        }
    }
}
