/*
 * Fetches the robot settings by giving BaseBdussRequest a call to the settings GET endpoint and a
 * converter that turns the HTTP outcome into a RequestResult. The converter sets data only when a
 * body exists and reports success. A missing body, a non-success code and a thrown error each
 * produce a message instead.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.MulticastPlatform;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Response;

public class RobotSettingsFetcher extends BaseBdussRequest<RobotSettingsModel, RobotSettingsModel.RobotSettingsData> {
    public RobotSettingsFetcher(RequestCallback<RobotSettingsModel.RobotSettingsData> callback) {
        super(callback);
    }

    @Override
    protected Call<RobotSettingsModel> createCall() {
        // Builds a new, unexecuted Call from the API service each time this method is invoked.
        return ApiClient.getService(MulticastPlatform.class).getSettings();
    }

    @Override
    protected ResultConverter<RobotSettingsModel, RobotSettingsModel.RobotSettingsData> createConverter() {
        return new ResultConverter<RobotSettingsModel, RobotSettingsModel.RobotSettingsData>() {
            @Override
            public RequestResult<RobotSettingsModel.RobotSettingsData> convert(Response<RobotSettingsModel> response) {
                RobotSettingsModel body = response.body();
                RequestResult<RobotSettingsModel.RobotSettingsData> result = new RequestResult<>();
                // Retrofit's body() is null for non-2xx HTTP statuses and for empty payloads, so
                // HTTP errors end here too, with a message and no data.
                if (body == null) {
                    Logger.info("PaySummaryRequest", "body is null");
                    result.setMessage("body is null");
                    return result;
                }
                if (body.isSuccess()) {
                    // Passes the server's data object on unchanged, so the result's data is null
                    // if the payload had no data field.
                    result.setData(body.data);
                    return result;
                }
                // The text says 200 but appends whatever code the body carried; for example, a
                // body with code 500 gives "code is not 200:500".
                String message = "code is not 200:" + body.code;
                Logger.info("PaySummaryRequest", message);
                result.setMessage(message);
                return result;
            }

            @Override
            public RequestResult<RobotSettingsModel.RobotSettingsData> convertError(Throwable throwable) {
                // Only the throwable's message is kept, not the exception. A throwable without a
                // message leaves the result message null.
                String message = throwable.getMessage();
                Logger.info("PaySummaryRequest", message);
                RequestResult<RobotSettingsModel.RobotSettingsData> result = new RequestResult<>();
                result.setMessage(message);
                return result;
            }
        };
    }
}
