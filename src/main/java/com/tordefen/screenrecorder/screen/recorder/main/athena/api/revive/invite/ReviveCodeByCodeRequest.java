/*
 * Applies for a revive card through the invite path by sending the fixed "invite" value together
 * with a caller-supplied code, then maps the reply to a RequestResult. The base class receives the
 * callback and uses createCall and createConverter. On success the data is the server's
 * ReviveCardInfo; a missing body, a failing code or a missing info each set a message instead.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.invite;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.AthenaApi;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCardResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Response;

public class ReviveCodeByCodeRequest extends BaseBdussRequest<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo> {
    /**
     * Passed unchanged to applyRevivalWithCode. Nothing here checks it for null or empty.
     */
    private String code;

    public ReviveCodeByCodeRequest(String code, RequestCallback<ReviveCardResponse.ReviveCardInfo> callback) {
        super(callback);
        this.code = code;
    }

    @Override
    protected retrofit2.Call<ReviveCardResponse> createCall() {
        // "invite" is fixed, so this class only ever uses that path; the subscribe path lives in a
        // separate request class.
        return ApiClient.getService(AthenaApi.class).applyRevivalWithCode("invite", code);
    }

    @Override
    protected ResultConverter<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo> createConverter() {
        return new ResultConverter<ReviveCardResponse, ReviveCardResponse.ReviveCardInfo>() {
            @Override
            public RequestResult<ReviveCardResponse.ReviveCardInfo> convert(Response<ReviveCardResponse> response) {
                // Null when Retrofit did not parse a body, for example on a non-2xx status.
                ReviveCardResponse body = response.body();
                RequestResult<ReviveCardResponse.ReviveCardInfo> result = new RequestResult<>();
                String message;
                if (body == null) {
                    message = "body is null";
                    Logger.info("ReviveByInviteRequest", message);
                    result.setMessage(message);
                } else {
                    if (body.isSuccess()) {
                        // A successful code without info is still treated as failure, and this
                        // case is not logged, unlike the other two.
                        if (body.info == null) {
                            result.setMessage("result is null:");
                        } else {
                            // The server's object is passed directly, including its updated card
                            // count and reviveCode.
                            result.setData(body.info);
                        }
                    } else {
                        // For example, code 400 gives the message "code is not 200:400", which is
                        // logged under the ReviveByInviteRequest tag.
                        message = "code is not 200:" + body.code;
                        Logger.info("ReviveByInviteRequest", message);
                        result.setMessage(message);
                    }
                }
                return result;
            }

            @Override
            public RequestResult<ReviveCardResponse.ReviveCardInfo> convertError(Throwable t) {
                // If the throwable has no message, the logged text and the result message are both
                // null.
                String message = t.getMessage();
                Logger.info("ReviveByInviteRequest", message);
                RequestResult<ReviveCardResponse.ReviveCardInfo> result = new RequestResult<>();
                result.setMessage(message);
                return result;
            }
        };
    }
}
