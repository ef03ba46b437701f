/*
 * Applies for a revive card through the subscribe path by calling applyRevival with the fixed
 * value "subscribe" and no code. It converts the reply to a RequestResult for the callback passed
 * to the base class. Success hands over the server's ReviveCardInfo. A null body, an unsuccessful
 * code or missing info leave only a message.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.subscribe;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCardResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class ReviveCardRequest extends BaseBdussRequest<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo> {

    public ReviveCardRequest(RequestCallback<ReviveCardResponse.ReviveCardInfo> callback) {
        super(callback);
    }

    @Override
    protected retrofit2.Call<ReviveCardResponse> createCall() {
        // Unlike the invite request, no user code is sent; the single fixed argument selects the
        // path.
        return ApiClient.getService(AthenaApi.class).applyRevival("subscribe");
    }

    @Override
    protected ResultConverter<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo> createConverter() {
        return new ResultConverter<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo>() {
            @Override
            public RequestResult<ReviveCardResponse.ReviveCardInfo> convert(Response<ReviveCardResponse> response) {
                // Retrofit leaves this null when nothing was parsed, which includes unsuccessful
                // HTTP statuses.
                ReviveCardResponse body = response.body();
                RequestResult<ReviveCardResponse.ReviveCardInfo> result = new RequestResult<>();
                String message;
                if (body == null) {
                    message = "body is null";
                    Logger.info("ReviveBySubscribeRequest", message);
                    result.setMessage(message);
                } else {
                    if (body.isSuccess()) {
                        // A success reply with no info still fails here, because the callback's
                        // data type is the info object. This case writes no log entry.
                        if (body.info == null) {
                            result.setMessage("result is null:");
                        } else {
                            result.setData(body.info);
                        }
                    } else {
                        // For example, code 409 results in "code is not 200:409", logged under
                        // ReviveBySubscribeRequest.
                        message = "code is not 200:" + body.code;
                        Logger.info("ReviveBySubscribeRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<ReviveCardResponse.ReviveCardInfo> convertError(Throwable t) {
                // getMessage can be null, and it is stored on the result as is.
                String message = t.getMessage();
                Logger.info("ReviveBySubscribeRequest", message);
                RequestResult<ReviveCardResponse.ReviveCardInfo> result = new RequestResult<>();
                result.setMessage(message);
                return result;
            }
        };
    }
}
