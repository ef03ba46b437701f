/*
 * Asks the AthenaApi service for the next activity and converts the Retrofit reply into a
 * RequestResult carrying a NextActivityInfo or an error message. createCall builds the call, and
 * createConverter returns an anonymous converter. Its convert method checks the reply in order:
 * the body is present, then isSuccess(), then the data object. convertError wraps a thrown failure
 * instead. Both methods override BaseBdussRequest hooks, and the callback goes to that base class
 * unchanged.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class ActivityNextRequest extends BaseBdussRequest<NextActivityResponse, NextActivityResponse.NextActivityInfo> {
    public ActivityNextRequest(RequestCallback<NextActivityResponse.NextActivityInfo> callback) {
        super(callback);
    }

    @Override
    protected retrofit2.Call<NextActivityResponse> createCall() {
        // Each call to createCall returns a fresh Call, since one Retrofit Call cannot be executed
        // twice.
        return ApiClient.getService(AthenaApi.class).getNextActivity();
    }

    @Override
    protected ResultConverter<NextActivityResponse, NextActivityResponse.NextActivityInfo> createConverter() {
        return new ResultConverter<NextActivityResponse, NextActivityResponse.NextActivityInfo>() {
            @Override
            public RequestResult<NextActivityResponse.NextActivityInfo> convert(Response<NextActivityResponse> response) {
                // Retrofit leaves body() null on a non-2xx response, so HTTP errors end up in the
                // first branch with the message "body is null".
                NextActivityResponse responseData = response.body();
                RequestResult<NextActivityResponse.NextActivityInfo> result = new RequestResult<>();
                if (responseData == null) {
                    String message = "body is null";
                    Logger.info("ActivityNextRequest", message);
                    result.setMessage(message);
                } else {
                    // The data is read only after isSuccess() passes, so a failed reply never sets
                    // data even if it carries one.
                    if (responseData.isSuccess()) {
                        NextActivityResponse.NextActivityInfo nextActivityInfo = responseData.data;
                        if (nextActivityInfo == null) {
                            // This branch is the one failure path that is not logged; it covers a
                            // successful reply without data.
                            result.setMessage("result is null:");
                        } else {
                            result.setData(nextActivityInfo);
                        }
                    } else {
                        String message = "code is not 200:" + responseData.code;
                        Logger.info("ActivityNextRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<NextActivityResponse.NextActivityInfo> convertError(Throwable t) {
                // A throwable without a message gives a null here, so the result's message may be
                // null.
                String message = t.getMessage();
                Logger.info("ActivityNextRequest", message);
                RequestResult<NextActivityResponse.NextActivityInfo> requestResult = new RequestResult<>();
                requestResult.setMessage(message);
                return requestResult;
            }
        };
    }
}
