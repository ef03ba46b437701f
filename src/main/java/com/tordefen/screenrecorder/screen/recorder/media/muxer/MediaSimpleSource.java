/*
 * Wraps a fixed MediaFormat as a source and treats it as audio when its MIME type starts with
 * "audio/". prepare reports the format through onFormatChanged, begin requests a track and keeps
 * the returned index, and requestSample stamps that index on each buffer before passing it to the
 * listener. The size and rate getters read the format and pass 0 as the default for a missing key.
 */
package com.tordefen.screenrecorder.screen.recorder.media.muxer;

import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;

public class MediaSimpleSource extends MediaSource {

    private boolean started = false;
    private MediaFormat format;
    private boolean isAudioTrack;

    public MediaSimpleSource(MediaFormat format) {
        super();
        // The format must carry a MIME type, since that alone decides whether this is an audio
        // track.
        this.format = format;
        this.isAudioTrack = format.getString(MediaFormat.KEY_MIME).startsWith("audio/");
    }

    @Override
    public boolean prepare() {
        super.prepare();

        MediaSourceListener listener = getListener();
        if (listener != null) {
            listener.onFormatChanged(MediaSimpleSource.this, isAudioTrack, format);
        }

        return true;
    }

    @Override
    public void begin() {
        // Started is reported before the track request. With no listener, trackIndex keeps its
        // default of 0 and started is still set.
        notifyStarted();

        MediaSourceListener listener = getListener();
        if (listener != null) {
            trackIndex = listener.onFormatRequested(MediaSimpleSource.this, isAudioTrack, format);
        }

        started = true;
    }

    @Override
    public void stop() {
        // super.stop marks the source finished before onStopped is sent.
        super.stop();

        notifyStopped();
    }

    @Override
    public void requestSample(MediaBuffer buffer) {
        // Samples cannot be requested before begin has run.
        if (!started) {
            throw new IllegalStateException("MediaSimpleSource has not been started!");
        }

        buffer.trackIndex = trackIndex;
        // With no listener, the buffer is handed straight back through notifyListener.
        if (!notifySample(buffer)) buffer.notifyListener();
    }

    @Override
    public boolean isAudio() {
        return isAudioTrack;
    }

    @Override
    public int getWidth() {
        return MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_WIDTH, 0);
    }

    @Override
    public int getHeight() {
        return MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_HEIGHT, 0);
    }

    @Override
    public int getFrameRate() {
        return MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_FRAME_RATE, 0);
    }

    @Override
    public int getSampleRate() {
        return MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
    }

    @Override
    public int getChannelCount() {
        return MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
    }
}
