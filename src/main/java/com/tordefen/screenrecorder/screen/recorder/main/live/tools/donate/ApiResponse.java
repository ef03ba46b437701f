package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

public class ApiResponse {
    public static f.d_2<ApiResponse> emptyCallback = new f.d_2<ApiResponse>() {
        @Override
        public void a(f.b_2<ApiResponse> call, f.l<ApiResponse> response) {

        }

        @Override
        public void a(f.b_2<ApiResponse> call, Throwable t) {
        }
    };

    /**
     * Only code 200 counts as success; an unset code stays 0 and fails this.
     */
    public boolean isSuccess() {
        return code == 200;
    }
    public int code;

    public boolean isUnauthorized() {
        return code == 401;
    }

    public static class BaseResult{}
}
