/*
 * User record used in login and update replies. Status 1 marks it verified, and it counts as
 * donatable when both donateUrl and userId are non-empty.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import android.text.TextUtils;

public class UserInfo extends ApiResponse.BaseResult{
    public String userId;
    public String accountType;
    public String email;

    /**
     * 有效
     */
    public int status;
    public long minRewardAmount;
    public String donateUrl;

    public boolean isVerified() {
        return status == 1;
    }

    public boolean isDonatable() {
        // Status is not consulted, so an unverified user with both values still counts as
        // donatable.
        return !TextUtils.isEmpty(donateUrl) && !TextUtils.isEmpty(userId);
    }

    @Override
    public String toString() {
        return "PaypalInfo{" +
                "userId='" + userId + '\'' +
                ", accountType='" + accountType + '\'' +
                ", email='" + email + '\'' +
                ", minRewardAmount=" + minRewardAmount +
                ", donateUrl='" + donateUrl + '\'' +
                '}';
    }
}
