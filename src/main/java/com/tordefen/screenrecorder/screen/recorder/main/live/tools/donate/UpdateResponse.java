/*
 * Reply to a user update, holding the user record it returns.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

public class UpdateResponse extends ApiResponse {
    public UserInfo user;
}
