/*
 * Status reply whose result holds a numeric state and an expiry time.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

public class StatusResponse extends ApiResponse {
    public StatusResult result;

    public static class StatusResult extends BaseResult {
        public int state;
        public long expireTime;
    }
}
