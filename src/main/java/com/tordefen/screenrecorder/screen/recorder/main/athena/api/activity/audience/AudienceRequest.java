/*
 * Fetches the audience-activity count from the AthenaApi service and turns the Retrofit reply into
 * a RequestResult holding either an AudienceResponse.Data or a message. createCall builds the
 * call, and createConverter supplies an anonymous converter: convert handles a received response
 * and convertError handles a thrown failure. Both methods override hooks of BaseBdussRequest, and
 * the constructor hands the callback straight to that base class.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.audience;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class AudienceRequest extends BaseBdussRequest<AudienceResponse, AudienceResponse.Data> {
    public AudienceRequest(RequestCallback<AudienceResponse.Data> callback) {
        super(callback);
    }

    @Override
    protected retrofit2.Call<AudienceResponse> createCall() {
        // A new Call is built on each invocation, because a Retrofit Call can be executed only
        // once.
        return ApiClient.getService(AthenaApi.class).getAudienceActivity();
    }

    @Override
    protected ResultConverter<AudienceResponse, AudienceResponse.Data> createConverter() {
        return new ResultConverter<AudienceResponse, AudienceResponse.Data>() {
            @Override
            public RequestResult<AudienceResponse.Data> convert(Response<AudienceResponse> response) {
                // Retrofit's body() is null for a non-2xx HTTP response, so this branch also
                // covers HTTP errors, not just an empty reply.
                AudienceResponse responseData = response.body();
                RequestResult<AudienceResponse.Data> result = new RequestResult<>();
                // On every path through convert exactly one of message or data is set, never both.
                if (responseData == null) {
                    String message = "body is null";
                    Logger.info("AudienceRequest", message);
                    result.setMessage(message);
                } else {
                    if (responseData.isSuccess()) {
                        AudienceResponse.Data audience = responseData.data;
                        if (audience == null) {
                            // The server reported success but sent no data object; unlike the
                            // other failure branches, this one is not logged.
                            result.setMessage("result is null:");
                        } else {
                            result.setData(audience);
                        }
                    } else {
                        String message = "code is not 200:" + responseData.code;
                        Logger.info("AudienceRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<AudienceResponse.Data> convertError(Throwable t) {
                // getMessage() can be null when the throwable carries no message, and the result
                // then holds a null message.
                String message = t.getMessage();
                Logger.info("AudienceRequest", message);
                RequestResult<AudienceResponse.Data> requestResult = new RequestResult<>();
                requestResult.setMessage(message);
                return requestResult;
            }
        };
    }
}
