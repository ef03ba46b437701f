/*
 * Sends a withdraw call carrying a token through the AthenaApi service and turns the reply into a
 * RequestResult. The callback is passed to BaseBdussRequest. createCall builds the Retrofit call,
 * and createConverter supplies the mapping for both a received response and a thrown error.
 * Success yields an empty BaseResult as data; every failure path sets only a message.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.withdraw;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class WithdrawRequest extends BaseBdussRequest<ApiResponse, ApiResponse.BaseResult> {
    /**
     * Set once in the constructor and read only when createCall builds the call.
     */
    private String token;

    public WithdrawRequest(String token, RequestCallback<ApiResponse.BaseResult> callback) {
        super(callback);
        this.token = token;
    }

    @Override
    protected retrofit2.Call<ApiResponse> createCall() {
        return ApiClient.getService(AthenaApi.class).withdraw(token);
    }

    @Override
    protected ResultConverter<ApiResponse, ApiResponse.BaseResult> createConverter() {
        return new ResultConverter<ApiResponse, ApiResponse.BaseResult>() {
            @Override
            public RequestResult<ApiResponse.BaseResult> convert(Response<ApiResponse> response) {
                // Retrofit gives a null body when the HTTP status is not successful or nothing was
                // parsed, so this branch also covers server error statuses.
                ApiResponse body = response.body();
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                String message;
                if (body == null) {
                    message = "result is null:";
                    Logger.info("PayWithdrawRequest", message);
                    result.setMessage(message);
                } else {
                    if (body.isSuccess()) {
                        // The reply carries no payload to pass on, so a fresh empty BaseResult is
                        // set. This puts data on the result, which the failure branches never do.
                        result.setData(new ApiResponse.BaseResult());
                    } else {
                        // For example, a body whose code is 500 produces the message "code is not
                        // 200:500".
                        message = "code is not 200:" + body.code;
                        Logger.info("PayWithdrawRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<ApiResponse.BaseResult> convertError(Throwable t) {
                // getMessage may return null, and then both the log line and the result message
                // are null.
                String message = t.getMessage();
                Logger.info("PayWithdrawRequest", message);
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                result.setMessage(message);
                return result;
            }
        };
    }
}
