/*
 * Runs one transcode of a file by driving a video-side processor and an AudioProcessor in parallel
 * and merging their events for one SessionListener. The constructor builds either a
 * VideoProcessor, stored in imageProcessor, or an ImageProcessor, stored in videoProcessor, plus
 * the audio processor, all reporting to one shared callback. After start, that callback collects
 * each enabled stream's output format and fires onFormatsReady once every enabled stream has one;
 * sample buffers arriving earlier are held on the producer's thread until then. Buffers the
 * session cannot pass on are handed back through notifyListener, and release stops and frees every
 * processor.
 */
package com.tordefen.screenrecorder.screen.recorder.media.transcode;

import android.graphics.Bitmap;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.AudioProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.BackgroundAudioMixer;
import com.tordefen.screenrecorder.screen.recorder.media.render.ImageProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.render.VideoProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

public class TranscodeSession {

    private AudioProcessor audioProcessor;
    private ImageProcessor videoProcessor;
    private VideoProcessor imageProcessor;

    private String path;

    private SessionListener listener;

    private boolean audioEnabled, videoEnabled;

    private MediaFormat videoFormat, audioFormat;

    private boolean running = false;
    private boolean started = false;

    private boolean allFormatsReceived = false;

    /**
     * One callback object serves all processors; its synchronized blocks lock this object rather
     * than the session.
     */
    private BaseProcessor.ProcessorListener processorCallback = new ProcessorCallbackImpl();

    public TranscodeSession(String path,
                            VideoProcessor.VideoProcessFormat videoProcessFormat,
                            AudioProcessor.AudioProcessFormat audioProcessFormat,
                            ImageProcessor.ProcessFormat imageProcessFormat,
                            DecorationTimeline decorationTimeline,
                            FrameTimeline frameTimeline,
                            BackgroundAudioMixer audioMixer, boolean fallbackAudio) {
        // A background mixer must match the requested audio sample rate and channel count; for
        // example, a 44100 Hz stereo mixer with a 48000 Hz format is rejected.
        if (audioMixer != null &&
                (audioMixer.getSampleRate() != audioProcessFormat.sampleRate || audioMixer.getChannelCount() != audioProcessFormat.channels))
            throw new IllegalArgumentException("Audio format error!");

        this.path = path;

        // An image format takes precedence, so when both formats are given only the ImageProcessor
        // is built.
        if (imageProcessFormat != null) {
            videoProcessor = new ImageProcessor(path, imageProcessFormat, decorationTimeline, frameTimeline);
            videoProcessor.setListener(processorCallback);
        } else if (videoProcessFormat != null) {
            imageProcessor = new VideoProcessor(path, videoProcessFormat, decorationTimeline, frameTimeline);
            imageProcessor.setListener(processorCallback);
        } else {
            throw new IllegalArgumentException("VideoProcessor and ImageProcessor are both null!");
        }

        audioProcessor = new AudioProcessor(path, audioProcessFormat, audioMixer, fallbackAudio);
        audioProcessor.setListener(processorCallback);
    }

    /**
     * Returns false, leaving the session not running, when the video side fails to start; an audio
     * start failure only clears audioEnabled, which removes audio from the formats awaited. Throws
     * once release has nulled the processors.
     */
    public synchronized boolean start() {
        if ((imageProcessor != null || videoProcessor != null) && audioProcessor != null) {
            running = true;

            if (videoProcessor != null) {
                videoEnabled = videoProcessor.start();
                if (!videoEnabled) {
                    running = false;
                    return false;
                }
            } else {
                videoEnabled = imageProcessor.startProcessing();
                if (!videoEnabled) {
                    running = false;
                    return false;
                }
                // change audio clip
                audioProcessor.getFormat().rangeStartUs = imageProcessor.getConfig().rangeStart;
            }
            audioEnabled = audioProcessor.start();
            // started is set only after both processors were started, so format callbacks that
            // race ahead wait for it in onFormatChanged.
            started = true;
        } else {
            throw new IllegalStateException("DuVideoProcessor has been released!");
        }
        return true;
    }

    /**
     * Each processor is stopped, released and nulled; clearing running first lets callbacks
     * blocked in the wait loops give up.
     */
    public synchronized void release() {
        running = false;

        if (imageProcessor != null) {
            imageProcessor.stop();
            imageProcessor.release();
            imageProcessor = null;
        }

        if (audioProcessor != null) {
            audioProcessor.stop();
            audioProcessor.release();
            audioProcessor = null;
        }

        if (videoProcessor != null) {
            videoProcessor.stop();
            videoProcessor.release();
            videoProcessor = null;
        }
    }

    public synchronized boolean isAudioEnabled() {
        return audioEnabled;
    }

    public synchronized boolean isVideoEnabled() {
        return videoEnabled;
    }

    public synchronized boolean usesVideoProcessor() {
        return videoProcessor != null;
    }

    /**
     * Forwards the seek to whichever processors remain; after release this does nothing.
     */
    public synchronized void seekTo(long timeUs) {
        if (imageProcessor != null)
            imageProcessor.seekTo(timeUs);

        if (audioProcessor != null)
            audioProcessor.seekTo(timeUs);

        if (videoProcessor != null)
            videoProcessor.seekTo(timeUs);
    }

    public Bitmap getImageFrame() {
        return imageProcessor != null ? imageProcessor.getPreviewFrame() : null;
    }

    public Bitmap getVideoFrame() {
        return videoProcessor != null ? videoProcessor.getBitmap() : null;
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    private class ProcessorCallbackImpl implements BaseProcessor.ProcessorListener {

        public ProcessorCallbackImpl() {
        }

        @Override
        public void onEndOfStream(BaseProcessor processor, boolean isAudio) {
            if (listener != null) {
                listener.onEndOfStream(TranscodeSession.this, isAudio);
            }
        }

        @Override
        public void onFormatChanged(BaseProcessor processor, MediaFormat format, boolean isAudio) {
            MediaLog.info("dpor", "onOutputFormatReceived " + format + " "+ isAudio + " " +audioEnabled + " " + videoEnabled);
            synchronized (this) {
                try {
                    // Processors can report a format from their own threads before start has set
                    // audioEnabled, videoEnabled and started, so this waits in 10 ms steps; if the
                    // session stops meanwhile, the format is dropped.
                    while (running && !started) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                }


                if (!running || !started)
                    return;

                if (isAudio) {
                    audioFormat = format;
                } else {
                    videoFormat = format;
                }

                // Fires once each enabled stream has a format: with both enabled, a video format
                // alone does nothing and the later audio format fires with both; with audio
                // disabled, the video format fires at once with a null audio format. Later format
                // changes also pass this check and fire again.
                if ((!audioEnabled || audioFormat != null) && (!videoEnabled || videoFormat != null)) {
                    MediaLog.info("dpor", "all onOutputFormatReceived " + format + " "+ isAudio);
                    if (listener != null) {
                        listener.onFormatsReady(TranscodeSession.this, audioFormat, videoFormat);
                    }
                    allFormatsReceived = true;
                }
            }

        }

        @Override
        public void onBufferReady(BaseProcessor processor, MediaBuffer buffer, boolean isAudio) {
            synchronized (this) {
                try {
                    // Holds the producing thread until the formats have been announced, so no
                    // sample reaches the listener before onFormatsReady.
                    while (running && !allFormatsReceived) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                }


                // If the session stopped first, the buffer goes back to its owner instead of being
                // forwarded.
                if (!running || !allFormatsReceived) {
                    buffer.notifyListener();
                    return;
                }
            }

            if (listener != null) {
                listener.onSampleReady(TranscodeSession.this, buffer, isAudio);
            } else {
                buffer.notifyListener();
            }
        }

        @Override
        public void onStopped(BaseProcessor processor, boolean isAudio) {

            synchronized (this) {
                // A video processor that stops without producing a format is treated as having no
                // video. Example: with audioFormat already set, videoEnabled becomes false,
                // onFormatsReady fires with a null video format and audio buffers waiting in
                // onBufferReady proceed; if the audio format is still pending, its later arrival
                // fires instead because videoEnabled is now false.
                if (!allFormatsReceived && !isAudio) {
                    // video processor did not get the format
                    if (videoFormat == null) {
                        videoEnabled = false;
                        if (!audioEnabled || audioFormat != null) {
                            // If audio is disabled too, allFormatsReceived is set but
                            // onFormatsReady is not called, since there is no format to report.
                            if (listener != null && audioFormat != null) {
                                listener.onFormatsReady(TranscodeSession.this, audioFormat, videoFormat);
                            }
                            allFormatsReceived = true;
                        }
                    }
                }
            }

            if (listener != null) {
                listener.onStopped(TranscodeSession.this, isAudio);
            }
        }

        @Override
        public void onError(BaseProcessor processor, Exception exception, boolean isAudio) {
            if (listener != null) {
                listener.onError(TranscodeSession.this, exception, isAudio);
            }
        }

    }

    public interface SessionListener {
        void onFormatsReady(TranscodeSession processor, MediaFormat audioFormat, MediaFormat videoFormat);

        void onSampleReady(TranscodeSession processor, MediaBuffer sample, boolean isAudio);

        void onError(TranscodeSession processor, Exception exception, boolean isAudio);

        void onEndOfStream(TranscodeSession processor, boolean isAudio);

        void onStopped(TranscodeSession processor, boolean isAudio);
    }
}
