/*
 * Base for server reply bodies: each subclass adds its own payload field, while the shared numeric
 * code in the body decides success (200) or unauthorized (401).
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

public class ApiResponse {
    /**
     * Callback that ignores both the reply and the failure, for calls whose outcome is not needed.
     */
    public static retrofit2.Callback<ApiResponse> emptyCallback = new retrofit2.Callback<ApiResponse>() {
        @Override
        public void onResponse(retrofit2.Call<ApiResponse> call, retrofit2.Response<ApiResponse> response) {

        }

        @Override
        public void onFailure(retrofit2.Call<ApiResponse> call, Throwable t) {
        }
    };

    public boolean isSuccess() {
        return code == 200;
    }
    public int code;

    public boolean isUnauthorized() {
        return code == 401;
    }

    public static class BaseResult{}
}
