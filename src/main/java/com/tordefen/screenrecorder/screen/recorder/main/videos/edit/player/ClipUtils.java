package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo.MusicItem;

import java.util.List;

/**
 * Time lookups over music clips. The start and end bounds are both inclusive.
 */
public class ClipUtils {

    /**
     * Find the clip which play the time.
     *
     * @param clips The clip list.
     * @param time The current play position.
     * @return The clip which at the time
     */
    public static MusicItem findClipAt(List<MusicItem> clips, int time) {
        // The first match wins, so with overlapping clips the earlier one in the list is used.
        // Returns null in gaps.
        for (MusicItem clip : clips) {
            if (isTimeInClip(clip, time)) {
                return clip;
            }
        }
        return null;
    }

    public static boolean isTimeInClip(MusicItem clip, int time) {
        return clip != null && (time >= clip.startTime && time <= clip.endTime);
    }

    public static boolean isSameClip(MusicItem a, MusicItem b) {
        // Compares only start and end times. A null never matches, not even another null.
        return a != null && b != null && a.startTime == b.startTime && a.endTime == b.endTime;
    }
}
