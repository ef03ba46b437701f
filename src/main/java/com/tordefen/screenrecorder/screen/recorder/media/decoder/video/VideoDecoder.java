/*
 * Decodes the first video track of a media source into either a Surface or plain output buffers,
 * by filling in hooks of BaseMediaDecoder. extractFormat finds and selects the video track on the
 * extractor. createCodecWrapper then sets the color format in that track's format, and
 * createDecoder searches the platform codec list for a decoder to configure and start. setSurface
 * has to be called before createCodecWrapper, because the surface field decides both the color
 * format and the configure target.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoder.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaCodecWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;

public class VideoDecoder extends BaseMediaDecoder {
    private Surface surface;

    @Override
    protected boolean isAudio() {
        return false;
    }

    @Override
    protected MediaFormat extractFormat(MediaExtractor extractor) {
        try {
            final int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                final MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                // A track with no MIME string throws here, and the catch below turns that into a
                // null result, the same as finding no video track.
                if (mime.startsWith("video/")) {
                    logDebug("prepare format:" + format);
                    // Selecting the track makes the extractor return samples only from this track.
                    extractor.selectTrack(i);
                    return format;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected MediaCodecWrapper createCodecWrapper(MediaFormat format) {
        final String mimeType = format.getString(MediaFormat.KEY_MIME);
        // Without a surface the decoder writes into buffers, so it needs a color format chosen by
        // MediaUtil.
        if (surface == null) {
            final int colorFormat = MediaUtil.selectColorFormat(mimeType);
            logDebug("decoder select colorFormat: " + Integer.toHexString(colorFormat));
            // A negative color format means none was found, and null is returned as the failure
            // result.
            if (colorFormat < 0) {
                return null;
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        } else {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        }
        return createDecoder(mimeType, format);
    }

    private MediaCodecWrapper createDecoder(String mimeType, MediaFormat format) {
        // At most two matching decoders are tried: each match lowers this counter, and the loop
        // stops at zero even when both attempts failed.
        int ignoreCodec = 2;
        MediaCodecWrapper codecWrapper = null;
        final int n = MediaCodecList.getCodecCount();
        for (int i = 0; i < n; i++) {
            final MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                continue;    // skip encoder
            }
            final String[] types = info.getSupportedTypes();
            boolean found = false;
            // A video type listed after any non-video type of the same codec is never compared.
            for (String type : types) {
                if (!type.startsWith("video/")) {
                    // stop at the first non-video type
                    break;
                }
                if (type.equalsIgnoreCase(mimeType)) {
                    logDebug("codec:" + info.getName() + ",MIME=" + type);
                    found = true;
                    break;
                }
            }
            if (found) {
                ignoreCodec--;
                try {
                    codecWrapper = MediaCodecWrapper.createByCodecName(info.getName());
                    // A null surface configures buffer output.
                    codecWrapper.configure(format, surface, null, 0);
                    codecWrapper.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failed wrapper is released, and resetting it to null lets the check
                    // below keep searching.
                    if (codecWrapper != null) {
                        codecWrapper.release();
                        codecWrapper = null;
                    }
                }
                if (ignoreCodec <= 0 || codecWrapper != null) {
                    break;
                }
            }
        }
        // Null when no decoder matched or every attempt threw.
        return codecWrapper;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }
}
