/*
 * Logs a Volley request failure and turns it into a small integer code for a TwitchErrorListener.
 * handleError picks the branch by the error's runtime type: timeouts first, then server and auth
 * failures, which handleStatusError refines by HTTP status, then connection failures, then
 * everything else. Each path calls the listener at most once.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.NetworkResponse;
import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager.TwitchErrorListener;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class TwitchErrorHandler {
    /**
     * Codes are 1 for TimeoutError, 2 for NetworkError or NoConnectionError, and 3 for anything else. ServerError and AuthFailureError are mapped by status
     * instead. With no listener the error is only logged.
     */
    public static void handleError(VolleyError error, TwitchErrorListener errorListener) {
        Logger.info("twierrhandler", "error = " + error);
        if (errorListener != null) {
            // Timeouts are checked first, so a timeout never reaches the status mapping even if it
            // carries a response.
            if (error instanceof TimeoutError) {
                errorListener.onError(1, error);
            } else {
                // Both ServerError and AuthFailureError take the status path, so neither of them
                // can produce code 2 or 3.
                if (isAuthError(error)) {
                    handleStatusError(error, errorListener);
                } else if (isNetworkError(error)) {
                    errorListener.onError(2, error);
                } else {
                    errorListener.onError(3, error);
                }
            }
        }
    }

    private static boolean isAuthError(Object error) {
        return error instanceof ServerError || error instanceof AuthFailureError;
    }

    // Maps the HTTP status of the response to an error code; no response reports code 4
    private static void handleStatusError(VolleyError error, TwitchErrorListener errorListener) {
        NetworkResponse status = error.networkResponse;
        if (status != null) {
            // Statuses 403, 422 and 500 or more are only logged and then fall through to code 4.
            // Any other status, such as 404, skips every branch and also reports code 4.
            if (status.statusCode == 403) {
                Logger.info("twierrhandler", "status code = 403");
            } else if (status.statusCode == 422) {
                Logger.info("twierrhandler", "status code = 422");
            } else if (status.statusCode == 401) {
                Logger.info("twierrhandler", "status code = 401");
                // A 401 reports code 6 only for AuthFailureError. A 401 on ServerError returns without any callback.
                if (error instanceof AuthFailureError) {
                    errorListener.onError(6, error);
                }
                return;
            } else if (status.statusCode >= 500) {
                Logger.info("twierrhandler", "status code = " + status.statusCode);
            } else if (status.statusCode == 429) {
                Logger.info("twierrhandler", "status code = 429");
                errorListener.onError(5, error);
                return;
            }
            errorListener.onError(4, error);
        } else {
            errorListener.onError(4, error);
        }
    }

    private static boolean isNetworkError(Object error) {
        return error instanceof NetworkError || error instanceof NoConnectionError;
    }
}
