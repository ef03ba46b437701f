/*
 * Builds the app-name tag list from the application context and adds those tags to the video with
 * the stored broadcast id, returning true when the call completes. Any IOException passes through
 * the base task's reporting and is rethrown.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;

import java.io.IOException;
import java.util.List;

public class UpdateTagsTask extends YoutubeTask {

    private String broadcastId;
    @Override
    public Object compute() throws IOException {
        return updateTags();
    }
    public UpdateTagsTask(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public Boolean updateTags() throws IOException {
        List<String> tags = AppNameTags.buildTags(DuRecorderApplication.getAppContext());
        YouTubeApi.addTagsToVideo(this.broadcastId, tags);
        return true;
    }
}
