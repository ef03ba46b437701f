/*
 * Reply to the donatable check; isDonatable needs a success code, a present result and a non-empty
 * url.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import android.text.TextUtils;

public class DonatableResponse extends ApiResponse {
    public DonatableResult donatable;

    public boolean isDonatable() {
        return isSuccess() && donatable != null && donatable.hasUrl();
    }

    public static class DonatableResult extends BaseResult {
        /**
         * 是否支持打赏功能 1支持 0不支持
         */
        public int donate;

        public String url;

        public boolean isDonate() {
            // Any value other than 1 reads as not supported.
            return donate == 1;
        }

        @Override
        public String toString() {
            return "DonatableResult{" +
                    "donate='" + donate +
                    ", url=" + url +
                    '}';
        }

        public boolean hasUrl() {
            // TextUtils.isEmpty treats both null and an empty string as empty.
            return !TextUtils.isEmpty(url);
        }
    }
}
