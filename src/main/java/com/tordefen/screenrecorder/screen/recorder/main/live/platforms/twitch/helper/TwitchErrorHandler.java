package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper;

import com.a.a.a_2;
import com.a.a.h;
import com.a.a.i;
import com.a.a.j;
import com.a.a.q;
import com.a.a.r;
import com.a.a.s;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager.TwitchErrorListener;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class TwitchErrorHandler {
    /**
     * Codes are 1 for r, 2 for j or h, and 3 for anything else. q and a_2 are mapped by status
     * instead. With no listener the error is only logged.
     */
    public static void handleError(s error, TwitchErrorListener errorListener) {
        Logger.info("twierrhandler", "error = " + error);
        if (errorListener != null) {
            if (error instanceof r) {
                errorListener.onError(1, error);
            } else {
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
        return error instanceof q || error instanceof a_2;
    }

    // Maps the HTTP status of the response to an error code; no response means no callback
    private static void handleStatusError(s error, TwitchErrorListener errorListener) {
        i status = error.a;
        if (status != null) {
            if (status.a == 403) {
                Logger.info("twierrhandler", "status code = 403");
            } else if (status.a == 422) {
                Logger.info("twierrhandler", "status code = 422");
            } else if (status.a == 401) {
                Logger.info("twierrhandler", "status code = 401");
                // A 401 reports code 6 only for a_2. A 401 on q returns without any callback.
                if (error instanceof a_2) {
                    errorListener.onError(6, error);
                }
                return;
            } else if (status.a >= 500) {
                Logger.info("twierrhandler", "status code = " + status.a);
            } else if (status.a == 429) {
                Logger.info("twierrhandler", "status code = 429");
                errorListener.onError(5, error);
                return;
            }
            // 403, 422, 5xx and any other status not handled above all end here with code 4. Only
            // 401 and 429 return early.
            errorListener.onError(4, error);
        }
    }

    private static boolean isNetworkError(Object error) {
        return error instanceof j || error instanceof h;
    }
}
