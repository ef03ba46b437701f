/*
 * Runs an H.264 encoder whose frames arrive through a Surface at the aligned size from
 * BaseEncoder, with its own encode width and height passed on to the format. canPrepare creates
 * the codec and the surface, and it starts the codec only when a surface came back. Producers draw
 * into getSurface. shouldSendEos ends input once, and onFinish releases the surface.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video;

import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

public class SurfaceEncoder extends BaseEncoder {
    protected Surface surface;
    private int encodeWidth = -1;
    private int encodeHeight = -1;

    public SurfaceEncoder(int width, int height, int bitRate, int frameRate, int encWidth, int encHeight) {
        super(width, height, bitRate, frameRate);
        encodeWidth = encWidth;
        encodeHeight = encHeight;
    }

    public Size getSize() {
        return new Size(width, height);
    }

    @Override
    protected boolean canPrepare() {
        logMessage("prepare: ");
        boolean ready = false;
        try {
            // A null surface means startEncoder has already logged the failure and released the
            // codec, so start is skipped and false is returned.
            surface = startEncoder("video/avc", encodeWidth, encodeHeight);
            if (surface == null) {
                logMessage("prepare error");
            } else {
                codec.start();
                logMessage("prepare finishing");
                ready = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("prepare error");
        }
        return ready;
    }

    @Override
    protected void onRecordingStarted() {
    }

    @Override
    protected void onFinish() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.onFinish();
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean shouldSendEos() {
        // inputEos makes repeated calls signal the codec only once. An IllegalStateException is
        // ignored, so the flag is still set and the method returns true either way.
        if (!inputEos) {
            logMessage("sending EOS to encoder");
            if (codec != null) {
                try {
                    codec.signalEndOfStream();
                } catch (IllegalStateException ignored) {
                }
            }
            inputEos = true;
            reservePendingOutput();
        }
        return true;
    }

    @Override
    public boolean reservePendingOutput() {
        return super.reservePendingOutput();
    }
}
