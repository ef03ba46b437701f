/*
 * Removes the account's payment binding through the DonateApi unbind endpoint and reduces the
 * reply to success or an error message. The request needs no parameters, so the call is built
 * fresh in createCall. Success leaves both data and message unset. A null body, a non-success code
 * or a thrown error each set a message.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.donation;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;

import retrofit2.Call;
import retrofit2.Response;

public class UnbindRequest extends BaseBdussRequest<ApiResponse, ApiResponse.BaseResult> {
    public UnbindRequest(RequestCallback<ApiResponse.BaseResult> callback) {
        super(callback);
    }

    @Override
    protected Call<ApiResponse> createCall() {
        return ApiClient.getService(DonateApi.class).unbindPaypal();
    }

    @Override
    protected ResultConverter<ApiResponse, ApiResponse.BaseResult> createConverter() {
        return new ResultConverter<ApiResponse, ApiResponse.BaseResult>() {
            @Override
            public RequestResult<ApiResponse.BaseResult> convert(Response<ApiResponse> response) {
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                ApiResponse body = response.body();
                // Retrofit gives a null body for non-2xx statuses, so those responses are reported
                // as "body is null".
                if (body == null) {
                    result.setMessage("body is null");
                } else if (body.isSuccess()) {
                    // Unlike the robot updaters, success here stores null data rather than an
                    // empty BaseResult, and it leaves no message.
                    result.setData((ApiResponse.BaseResult) null);
                } else {
                    result.setMessage("code is not 200:" + body.code);
                }
                return result;
            }

            @Override
            public RequestResult<ApiResponse.BaseResult> convertError(Throwable throwable) {
                // Keeps only the throwable's message, which is null when the throwable has none.
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                result.setMessage(throwable.getMessage());
                return result;
            }
        };
    }
}
