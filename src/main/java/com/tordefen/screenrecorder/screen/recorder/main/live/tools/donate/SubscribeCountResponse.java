/*
 * Subscriber count reply; hasSubscribers checks only the success code and that data exists, so a
 * count of zero still gives true.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

public class SubscribeCountResponse extends ApiResponse {
    public SubscribeCount data;

    public boolean hasSubscribers() {
        return isSuccess() && data != null;
    }

    public static class SubscribeCount extends BaseResult {
        public int count;
    }
}
