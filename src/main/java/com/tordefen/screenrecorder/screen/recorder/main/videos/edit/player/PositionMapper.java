/*
 * Holds a list of music clips and answers the playback speed at a source time through
 * EditTimeUtils.getSpeedAt; until setClips is called, the list passed is null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo.MusicClip;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;

import java.util.List;

public class PositionMapper {
    private List<MusicClip> clips;

    public void setClips(List<MusicClip> clips) {
        this.clips = clips;
    }

    public float getSpeedAt(long sourceTime) {
        return EditTimeUtils.getSpeedAt(sourceTime, clips);
    }
}
