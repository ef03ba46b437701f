/*
 * Decodes the audio track of a media source: extractFormat picks and selects the first audio
 * track, then createCodecWrapper builds a started decoder configured from that track's format.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaCodecWrapper;

public class AudioTrackDecoder extends BaseMediaDecoder {

    public AudioTrackDecoder() {
        setRoundTimestamps(true);
    }

    @Override
    protected boolean isAudio() {
        return true;
    }

    @Override
    protected MediaFormat extractFormat(MediaExtractor extractor) {
        try {
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    logDebug("prepare format:" + format);
                    // Selecting the track makes the extractor return samples from it on later
                    // reads.
                    extractor.selectTrack(i);
                    return format;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no track has an audio MIME type or when reading the formats throws.
        return null;
    }

    @Override
    protected MediaCodecWrapper createCodecWrapper(MediaFormat format) {
        MediaCodecWrapper mediaCodec = null;
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            mediaCodec = MediaCodecWrapper.createDecoder(mime);
            // Audio needs no output surface, so null is passed for both surface and crypto.
            mediaCodec.configure(format, null, null, 0);
            mediaCodec.start();
        } catch (Exception e) {
            e.printStackTrace();

            // On failure the partly set-up codec is released and null is returned, so callers get
            // either a started decoder or nothing.
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }
        }
        return mediaCodec;
    }
}
