/*
 * Holds the shared setup for video encoders whose input comes through a Surface. The constructor
 * rounds the requested size up to a multiple of 16 and fills in a default frame rate. startEncoder
 * then builds the format, copies the values that format finally holds back into the fields, and
 * returns the codec's input surface without starting the codec; subclasses start it next. The
 * getters report those copied values.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.base.AbstractEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaCodecWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;

@TargetApi(21)
public abstract class BaseEncoder extends AbstractEncoder {
    /**
     * Only the first entry is used; the surface color format tells the codec that frames arrive
     * through its input surface.
     */
    private static int[] colorFormat = new int[]{
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    };
    protected int frameRate = -1;
    protected int bitRate = -1;
    protected int width;
    protected int height;

    public BaseEncoder(int _width, int _height, int _bitRate, int _frameRate) {
        // align dimensions to a multiple of 16
        width = (_width + 0xf) & ~0xf;
        // Adding 15 and then clearing the low four bits rounds up: 1080 becomes 1095 & ~15 = 1088,
        // while 1920 stays 1920.
        height = (_height + 0xf) & ~0xf;
        logMessage("resize from [" + _width + ", " + _height + "] to [" + width + ", " + height + "]");
        bitRate = _bitRate;
        // A zero or negative rate falls back to 20 frames per second.
        frameRate = _frameRate > 0 ? _frameRate : 20;
    }

    protected void applyFormat(MediaFormat format) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
    }

    protected Surface startEncoder(String mime, int encWidth, int encHeight) {
        // Both end-of-stream flags are cleared so state from an earlier run does not carry over.
        inputEos = false;
        outputEos = false;
        outputFormat = MediaUtil.createEncodeFormat(mime, width, height, bitRate, frameRate,
                3, encWidth, encHeight, colorFormat[0]);
        // The getters then report what the format holds rather than the constructor's values.
        applyFormat(outputFormat);
        logMessage("format: " + outputFormat);
        Surface inputSurface = null;
        try {
            // createInputSurface must come after configure and before start. On any failure the
            // cause is logged, codec is released and cleared, and null is returned.
            codec = MediaCodecWrapper.createEncoder(mime);
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
        } catch (Exception e) {
            logMessage("failed to start encoder: " + e);
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
        return inputSurface;
    }

    @Override
    public boolean isAudio() {
        return false;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }
}
