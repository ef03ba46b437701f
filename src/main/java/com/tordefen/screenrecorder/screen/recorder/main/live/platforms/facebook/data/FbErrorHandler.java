/*
 * Turns a Graph API error object into calls on an FbErrorCallback, and skips every notification
 * when the callback is null. handleError is the public entry point. EmptyFbCallback gives empty
 * bodies for all four callback methods, so a caller that needs no reaction can pass it in place of
 * a full implementation.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONObject;

public class FbErrorHandler {

    public interface FbErrorCallback {
        void onCancel();

        void onError();

        void onErrorCode(int code);

        void onException(Exception e);
    }

    public static class EmptyFbCallback implements FbErrorCallback {
        @Override
        public void onError() {
        }

        @Override
        public void onErrorCode(int code) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onException(Exception e) {
        }
    }

    /**
     * Relays a Graph API error object: no answer at all is reported as onCancel, an error as
     * onException with the error's message.
     */
    public static void handleError(JSONObject error, FbErrorCallback callback) {
        if (error == null) {
            if (callback != null) {
                callback.onCancel();
            }
        } else {
            // optString gives "" when the error has no message field, so onException then receives
            // an Exception with an empty message instead of the call failing.
            notifyErrorMessage(error.optString("message"), callback);
        }
    }

    /**
     * Logs a readable label for the known subcodes and the bare number for any other code, then
     * reports a plain onError. The subcode itself is not passed to the callback, so onErrorCode is
     * not reached from here.
     */
    private static void handleSubError(int subCode, FbErrorCallback callback) {
        if (subCode == 458) {
            Logger.info("fbeh", "subError Code = 458, App Not Installed");
        } else if (subCode == 459) {
            Logger.info("fbeh", "subError Code = 459, User Check pointed");
        } else if (subCode == 460) {
            Logger.info("fbeh", "subError Code = 460, Password Changed");
        } else if (subCode == 463) {
            Logger.info("fbeh", "subError Code = 463, Expired");
        } else if (subCode == 464) {
            Logger.info("fbeh", "subError Code = 464, Unconfirmed User");
        } else if (subCode == 467) {
            Logger.info("fbeh", "subError Code = 467, Invalid access token");
        } else if (subCode == 490) {
            Logger.info("fbeh", "subError Code = 490");
        } else {
            Logger.info("fbeh", "subError Code = " + subCode);
        }
        notifyError(callback);
    }

    /**
     * Separate from notifyErrorMessage so that both paths share the same null check on the
     * callback.
     */
    private static void notifyError(FbErrorCallback callback) {
        if (callback != null) {
            callback.onError();
        }
    }

    private static void notifyErrorMessage(String message, FbErrorCallback callback) {
        if (callback != null) {
            callback.onException(new Exception(message));
        }
    }
}
