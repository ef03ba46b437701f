/*
 * Requests the status of the stored live channel and turns the reply into a RequestResult.
 * createCall builds the Retrofit call from the channel id saved in LiveToolsPreferences. The
 * converter maps either a received reply or a thrown failure into a RequestResult that carries the
 * status data on success and a message otherwise.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class CheckStatusTask extends BaseBdussRequest<StatusResponse, StatusResponse.StatusResult> {
    public CheckStatusTask(RequestCallback<StatusResponse.StatusResult> callback) {
        super(callback);
    }

    @Override
    protected retrofit2.Call<StatusResponse> createCall() {
        // The channel id is read each time a call is created, so the request uses whatever id is
        // stored at that moment.
        String liveChannelId = LiveToolsPreferences.getChannelId();
        GameApi gameApi = ApiClient.getService(GameApi.class);
        return gameApi.getStatus(liveChannelId);
    }

    @Override
    protected ResultConverter<StatusResponse, StatusResponse.StatusResult> createConverter() {
        return new ResultConverter<StatusResponse, StatusResponse.StatusResult>() {
            @Override
            public RequestResult<StatusResponse.StatusResult> convert(retrofit2.Response<StatusResponse> response) {
                StatusResponse body = response.body();

                RequestResult<StatusResponse.StatusResult> result = new RequestResult<>();
                // Checks run in order: missing body, then a code other than 200, then a missing
                // result. Each branch sets only one of message or data, so data is set only when
                // all three checks pass.
                if (body == null) {
                    Logger.info("vipbl", "body is null");
                    result.setMessage("body is null");
                } else if (!body.isSuccess()) {
                    // For example, a body with code 401 yields the message "code is not 200:401".
                    String msg = "code is not 200:" + body.code;
                    Logger.info("vipbl", msg);
                    result.setMessage(msg);
                } else if (body.result != null) {
                    Logger.info("vipbl", "notifyRequestSuccess");
                    result.setData(body.result);
                } else {
                    result.setMessage("result is null:");
                }

                return result;
            }

            @Override
            public RequestResult<StatusResponse.StatusResult> convertError(Throwable t) {
                // Reached with a throwable instead of a reply; the cause itself is not kept, only
                // a fixed message and no data.
                Logger.info("vipbl", "check_status_failed");

                RequestResult<StatusResponse.StatusResult> result = new RequestResult<>();
                result.setMessage("check_status_failed");
                return result;
            }
        };
    }
}
