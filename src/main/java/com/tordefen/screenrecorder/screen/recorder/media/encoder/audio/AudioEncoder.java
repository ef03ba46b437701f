/*
 * Encodes microphone or supplied PCM audio to AAC-LC. An AudioRecorder captures samples on its own
 * thread, and its listener passes each frame to requestSample. canPrepare builds that recorder
 * first and takes its real sample rate and channel count, so the encoder format matches the
 * captured audio. It then configures and starts the codec. The lifecycle hooks of the base encoder
 * map one to one onto recorder calls: start, stop, pause, resume, and raw mode for suspend.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.base.AbstractEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaCodecWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;

import java.nio.ByteBuffer;

/**
 * Encoder for AAC audio
 */
public class AudioEncoder extends AbstractEncoder {
    /**
     * These defaults of 44100 Hz mono are kept when the constructor gets non-positive values, and
     * they are replaced by the recorder's values after createRecorder succeeds.
     */
    private int sampleRate = 44100;
    private int channelCount = 1;
    private boolean useAudioRecorder = true;

    private AudioRecordWrapper audioSource = null;
    private AudioRecorder recorder = null;
    /**
     * Called on the recorder's thread. Frames go straight to the base encoder's requestSample, and
     * errors go to the encoder's own onError.
     */
    private AudioRecorder.Listener recorderListener = new AudioRecorder.Listener() {
        @Override
        public void onFrame(AudioRecorder recorder, MediaBuffer output) {
            requestSample(output);
        }

        @Override
        public void onError(AudioRecorder recorder, Exception e) {
            AudioEncoder.this.onError(e);
        }
    };

    /**
     * Example: (0, 2, false) gives 44100 Hz stereo and no recorder, so canPrepare only sets up the
     * codec.
     */
    public AudioEncoder(final int samplingRate, final int channels, final boolean useAudioRecorder) {
        if (samplingRate > 0) {
            this.sampleRate = samplingRate;
        }
        if (channels > 0) {
            this.channelCount = channels;
        }
        this.useAudioRecorder = useAudioRecorder;
    }

    /**
     * useAudioRecorder is forced on so that canPrepare wraps the given source in an AudioRecorder.
     */
    public AudioEncoder(AudioRecordWrapper source) {
        this.audioSource = source;
        this.useAudioRecorder = true;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    protected boolean canPrepare() {
        boolean ret = true;
        MediaLog.info("MediaAudioEncoder","prepare:");
        // The EOS flags are reset so that preparing again starts a new stream.
        inputEos = false;
        outputEos = false;
        try {
            // The recorder has to come first, because it can change sampleRate and channelCount,
            // which the format below uses.
            if (useAudioRecorder && !createRecorder()) {
                ret = false;
                MediaLog.error("MediaAudioEncoder", "Prepare AudioRecorder failed");
                return ret;
            }

            // This only checks that an AAC encoder exists. The codec itself is created further
            // down by MIME type, not by this info's name.
            final MediaCodecInfo audioCodecInfo = MediaUtil.selectCodec("audio/mp4a-latm", true);
            if (audioCodecInfo == null) {
                ret = false;
                MediaLog.error("MediaAudioEncoder", "Unable to find an appropriate codec for audio/mp4a-latm");
                return ret;
            }
            MediaLog.info("MediaAudioEncoder", "selected codec: " + audioCodecInfo.getName());

            outputFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, channelCount);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // A channel count of 1 maps to mono, and any other count maps to stereo.
            outputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK,
                                          channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);

            MediaLog.info("MediaAudioEncoder", "format: " + outputFormat);

            codec = MediaCodecWrapper.createEncoder("audio/mp4a-latm");
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaLog.info("MediaAudioEncoder", "prepare finishing");
        } catch (final Exception e) {
            e.printStackTrace();
            MediaLog.info("MediaAudioEncoder", "prepare error!");
            ret = false;
        }
        return ret;
    }

    private boolean createRecorder() {
        // The previous recorder is stopped before it is replaced, so two capture threads do not
        // read at once.
        if (recorder != null) {
            recorder.stop();    // stop existing recorder
        }
        if (audioSource != null) {
            recorder = new AudioRecorder(audioSource, recorderListener);
        } else {
            recorder = new AudioRecorder(sampleRate, channelCount, recorderListener);
        }
        boolean ret = true;
        // On success the source's actual rate and channel count replace the requested ones.
        if (recorder.initialize()) {
            sampleRate = recorder.getSampleRate();
            channelCount = recorder.getChannelCount();
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onFormatReady(MediaFormat outputFormat) {
        // If the format has no KEY_MAX_INPUT_SIZE, -1 is passed, and setBufferSize turns that into
        // 2048.
        if (this.recorder != null && outputFormat != null) {
            // update AudioRecorder buffer based on encoder output
            this.recorder.setBufferSize(MediaFormatUtil.getIntOrDefault(outputFormat, MediaFormat.KEY_MAX_INPUT_SIZE, -1));
        }
    }

    @Override
    protected void onRecordingStarted() {
        if (recorder != null) {
            recorder.start();
        }
    }

    @Override
    protected void onRecordingStopped() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    @Override
    protected void onPaused() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    @Override
    protected void onResumed() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    @Override
    protected void onSuspended() {
        // In raw mode the recorder keeps sending timestamped frames, but fills them from its
        // zeroed array instead of captured samples.
        if (recorder != null) {
            recorder.enableRawMode();
        }
    }

    @Override
    protected void onUnsuspended() {
        if (recorder != null) {
            recorder.disableRawMode();
        }
    }

    @Override
    protected void onEncodedBuffer(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        super.onEncodedBuffer(trackIndex, buffer, info);
    }

    @Override
    protected void onFinish() {
        // The base cleanup runs first, then the externally supplied source is released. The
        // default recorder's own source is released by its thread.
        super.onFinish();
        if (audioSource != null) {
            audioSource.release();
        }
    }

    @Override
    public boolean isAudio() {
        return true;
    }
}
