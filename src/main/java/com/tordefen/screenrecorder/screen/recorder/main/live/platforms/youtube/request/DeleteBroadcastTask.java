package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;

/**
 * Deletes the given broadcast; true means the call returned, and errors are thrown and reported by
 * YoutubeTask.call.
 */
public class DeleteBroadcastTask extends YoutubeTask {

    private String broadcastId;

    @Override
    public Object compute() {
        return deleteBroadcast();
    }

    public DeleteBroadcastTask(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public Boolean deleteBroadcast() {
        YouTubeApi.deleteBroadcast(broadcastId);
        return true;
    }
}
