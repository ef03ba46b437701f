package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account;

import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

/**
 * Sorts the errors of YouTube live requests into the cases the screens handle.
 */
public class YoutubeErrorHandler {

    public interface ErrorListener {
        void onQuotaExceeded();

        void onUserRecoverable(Intent intent);

        void onEmptyTitle();

        void onLiveNotEnabled();

        void onServerError();

        void onOtherError(Exception e);

        void onInvalidTitle(String error);

        void onInvalidDescription(String error);
    }

    public static boolean isLiveStreamingDisabled(ApiErrorWrapper error) {
        return "liveStreamingNotEnabled".equals(error.getReason())
                || "livePermissionBlocked".equals(error.getReason());
    }

    public static void handleError(Exception e, ErrorListener listener) {
        if (e instanceof UserRecoverableAuthIOException) {
            listener.onUserRecoverable(((UserRecoverableAuthIOException) e).getIntent());
        } else if (e instanceof IllegalArgumentException) {
            // no account name could be had for the request
            listener.onEmptyTitle();
        } else if (e instanceof GoogleJsonResponseException) {
            ApiErrorWrapper error = new ApiErrorWrapper((GoogleJsonResponseException) e);
            String reason = error.getReason();
            if ("quotaExceeded".equals(reason) || "dailyLimitExceeded".equals(reason)
                    || "rateLimitExceeded".equals(reason) || "userRateLimitExceeded".equals(reason)) {
                listener.onQuotaExceeded();
            } else if (isLiveStreamingDisabled(error)) {
                listener.onLiveNotEnabled();
            } else if ("youtubeSignupRequired".equals(reason)) {
                listener.onEmptyTitle();
            } else if ("invalidTitle".equals(reason) || "titleRequired".equals(reason)) {
                listener.onInvalidTitle(error.getMessage());
            } else if ("invalidDescription".equals(reason)) {
                listener.onInvalidDescription(error.getMessage());
            } else if (error.getCode() >= 500) {
                listener.onServerError();
            } else {
                listener.onOtherError(e);
            }
        } else {
            listener.onOtherError(e);
        }
    }

    /**
     * The message the API gave for the error, or null when it gave none.
     */
    public static String buildErrorMessage(Exception e) {
        if (e instanceof GoogleJsonResponseException) {
            return new ApiErrorWrapper((GoogleJsonResponseException) e).getMessage();
        }
        return null;
    }

    /**
     * A short text for logs: code and reason of an API error, else the exception's class and
     * message.
     */
    public static String describeError(Exception e) {
        if (e instanceof GoogleJsonResponseException) {
            ApiErrorWrapper error = new ApiErrorWrapper((GoogleJsonResponseException) e);
            return error.getCode() + "_" + error.getReason();
        }
        return e.getClass().getSimpleName() + ":" + e.getMessage();
    }
}
