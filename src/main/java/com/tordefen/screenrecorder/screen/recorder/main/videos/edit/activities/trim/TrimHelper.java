/*
 * Keeps an edit's music items aligned when its trim range or removed middle section changes, and
 * converts single times to output time. Each apply method takes every music item's start and end
 * and maps it back to source time through the range still stored on the edit info. It then maps
 * that time forward to output time through the new range, using the edit's speed info both ways.
 * The apply methods only move music times. The caller must store the new range afterwards, because
 * the old range is read from the edit info.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.trim;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;

public class TrimHelper {

    // moves music times from the old trim range onto the new one
    public static void applyTrim(VideoEditInfo videoEditInfo, int start, int end) {
        // With no music there is nothing to move, and the method returns without touching
        // trimRange.
        if (videoEditInfo.musicInfo == null || videoEditInfo.musicInfo.items == null) {
            return;
        }
        if (videoEditInfo.trimRange == null)  {
            // A missing range is stored as a default TimeRange, so the edit info and the
            // conversion below share one old-range object.
            videoEditInfo.trimRange = new VideoEditInfo.TimeRange();
        }
        VideoEditInfo.TimeRange before = videoEditInfo.trimRange;
        VideoEditInfo.TimeRange after = new VideoEditInfo.TimeRange();
        after.start = start;
        after.end = end;
        for (VideoEditInfo.MusicItem item : videoEditInfo.musicInfo.items) {
            long t = item.startTime;
            t = EditTimeUtils.toSourceTimeInTrim(before, t, videoEditInfo.speedInfo);
            // Source time is the common frame between the two ranges, so going through it keeps an
            // item on the same source moment after the range changes.
            t = EditTimeUtils.toOutputTimeInTrim(after, t, videoEditInfo.speedInfo);
            item.startTime = t;
            t = item.endTime;
            t = EditTimeUtils.toSourceTimeInTrim(before, t, videoEditInfo.speedInfo);
            t = EditTimeUtils.toOutputTimeInTrim(after, t, videoEditInfo.speedInfo);
            item.endTime = t;
        }
    }

    // moves music times from the old removed section onto the new one
    public static void applyRemoveMiddle(VideoEditInfo videoEditInfo, int start, int end) {
        if (videoEditInfo.musicInfo == null || videoEditInfo.musicInfo.items == null) {
            return;
        }
        if (videoEditInfo.removeMidRange == null)  {
            // As in applyTrim, a missing section is stored as a default CutRange and serves as the
            // old one.
            videoEditInfo.removeMidRange = new VideoEditInfo.CutRange();
        }
        VideoEditInfo.CutRange before = videoEditInfo.removeMidRange;
        VideoEditInfo.CutRange after = new VideoEditInfo.CutRange();
        after.start = start;
        after.end = end;
        for (VideoEditInfo.MusicItem item : videoEditInfo.musicInfo.items) {
            long t = item.startTime;
            t = EditTimeUtils.toSourceTimeAfterRemoval(before, t, videoEditInfo.speedInfo);
            t = EditTimeUtils.toOutputTimeAfterRemoval(after, t, videoEditInfo.speedInfo);
            item.startTime = t;
            t = item.endTime;
            t = EditTimeUtils.toSourceTimeAfterRemoval(before, t, videoEditInfo.speedInfo);
            t = EditTimeUtils.toOutputTimeAfterRemoval(after, t, videoEditInfo.speedInfo);
            item.endTime = t;
        }
    }

    /**
     * Converts to rounded output time; with null edit info the time comes back unchanged.
     */
    public static long mapTime(VideoEditInfo videoEditInfo, long time) {
        if (videoEditInfo != null) {
            time = EditTimeUtils.toRoundedOutputTime(videoEditInfo, time);
        }
        return time;
    }

    /**
     * Converts to output time and clamps it to 0..duration: an output of -200 becomes 0, and 12000
     * with duration 10000 becomes 10000. With null edit info the time is returned unconverted and
     * unclamped.
     */
    public static long clampTime(VideoEditInfo videoEditInfo, long time, long duration) {
        if (videoEditInfo != null) {
            time = EditTimeUtils.toOutputTime(videoEditInfo, time);
            if (time < 0) {
                time = 0;
            }
            if (time > duration) {
                time = duration;
            }
        }
        return time;
    }
}
