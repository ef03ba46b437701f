/*
 * Sends a full RobotSettings object, captured at construction, to the update endpoint as the
 * request body, and reduces the reply to success or a message. The endpoint replies with status
 * only, so on success the callback receives an empty BaseResult. A missing body, a non-success
 * code or a thrown error each become a message with no data.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.MulticastPlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.settings.RobotSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Response;

public class RobotSettingsUpdater extends BaseBdussRequest<ApiResponse, ApiResponse.BaseResult> {
    /**
     * Stored by reference without a copy; createCall reads it when the call is built.
     */
    private RobotSettings settings;

    public RobotSettingsUpdater(RobotSettings settings, RequestCallback<ApiResponse.BaseResult> callback) {
        super(callback);
        this.settings = settings;
    }

    @Override
    protected Call<ApiResponse> createCall() {
        // Each invocation builds a new call around the same settings object.
        return ApiClient.getService(MulticastPlatform.class).updateSettings(settings);
    }

    @Override
    protected ResultConverter<ApiResponse, ApiResponse.BaseResult> createConverter() {
        return new ResultConverter<ApiResponse, ApiResponse.BaseResult>() {
            @Override
            public RequestResult<ApiResponse.BaseResult> convert(Response<ApiResponse> response) {
                ApiResponse body = response.body();
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                // A non-2xx HTTP status also lands here, because Retrofit leaves body() null in
                // that case.
                if (body == null) {
                    Logger.info("updtrbtsttngrqst", "body is null");
                    result.setMessage("body is null");
                    return result;
                }
                if (body.isSuccess()) {
                    // A new, empty BaseResult signals success, since the reply has nothing beyond
                    // its status.
                    result.setData(new ApiResponse.BaseResult());
                    return result;
                }
                // The body's actual code is appended; for example, code 401 becomes "code is not
                // 200:401".
                String message = "code is not 200:" + body.code;
                Logger.info("updtrbtsttngrqst", message);
                result.setMessage(message);
                return result;

            }

            @Override
            public RequestResult<ApiResponse.BaseResult> convertError(Throwable throwable) {
                // Only the throwable's message reaches the callback; the exception object and its
                // stack are dropped.
                String message = throwable.getMessage();
                Logger.info("updtrbtsttngrqst", message);
                RequestResult<ApiResponse.BaseResult> result = new RequestResult<>();
                result.setMessage(message);
                return result;
            }
        };
    }
}
