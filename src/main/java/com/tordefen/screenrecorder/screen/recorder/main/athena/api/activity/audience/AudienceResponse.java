package com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.audience;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

public class AudienceResponse extends ApiResponse {
    public Data data;

    /**
     * Payload of the audience activity call. count reads as 0 when never set.
     */
    public static class Data extends ApiResponse.BaseResult {
        public int count;
    }
}
