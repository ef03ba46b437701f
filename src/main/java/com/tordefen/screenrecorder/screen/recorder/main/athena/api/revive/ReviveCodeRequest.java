/*
 * Fetches the current revive-card state with getRevivalInfo, which takes no arguments, and
 * converts the reply into a RequestResult for the callback. The base class gets the callback;
 * createCall and createConverter provide the call and the reply mapping. There are three failure
 * cases: no body, an unsuccessful code, or a successful reply without info.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class ReviveCodeRequest extends BaseBdussRequest<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo> {

    public ReviveCodeRequest(RequestCallback<ReviveCardResponse.ReviveCardInfo> callback) {
        super(callback);
    }

    @Override
    protected retrofit2.Call<ReviveCardResponse> createCall() {
        return ApiClient.getService(AthenaApi.class).getRevivalInfo();
    }

    @Override
    protected ResultConverter<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo> createConverter() {
        return new ResultConverter<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo>() {
            @Override
            public RequestResult<ReviveCardResponse.ReviveCardInfo> convert(Response<ReviveCardResponse> response) {
                // A null body happens when Retrofit parsed nothing, including on non-2xx HTTP
                // statuses.
                ReviveCardResponse body = response.body();
                RequestResult<ReviveCardResponse.ReviveCardInfo> result = new RequestResult<>();
                String message;
                if (body == null) {
                    message = "body is null";
                    Logger.info("ReviveRequest", message);
                    result.setMessage(message);
                } else {
                    if (body.isSuccess()) {
                        // A success flag alone is not enough, because callers need the info
                        // object. A missing one becomes a failure, and unlike the other failures
                        // it is not logged.
                        if (body.info == null) {
                            result.setMessage("result is null:");
                        } else {
                            // The parsed info object itself is handed on, so its fields are
                            // exactly what the server sent.
                            result.setData(body.info);
                        }
                    } else {
                        // For example, code 403 gives "code is not 200:403".
                        message = "code is not 200:" + body.code;
                        Logger.info("ReviveRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<ReviveCardResponse.ReviveCardInfo> convertError(Throwable t) {
                // The message is null when the throwable carries none.
                String message = t.getMessage();
                Logger.info("ReviveRequest", message);
                RequestResult<ReviveCardResponse.ReviveCardInfo> result = new RequestResult<>();
                result.setMessage(message);
                return result;
            }
        };
    }
}
