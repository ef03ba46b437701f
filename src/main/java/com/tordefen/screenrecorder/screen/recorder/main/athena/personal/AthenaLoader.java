/*
 * Fetches information about the next Athena activity with one ActivityNextRequest and passes the
 * outcome to a caller-supplied Callback. Success hands over the NextActivityInfo, an error hands
 * over its message, and the start notification is ignored.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.personal;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.ActivityNextRequest;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.NextActivityResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;

public class AthenaLoader {

    public static void load(final Callback callback) {
        new ActivityNextRequest(new BaseBdussRequest.RequestCallback<NextActivityResponse.NextActivityInfo>() {
            @Override
            public void onSuccess(NextActivityResponse.NextActivityInfo response) {
                // A null callback is accepted; the request still runs and its result is dropped.
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(String msg) {
                if (callback != null) {
                    callback.onError(msg);
                }
            }

            @Override
            public void onStart() {
            }
        }).executeRequest();
    }

    public interface Callback {
        void onSuccess(NextActivityResponse.NextActivityInfo activityInfo);
        void onError(String errMsg);
    }
}
