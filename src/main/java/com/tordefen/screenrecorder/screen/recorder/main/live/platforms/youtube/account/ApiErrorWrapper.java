package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.util.List;

/**
 * Reads the HTTP status, message and first error reason out of a YouTube API error response.
 */
public class ApiErrorWrapper {
    private final int code;
    private final String message;
    private final String reason;

    public ApiErrorWrapper(GoogleJsonResponseException e) {
        GoogleJsonError details = e.getDetails();
        String reason = null;
        String message = null;
        if (details != null) {
            message = details.getMessage();
            List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
            if (errors != null && !errors.isEmpty()) {
                reason = errors.get(0).getReason();
                if (message == null) {
                    message = errors.get(0).getMessage();
                }
            }
        }
        this.code = details != null && details.getCode() != 0 ? details.getCode() : e.getStatusCode();
        this.message = message != null ? message : e.getStatusMessage();
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }
}
