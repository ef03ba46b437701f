/*
 * Base class for the sources that feed the muxer: subclasses override the no-op lifecycle hooks
 * and report events through the notify methods. Each notify method reads the listener under lock
 * and either calls it on the current thread or, when a Handler with a looper was given, posts the
 * call to that handler. A finished flag, guarded by the object's own monitor, lets stopAndWait
 * block until markFinished runs.
 */
package com.tordefen.screenrecorder.screen.recorder.media.muxer;

import android.media.MediaFormat;
import android.os.Handler;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;

public abstract class MediaSource {

    /**
     * Muxer track index stamped on this source's buffers, set by subclasses from the
     * onFormatRequested result.
     */
    protected int trackIndex;

    /**
     * Set by markFinished and cleared by prepare; stopAndWait waits for it.
     */
    private boolean finished = false;

    private MediaSourceListener listener;
    /**
     * Guards listener and handler; it is separate from the monitor of this, which guards finished.
     */
    private final Object lock = new Object();
    private Handler handler = null;

    /**
     * Clears finished so the source can be stopped and awaited again.
     */
    public boolean prepare() {
        finished = false;
        return true;
    }

    public void begin() {

    }

    /**
     * The default stop finishes at once, which releases stopAndWait.
     */
    public void stop() {
        markFinished();
    }

    public void pause() {

    }

    public void mute() {

    }

    public void unmute() {

    }

    public void resume() {

    }

    public void setOption(int option) {

    }

    public void requestSample(MediaBuffer buffer) {

    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public abstract boolean isAudio();

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public int getFrameRate() {
        return 0;
    }

    public int getSampleRate() {
        return 0;
    }

    public int getChannelCount() {
        return 0;
    }

    /**
     * onFinish runs before finished is set, so waiters wake only after it returns.
     */
    protected final void markFinished() {
        onFinish();

        synchronized (this) {
            finished = true;
            this.notifyAll();
        }
    }

    protected void onFinish() {

    }

    /**
     * Blocks until markFinished has run. An interrupt ends the wait, and the method returns
     * without rethrowing.
     */
    public void stopAndWait() {
        stop();

        synchronized (this) {
            try {
                while (!finished) {
                    this.wait();
                }
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
    }

    public void setListener(MediaSourceListener listener) {
        setListenerWithHandler(listener, null);
    }

    /**
     * A handler is kept only if it has a looper; otherwise callbacks run synchronously on the
     * notifying thread.
     */
    public void setListenerWithHandler(MediaSourceListener listener, Handler handler) {
        synchronized (lock) {
            this.listener = listener;
            if (handler != null && handler.getLooper() != null) {
                this.handler = handler;
            } else {
                this.handler = null;
            }
        }
    }

    MediaSourceListener getListener() {
        synchronized (lock) {
            return listener;
        }
    }

    protected void notifyStarted() {
        // The listener is read once, so a posted callback uses the listener that was current when
        // it was posted.
        final MediaSourceListener current = getListener();
        if (current != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onStarted(MediaSource.this, isAudio());
                    }
                });
            } else {
                current.onStarted(this, isAudio());
            }
        }
    }

    protected void notifyStopped() {
        final MediaSourceListener current = getListener();
        if (current != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onStopped(MediaSource.this, isAudio());
                    }
                });
            } else {
                current.onStopped(this, isAudio());
            }
        }
    }

    protected void notifyError(final Exception error) {
        final MediaSourceListener current = getListener();
        if (current != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onError(MediaSource.this, isAudio(), error);
                    }
                });
            } else {
                current.onError(this, isAudio(), error);
            }
        }
    }

    protected void notifyFormatChanged(final MediaFormat format) {
        final MediaSourceListener current = getListener();
        if (current != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onFormatChanged(MediaSource.this, isAudio(), format);
                    }
                });
            } else {
                current.onFormatChanged(this, isAudio(), format);
            }
        }
    }

    /**
     * Only a direct call returns the listener's track index. When the request is posted to the
     * handler, or there is no listener, 0 is returned.
     */
    protected int requestTrack(final MediaFormat format) {
        final MediaSourceListener current = getListener();
        if (current != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onFormatRequested(MediaSource.this, isAudio(), format);
                    }
                });
            } else {
                return current.onFormatRequested(this, isAudio(), format);
            }
        }

        return 0;
    }

    /**
     * Returns true when a listener received or will receive the buffer. Returns false when there
     * is none, so the caller must return the buffer itself, as MediaSimpleSource does.
     */
    protected boolean notifySample(final MediaBuffer buffer) {
        final MediaSourceListener current = getListener();
        if (current != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onSample(MediaSource.this, isAudio(), buffer);
                    }
                });
            } else {
                current.onSample(this, isAudio(), buffer);
            }
            return true;
        }

        return false;
    }

    protected void notifyEnded() {
        final MediaSourceListener current = getListener();
        if (current != null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        current.onEnded(MediaSource.this, isAudio());
                    }
                });
            } else {
                current.onEnded(this, isAudio());
            }
        }
    }

    public interface MediaSourceListener {
        public void onStarted(MediaSource source, boolean audio);

        public void onError(MediaSource source, boolean audio, Exception error);

        public void onStopped(MediaSource source, boolean audio);

        public void onFormatChanged(MediaSource source, boolean audio, MediaFormat format);

        /**
         * Returns the track index that the source stamps on its samples.
         */
        public int onFormatRequested(MediaSource source, boolean audio, MediaFormat format);

        public void onSample(MediaSource source, boolean audio, MediaBuffer buffer);

        public void onEnded(MediaSource source, boolean audio);
    }
}
