package com.tordefen.screenrecorder.screen.recorder.media.remux.repair;

/**
 * Codec data or a frame that can not be parsed.
 */
public class CodecParseException extends Exception {
    public CodecParseException(String message) {
        super(message);
    }
}
