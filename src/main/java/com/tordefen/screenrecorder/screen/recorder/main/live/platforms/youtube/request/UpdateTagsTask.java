package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;

import java.util.List;

/**
 * Replaces the broadcast's tags with the app-name tags; the tags are built on the thread that runs
 * the task.
 */
public class UpdateTagsTask extends YoutubeTask {

    private String broadcastId;
    @Override
    public Object compute() {
        return updateTags();
    }
    public UpdateTagsTask(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public Boolean updateTags() {
        List<String> tags = AppNameTags.buildTags(DuRecorderApplication.getAppContext());
        YouTubeApi.updateTags(this.broadcastId, tags);
        return true;
    }
}
