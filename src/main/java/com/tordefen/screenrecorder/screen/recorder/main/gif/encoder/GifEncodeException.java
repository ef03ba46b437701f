package com.tordefen.screenrecorder.screen.recorder.main.gif.encoder;

/**
 * Thrown when a frame cannot be added to the GIF being written.
 */
public class GifEncodeException extends Exception {
    public GifEncodeException(String message) {
        super(message);
    }

    public GifEncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
