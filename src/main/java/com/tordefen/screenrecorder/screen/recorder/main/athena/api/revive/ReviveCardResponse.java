/*
 * Models the revive-card reply: ApiResponse's status fields plus an info object that the revive
 * request classes pass to callers when the call succeeds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

/**
 * The body of the result
 */
public class ReviveCardResponse extends ApiResponse {

    /**
     * Can be null even in a successful reply, and the requests then report a message instead of
     * data.
     */
    public ReviveCardInfo info;

    /**
     * Holds the card count, two availability flags and a reviveCode string, and inherits from
     * BaseResult so it can be a request's result type.
     */
    public static class ReviveCardInfo extends BaseResult {
        public int cards;
        public boolean couldObtainBySubscribe;
        public boolean couldObtainByInvite;
        public String reviveCode;

        @Override
        public String toString() {
            return "ReviveCardInfoResult{" +
                    "cards=" + cards +
                    ", couldObtainBySubscribe=" + couldObtainBySubscribe +
                    ", couldObtainByInvite=" + couldObtainByInvite +
                    ", reviveCode='" + reviveCode + '\'' +
                    '}';
        }
    }
}
