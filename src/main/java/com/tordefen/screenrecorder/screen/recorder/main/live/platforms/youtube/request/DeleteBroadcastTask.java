/*
 * Ends a broadcast by handing its id to the streaming-stop call and returning true; any
 * IOException instead propagates through the base task's call, which reports it before rethrowing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;

import java.io.IOException;

public class DeleteBroadcastTask extends YoutubeTask {

    private String broadcastId;

    @Override
    public Object compute() throws IOException {
        return deleteBroadcast();
    }

    public DeleteBroadcastTask(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public Boolean deleteBroadcast() throws IOException {
        YouTubeApi.stopStreaming(broadcastId);
        return true;
    }
}
