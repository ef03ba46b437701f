/*
 * Reads the live cover image from its fixed storage path and uploads it as the thumbnail for the
 * given stream id, returning true once the upload call returns. A failure in reading or uploading
 * propagates through the base task, which reports it before rethrowing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;

public class RefreshStreamTask extends YoutubeTask {
    private String streamId;

    @Override
    protected Object compute() throws Exception {
        return refreshStream();
    }

    public RefreshStreamTask(String streamId) {
        this.streamId = streamId;
    }

    protected Boolean refreshStream() throws Exception {
        String streamId = this.streamId;
        String coverPath = StoragePaths.RecordMasterEditDirs.getLiveVideoCoverPath();
        String data = BitmapUtils.readImageData(coverPath);
        YouTubeApi.uploadThumbnail(streamId, data, coverPath);
        return true;
    }
}
