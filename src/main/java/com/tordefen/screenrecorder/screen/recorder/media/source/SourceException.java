/*
 * IOException subtype for source errors that adds nothing beyond the three standard constructors.
 */
package com.tordefen.screenrecorder.screen.recorder.media.source;

import java.io.IOException;

public class SourceException extends IOException {

    public SourceException() {
    }

    public SourceException(String message) {
        super(message);
    }

    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
