/*
 * Shared base for media processors: it holds one optional ProcessorListener and turns each
 * processor event into a listener call tagged with the subclass's isAudio value. Subclasses supply
 * stop and isAudio and call the protected notify methods as output formats, buffers, errors, end
 * of stream and stop occur.
 */
package com.tordefen.screenrecorder.screen.recorder.media.transcode;

import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;

public abstract class BaseProcessor {

    private ProcessorListener listener;

    protected abstract boolean isAudio();

    public abstract void stop();

    /**
     * Default release does no more than stop.
     */
    public void release() {
        stop();
    }

    /**
     * Empty by default, so seeking does nothing unless a subclass overrides it.
     */
    public synchronized void seekTo(long timeUs) {

    }

    public void setListener(ProcessorListener listener) {
        this.listener = listener;
    }

    /**
     * Each notify method returns true only when a listener was set and called, and false when the
     * event was dropped for lack of one.
     */
    protected boolean notifyError(Exception exception) {
        if (listener != null){
            listener.onError(this, exception, isAudio());
            return true;
        }

        return false;
    }

    protected boolean notifyEndOfStream() {
        if (listener != null){
            listener.onEndOfStream(this, isAudio());
            return true;
        }

        return false;
    }

    protected boolean notifyStopped() {
        if (listener != null){
            listener.onStopped(this, isAudio());
            return true;
        }

        return false;
    }

    protected boolean notifyFormatChanged(MediaFormat format) {
        if (listener != null){
            listener.onFormatChanged(this, format, isAudio());
            return true;
        }

        return false;
    }

    protected boolean notifyBufferReady(MediaBuffer element) {
        if (listener != null){
            listener.onBufferReady(this, element, isAudio());
            return true;
        }

        return false;
    }

    public interface ProcessorListener {
        void onFormatChanged(BaseProcessor processor, MediaFormat format, boolean isAudio);

        void onBufferReady(BaseProcessor processor, MediaBuffer sample, boolean isAudio);

        void onError(BaseProcessor processor, Exception exception, boolean isAudio);

        void onEndOfStream(BaseProcessor processor, boolean isAudio);

        void onStopped(BaseProcessor processor, boolean isAudio);
    }


}
