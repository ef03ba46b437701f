/*
 * Sends the robot's custom reply text, given at construction, as one form field to the
 * custom-reply endpoint. The reply is then reduced to success or a message. Success yields an
 * empty BaseResult, because the endpoint returns status only. A null body, a non-success code or a
 * thrown error each set a message with no data.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.reply;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.MulticastPlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Response;

public class CustomSettingsUpdater extends BaseBdussRequest<ApiResponse,ApiResponse.BaseResult> {
    /**
     * Held for createCall; an empty string is still sent as an empty field.
     */
    private String content;

    public CustomSettingsUpdater(String content, RequestCallback<ApiResponse.BaseResult> callback) {
        super(callback);
        this.content = content;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // Retrofit form-encodes the text under the name "content" and leaves the field out
        // entirely when content is null.
        return ApiClient.getService(MulticastPlatform.class).updateCustomReply(content);
    }

    @Override
    protected ResultConverter<ApiResponse, ApiResponse.BaseResult> createConverter() {
        return new ResultConverter<ApiResponse, ApiResponse.BaseResult>() {
            @Override
            public RequestResult<ApiResponse.BaseResult> convert(Response<ApiResponse> response) {
                ApiResponse body = response.body();
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                // Retrofit's body() is null for non-2xx statuses, so HTTP errors are reported as
                // "body is null" rather than with their status.
                if (body == null) {
                    Logger.info("cstmrplycntntrqst", "body is null");
                    result.setMessage("body is null");
                    return result;
                }
                if (body.isSuccess()) {
                    // The empty BaseResult marks success only; callers should read no fields from
                    // it.
                    result.setData(new ApiResponse.BaseResult());
                    return result;
                }
                // The body's code follows the colon; for example, code 403 gives "code is not
                // 200:403".
                String message = "code is not 200:" + body.code;
                Logger.info("cstmrplycntntrqst", message);
                result.setMessage(message);
                return result;

            }

            @Override
            public RequestResult<ApiResponse.BaseResult> convertError(Throwable throwable) {
                // A throwable with no message leaves the result message null.
                String message = throwable.getMessage();
                Logger.info("cstmrplycntntrqst", message);
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                result.setMessage(message);
                return result;
            }
        };
    }
}
