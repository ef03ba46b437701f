/*
 * Reads the compressed samples of the first audio or video track of a file on its own thread and
 * hands them to an ExtractorListener one MediaBuffer at a time. prepare must come first: it opens
 * the file, picks the track, allocates a pool of three buffers and seeks; seekTo can then set
 * start, end and seek mode, and start launches the ExtractTask thread running the read loop. The
 * pool bounds how far reading runs ahead, since each sample needs a free buffer and consumers
 * return them through onBufferReady.
 */
package com.tordefen.screenrecorder.screen.recorder.media.transcode;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SampleExtractor implements MediaBufferListener, Runnable {
    private String path;
    private boolean audio;

    private MediaExtractor extractor;

    private ExtractorListener listener;

    private final List<MediaBuffer> freeBuffers = new ArrayList<>(3);

    private boolean extracting = false;
    private boolean prepared = false;

    /**
     * Microsecond bounds set by seekTo; an endTime of zero or less means read to the end of the
     * track.
     */
    private long startTime = -1, endTime = -1;

    private boolean started = false;

    private int seekMode;

    public SampleExtractor(String path, boolean audio) {
        this.path = path;
        this.audio = audio;
        extractor = new MediaExtractor();
    }

    /**
     * Callback through which a consumer returns a buffer created in prepare, each of which names
     * this extractor; the data is cleared for reuse and notifyAll wakes the read loop if it waits
     * for a free buffer.
     */
    @Override
    public synchronized void onBufferReady(MediaBuffer element, boolean isAudio) {
        element.data.clear();
        freeBuffers.add(element);
        notifyAll();
    }

    /**
     * Returns the format of the first track whose MIME type matches the audio or video choice, or
     * null when no track matches or the file cannot be opened; the seek uses startTime and
     * seekMode as last stored by seekTo, or their initial -1 and 0.
     */
    public synchronized  MediaFormat prepare() {
        if (extracting) {
            throw new IllegalStateException("MediaExtractorWrapper is working");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }
        try {
            String prefix = audio ? "audio/" : "video/";

            extractor.setDataSource(path);
            int trackCount = extractor.getTrackCount();
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith(prefix)) {
                    MediaLog.info("mewer", "prepare format:" + format);
                    freeBuffers.clear();
                    for (int p = 0; p < 3; ++p) {
                        // Each buffer is sized from the track's KEY_MAX_INPUT_SIZE, with 1024
                        // passed as the default when the format lacks it.
                        freeBuffers.add(new MediaBuffer(this, ByteBuffer.allocateDirect(
                                MediaFormatUtil.getIntOrDefault(format,
                                        MediaFormat.KEY_MAX_INPUT_SIZE, 1024)),
                                new MediaCodec.BufferInfo()));
                    }
                    extractor.selectTrack(i);
                    extractor.seekTo(startTime, seekMode);
                    prepared = true;
                    return format;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 定位到指定时间
     *
     * @param time 定位到的时间
     */
    public long seekTo(long time, long endTime, int seekMode) {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }
        // Any mode other than the three sync modes, for instance an unknown value, is replaced by
        // SEEK_TO_CLOSEST_SYNC.
        switch (seekMode) {
            case MediaExtractor.SEEK_TO_PREVIOUS_SYNC:
            case MediaExtractor.SEEK_TO_CLOSEST_SYNC:
            case MediaExtractor.SEEK_TO_NEXT_SYNC:
                break;
            default:
                seekMode = MediaExtractor.SEEK_TO_CLOSEST_SYNC;
        }
        // A negative time is stored as start 0 (for example -500 becomes 0), though the seek just
        // below still uses time as given.
        startTime = Math.max(time, 0);
        this.endTime = endTime;
        this.seekMode = seekMode;
        extractor.seekTo(time, seekMode);
        // For video with PREVIOUS_SYNC, if the landed sample lies after the requested time,
        // NEXT_SYNC, CLOSEST_SYNC and then PREVIOUS_SYNC are tried in turn, each only while the
        // sample time still exceeds time; the position reached last is returned, which may still
        // be later.
        if (this.seekMode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && !audio) {
            if (extractor.getSampleTime() > time) {
                extractor.seekTo(time, MediaExtractor.SEEK_TO_NEXT_SYNC);
            }
            if (extractor.getSampleTime() > time) {
                extractor.seekTo(time, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            if (extractor.getSampleTime() > time) {
                extractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        }
        return extractor.getSampleTime();
    }

    public synchronized void start() {
        if (!prepared) {
            throw new IllegalStateException("MediaExtractorWrapper has not been prepared");
        } else if (extractor == null) {
            throw new IllegalStateException("MediaExtractorWrapper has been released");
        }
        if (extracting) {
            MediaLog.warn("mewer", "MediaExtractorWrapper is working");
            return;
        }
        started = true;
        extracting = true;
        new Thread(this, "ExtractTask").start();
    }

    /**
     * Without a prepared and started read loop nothing else would release the extractor, so it is
     * released here; otherwise clearing extracting lets the loop exit and release it itself.
     */
    public synchronized void stop() {
        if (!prepared || !started) {
            release();
        }
        extracting = false;
    }

    public void setListener(ExtractorListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        if (listener != null) {
            listener.onStarted(this, audio);
        }

        try {
            while (extracting) {


                MediaBuffer buffer = null;

                synchronized (this) {
                    // Waits in 10 ms steps until a buffer comes back or extracting is cleared; the
                    // timeout lets a stop be noticed without a notify.
                    while (extracting && freeBuffers.isEmpty()) {
                        wait(10);
                    }

                    buffer = freeBuffers.isEmpty() ? null : freeBuffers.remove(0);

                    if (buffer == null || !extracting) {
                        break;
                    }

                    final int chunkSize = extractor.readSampleData(buffer.data, 0);
                    final long sampleTime = extractor.getSampleTime();

                    int len = chunkSize;
                    // Reaching endTime counts as end of stream, like the negative size
                    // readSampleData returns once the track is exhausted: with endTime 10000000, a
                    // sample at 10000000 ends the loop undelivered.
                    if (endTime > 0 && sampleTime >= endTime) {
                        len = 0;
                    }

                    if (len <= 0) {
                        MediaLog.info("mewer", (audio ? "audio" : "video") + " saw eos.");
                        break;
                    }

                    buffer.timeUs = sampleTime;
                    int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ?
                            MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;

                    buffer.info.set(0, len, sampleTime, flags);

                    extractor.advance();
                }

                // The listener is called outside the lock, so a consumer returning a buffer from
                // another thread through onBufferReady is not blocked while it handles the sample.
                if (listener != null) {
                    listener.onSampleReady(this, audio, buffer);
                }
            }

        } catch (InterruptedException e) {
        }

        release();

        if (listener != null) {
            listener.onFinished(this, audio);
        }

    }

    private synchronized void release() {
        extracting = false;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    public interface ExtractorListener {
        void onStarted(SampleExtractor extractor, boolean audio);

        void onSampleReady(SampleExtractor extractor, boolean audio, MediaBuffer buffer);

        void onFinished(SampleExtractor extractor, boolean audio);
    }
}
