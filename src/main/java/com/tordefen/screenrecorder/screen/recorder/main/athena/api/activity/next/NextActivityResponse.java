/*
 * Response body for the next-activity request. Its data describes one upcoming activity: title,
 * whether it has started, an expected start time, an amount and currency, an image URL, stream
 * width and height, a video id and country codes.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

import java.util.List;

public class NextActivityResponse extends ApiResponse {
    public NextActivityInfo data;

    public static class NextActivityInfo extends ApiResponse.BaseResult {
        public String title;
        public boolean started;
        /**
         * Boxed Long, so the start time and the amount can be null when absent, unlike the int
         * stream sizes, which default to 0.
         */
        public Long expectedStartTs;
        public Long amount;
        public String currency;
        public String imageUrl;
        public int streamWidth;
        public int streamHeight;
        public String videoId;
        public List<String> countryCode;

        @Override
        public String toString() {
            // Produces one line such as NextActivityInfo{title='T', started=false,
            // expectedStartTs=null, ...}, and null fields print as "null".
            return "NextActivityInfo{" +
                    "title='" + title + '\'' +
                    ", started=" + started +
                    ", expectedStartTs=" + expectedStartTs +
                    ", amount=" + amount +
                    ", currency='" + currency + '\'' +
                    ", imageUrl='" + imageUrl + '\'' +
                    ", streamWidth='" + streamWidth + '\'' +
                    ", streamHeight='" + streamHeight + '\'' +
                    ", videoId='" + videoId + '\'' +
                    ", countryCode='" + countryCode + '\'' +
                    '}';
        }
    }
}
