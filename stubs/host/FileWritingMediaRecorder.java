// Stand-in for the device's media recorder service, which the host (Robolectric) has not:
// Robolectric's MediaRecorder records nothing and writes no file. As on a device, start() opens
// (creates) the output file, and the recorder records what its input gives: each frame queued onto
// its surface (getSurface, ScreenCompositor) becomes one small H.264 frame at the time it comes, by the
// device's clock, as the host's video encoder makes it (DeviceCodecs), and, with an audio source set,
// the microphone's samples (Microphone) become its sound, one AAC frame per 1024 samples a channel
// as the host's AAC encoder makes them. A frame queued before start() is taken as the recording
// starts. Paused, it takes neither frames nor sound, and the paused time is left out. At stop() it
// writes the MP4 through the same MPEG-4 writer as MediaMuxer (Mp4Writer), the video turned by the
// orientation hint; a recorder stopped before any frame came fails its stop(), as a device's does.
package host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaRecorder.class)
public class FileWritingMediaRecorder extends ShadowMediaRecorder {
    private static final Map<Surface, FileWritingMediaRecorder> surfaces = Collections.synchronizedMap(new WeakHashMap<>());

    private int orientation;
    private boolean soundSet;
    private byte[] samples;
    private MediaMuxer muxer;
    private int videoTrack;
    private int audioTrack;
    private AudioRecord microphone;
    private Thread sound;
    private boolean frameWaiting;
    private int frames;
    private boolean paused;
    private long startUs;
    private long pausedUs; // the paused time so far; while paused, from when the pause began
    private long soundBytes;
    private int soundTaken; // the bytes at the start of samples not yet in a frame

    @Implementation
    @Override
    protected Surface getSurface() {
        Surface surface = super.getSurface();
        surfaces.put(surface, this);
        return surface;
    }

    /** The recorder whose surface this is, or null. */
    static FileWritingMediaRecorder of(Surface surface) {
        return surfaces.get(surface);
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        orientation = degrees;
    }

    @Implementation
    @Override
    protected void setAudioSource(int source) {
        super.setAudioSource(source);
        soundSet = true;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 8000;
        int channels = Math.max(1, getAudioChannels());
        if (soundSet) {
            int second = rate * channels * 2;
            samples = new byte[second + 2048 * channels]; // a second of them, after those of a frame not yet made
            microphone = new AudioRecord(getAudioSource(), rate, channels == 1 ? AudioFormat.CHANNEL_IN_MONO
                    : AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, second);
            microphone.startRecording();
        }
        synchronized (this) {
            try {
                muxer = new MediaMuxer(getOutputPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, getVideoWidth(), getVideoHeight());
            DeviceCodecs.avcConfig(video);
            videoTrack = muxer.addTrack(video);
            if (microphone != null) {
                MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
                audio.setByteBuffer("csd-0", DeviceCodecs.aacConfig(rate, channels));
                audio.setInteger(MediaFormat.KEY_BIT_RATE, getAudioEncodingBitRate());
                audioTrack = muxer.addTrack(audio);
            }
            muxer.setOrientationHint(orientation);
            muxer.start();
            startUs = SystemClock.elapsedRealtimeNanos() / 1000;
            if (frameWaiting) {
                frameDrawn();
            }
        }
        if (microphone != null) {
            sound = new Thread(() -> {
                while (!Thread.interrupted()) {
                    takeSound();
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }, "MediaRecorder sound");
            sound.start();
        }
    }

    /** A frame queued onto the recorder's surface is encoded at the time it comes, by the device's clock. */
    synchronized void frameDrawn() {
        if (muxer == null) {
            frameWaiting = true;
        } else if (!paused) {
            boolean key = frames++ % 30 == 0; // a key frame every 30, as the host's video encoder makes them
            byte[] frame = DeviceCodecs.frame(key);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, frame.length, SystemClock.elapsedRealtimeNanos() / 1000 - startUs - pausedUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(videoTrack, ByteBuffer.wrap(frame), info);
        }
    }

    /**
     * The microphone's samples so far, a frame for each 1024 a channel (the rest waits for the next);
     * those captured while paused are dropped.
     */
    private synchronized void takeSound() {
        int frameBytes = 2048 * microphone.getChannelCount();
        int read = microphone.read(samples, soundTaken, samples.length - soundTaken, AudioRecord.READ_NON_BLOCKING);
        if (read > 0 && !paused) {
            soundTaken += read;
            int encoded = soundTaken / frameBytes * frameBytes;
            for (int at = 0; at < encoded; at += frameBytes) {
                byte[] frame = DeviceCodecs.aacFrames(samples, at, frameBytes, microphone.getChannelCount(),
                        getAudioEncodingBitRate(), microphone.getSampleRate());
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.set(0, frame.length, soundBytes * 1000000 / (2L * microphone.getChannelCount() * microphone.getSampleRate()), 0);
                muxer.writeSampleData(audioTrack, ByteBuffer.wrap(frame), info);
                soundBytes += frameBytes;
            }
            System.arraycopy(samples, encoded, samples, 0, soundTaken - encoded);
            soundTaken -= encoded;
        }
    }

    @Implementation
    protected synchronized void pause() {
        if (!paused && muxer != null) {
            paused = true;
            pausedUs = SystemClock.elapsedRealtimeNanos() / 1000 - pausedUs;
        }
    }

    @Implementation
    protected synchronized void resume() {
        if (paused) {
            paused = false;
            pausedUs = SystemClock.elapsedRealtimeNanos() / 1000 - pausedUs;
        }
    }

    /** With no frame recorded, nothing is written and stop() fails, as on a device. */
    @Implementation
    @Override
    protected void stop() {
        boolean recorded = end(true);
        super.stop();
        if (!recorded) {
            throw new RuntimeException("stop failed.");
        }
    }

    @Implementation
    @Override
    protected void release() {
        end(false);
        super.release();
    }

    /** Ends the recording, if one runs: the sound taken to now, the MP4 written if asked and a frame came. */
    private boolean end(boolean write) {
        if (sound != null) {
            sound.interrupt();
            try {
                sound.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            takeSound();
            microphone.release();
            sound = null;
        }
        synchronized (this) {
            boolean recorded = muxer != null && frames > 0;
            if (recorded && write) {
                muxer.stop();
            }
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            frameWaiting = false;
            return recorded;
        }
    }
}
