/*
 * Reports as a Boolean whether the YouTube API currently counts as logged in, with errors going
 * through the base task's reporting.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;

public class LiveStatusTask extends YoutubeTask {

    @Override
    public Object compute() {
        return checkLive();
    }

    public Boolean checkLive() {
        return YouTubeApi.isLoggedIn();
    }
}
