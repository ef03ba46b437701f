/*
 * Login reply. A login counts only when the code is success and the result holds a non-empty bduss
 * and a user whose donateUrl and userId are both non-empty.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import android.text.TextUtils;

public class LoginResponse extends ApiResponse {
    public LoginResult result;

    public boolean isLoggedIn() {
        return isSuccess() && result!= null && result.isValid();
    }

    public static class LoginResult extends BaseResult {
        public String bduss;
        public UserInfo userInfo;
        /**
         * Carried in the result but not part of the validity check.
         */
        public boolean messageRobotEnabled;

        public boolean isValid() {
            return !TextUtils.isEmpty(bduss) && userInfo != null && userInfo.isDonatable();
        }

        @Override
        public String toString() {
            return "LoginResponse{" +
                    "bduss='" + bduss +
                    ", userInfo=" + userInfo +
                    ", messageRobotEnable" + messageRobotEnabled +
                    '}';

        }
    }
}
