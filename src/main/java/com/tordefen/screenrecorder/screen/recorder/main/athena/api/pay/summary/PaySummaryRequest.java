/*
 * Fetches the payment summary from the AthenaApi service and turns the Retrofit reply into a
 * RequestResult holding a PaySummaryInfo or a message explaining the failure. createCall builds
 * the Retrofit call. createConverter returns an anonymous converter whose convert handles a
 * received response, checking the body, then isSuccess(), then the data object. Its convertError
 * handles a thrown failure. Both methods override BaseBdussRequest hooks, and the constructor
 * passes the callback to that base class unchanged.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.summary;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class PaySummaryRequest extends BaseBdussRequest<PaySummaryResponse, PaySummaryResponse.PaySummaryInfo> {
    public PaySummaryRequest(RequestCallback<PaySummaryResponse.PaySummaryInfo> callback) {
        super(callback);
    }

    @Override
    protected retrofit2.Call<PaySummaryResponse> createCall() {
        // A fresh Call is returned every time, since one Retrofit Call cannot be run twice.
        return ApiClient.getService(AthenaApi.class).getPaySummary();
    }

    @Override
    protected ResultConverter<PaySummaryResponse, PaySummaryResponse.PaySummaryInfo> createConverter() {
        return new ResultConverter<PaySummaryResponse, PaySummaryResponse.PaySummaryInfo>() {
            @Override
            public RequestResult<PaySummaryResponse.PaySummaryInfo> convert(Response<PaySummaryResponse> response) {
                // Retrofit returns a null body for a non-2xx response, so HTTP-level failures also
                // land in the "body is null" branch.
                PaySummaryResponse responseData = response.body();
                RequestResult<PaySummaryResponse.PaySummaryInfo> result = new RequestResult<>();
                if (responseData == null) {
                    String message = "body is null";
                    Logger.info("PaySummaryRequest", message);
                    result.setMessage(message);
                } else {
                    // Data is taken only once isSuccess() passes; a failed reply yields just the
                    // message with its code.
                    if (responseData.isSuccess()) {
                        PaySummaryResponse.PaySummaryInfo paySummaryInfo = responseData.data;
                        if (paySummaryInfo == null) {
                            // Success with no data object is the one failure that goes unlogged.
                            result.setMessage("result is null:");
                        } else {
                            result.setData(paySummaryInfo);
                        }
                    } else {
                        String message = "code is not 200:" + responseData.code;
                        Logger.info("PaySummaryRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<PaySummaryResponse.PaySummaryInfo> convertError(Throwable t) {
                // A throwable without a message yields null here, and that null becomes the
                // result's message.
                String message = t.getMessage();
                Logger.info("PaySummaryRequest", message);
                RequestResult<PaySummaryResponse.PaySummaryInfo> requestResult = new RequestResult<>();
                requestResult.setMessage(message);
                return requestResult;
            }
        };
    }
}
