/*
 * Requests payment records of a given type from AthenaApi and converts the reply into a
 * RequestResult holding a PayRecords page or an error message. The type is given at construction
 * and stored in a field. Each run of createCall passes it to getPayRecords, so one instance always
 * asks for the same type. createConverter's convert handles a received Retrofit response and
 * convertError handles a thrown failure. Both override BaseBdussRequest hooks, and the callback
 * goes straight to that base class.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class PayRecordsRequest extends BaseBdussRequest<PayRecordsResponse, PayRecords> {
    /**
     * Assigned only in the constructor, so it is fixed for the life of the request.
     */
    private int type;

    public PayRecordsRequest(int type, RequestCallback<PayRecords> callback) {
        super(callback);
        this.type = type;
    }

    @Override
    protected retrofit2.Call<PayRecordsResponse> createCall() {
        // A new Call per invocation, because a Retrofit Call can be executed only once.
        return ApiClient.getService(AthenaApi.class).getPayRecords(type);
    }

    @Override
    protected ResultConverter<PayRecordsResponse, PayRecords> createConverter() {
        return new ResultConverter<PayRecordsResponse, PayRecords>() {
            @Override
            public RequestResult<PayRecords> convert(Response<PayRecordsResponse> response) {
                // A non-2xx HTTP response gives a null body in Retrofit, so this branch also
                // reports HTTP errors.
                PayRecordsResponse responseData = response.body();
                RequestResult<PayRecords> result = new RequestResult<>();
                // Each path sets exactly one of message or data on the result.
                if (responseData == null) {
                    String message = "body is null";
                    Logger.info("PayRecordsRequest", message);
                    result.setMessage(message);
                } else {
                    if (responseData.isSuccess()) {
                        PayRecords payRecord = responseData.data;
                        if (payRecord == null) {
                            // A successful reply without data; this failure is the only one not
                            // logged.
                            result.setMessage("result is null:");
                        } else {
                            result.setData(payRecord);
                        }
                    } else {
                        String message = "code is not 200:" + responseData.code;
                        Logger.info("PayRecordsRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<PayRecords> convertError(Throwable t) {
                // May be null if the throwable has no message, leaving the result's message null.
                String message = t.getMessage();
                Logger.info("PayRecordsRequest", message);
                RequestResult<PayRecords> requestResult = new RequestResult<>();
                requestResult.setMessage(message);
                return requestResult;
            }
        };
    }
}
