/*
 * Turns any failure into an error key for the live event log: the API error code, with the message
 * appended when it is not blank.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.ApiErrorWrapper;

public class ErrorReporter {
    public static void reportError(Throwable e) {
        // Stays -1 for anything that is not a Google JSON response error, giving the key "-1";
        // code 403 with message "Forbidden" yields "403_Forbidden".
        int code = -1;
        String msg = null;
        if (e instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException ex = (GoogleJsonResponseException) e;
            ApiErrorWrapper wrapper = new ApiErrorWrapper(ex);
            code = wrapper.getCode();
            msg = wrapper.getMessage();
        }

        String key = String.valueOf(code);
        if (msg != null && msg.trim().length() > 0) {
            key += "_" + msg;
        }
        LiveEventLogger.logError("YouTube", key, e);
    }
}
