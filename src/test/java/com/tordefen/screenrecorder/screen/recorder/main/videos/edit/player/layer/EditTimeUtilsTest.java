package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import static org.junit.Assert.assertEquals;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;

import org.junit.Test;

import java.util.ArrayList;

/** The time mapping that the player, the tools and the save rest on, over trim, cut and speed. */
public class EditTimeUtilsTest {

    /** One stretch, 1000..3000 of the source, played at double speed. */
    private static VideoEditInfo.SpeedInfo doubleSpeed() {
        VideoEditInfo.MusicClip clip = new VideoEditInfo.MusicClip();
        clip.start = 1000;
        clip.end = 3000;
        clip.speed = 2f;
        VideoEditInfo.SpeedInfo speed = new VideoEditInfo.SpeedInfo();
        speed.speedList = new ArrayList<>();
        speed.speedList.add(clip);
        return speed;
    }

    @Test
    public void trimWithSpeedMapsBothWays() {
        VideoEditInfo info = new VideoEditInfo();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = 500;
        info.trimRange.end = 5000;
        info.speedInfo = doubleSpeed();
        // 500 before the fast part, 2000 played in 1000, then 1000 at normal speed
        assertEquals(2500, EditTimeUtils.toOutputTime(info, 4000));
        assertEquals(4000, EditTimeUtils.toSourceTime(info, 2500));
        // inside the fast part
        assertEquals(1000, EditTimeUtils.toOutputTime(info, 2000));
        assertEquals(2000, EditTimeUtils.toSourceTime(info, 1000));
        // the kept 4500 play in 3500
        assertEquals(3500, EditTimeUtils.trimmedDuration(info.trimRange, info.speedInfo));
    }

    @Test
    public void removedMiddleClosesTheGap() {
        VideoEditInfo info = new VideoEditInfo();
        info.removeMidRange = new VideoEditInfo.CutRange();
        info.removeMidRange.start = 2000;
        info.removeMidRange.end = 5000;
        assertEquals(1500, EditTimeUtils.toOutputTime(info, 1500));
        assertEquals(2000, EditTimeUtils.toOutputTime(info, 3000));
        assertEquals(4000, EditTimeUtils.toOutputTime(info, 7000));
        assertEquals(6000, EditTimeUtils.toSourceTime(info, 3000));
        assertEquals(1000, EditTimeUtils.toSourceTime(info, 1000));

        info.speedInfo = doubleSpeed();
        assertEquals(3500, EditTimeUtils.toOutputTime(info, 7000));
        assertEquals(7000, EditTimeUtils.toSourceTime(info, 3500));
    }

    @Test
    public void trimTakesPriorityOverCut() {
        VideoEditInfo info = new VideoEditInfo();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.start = 1000;
        info.trimRange.end = 9000;
        info.removeMidRange = new VideoEditInfo.CutRange();
        info.removeMidRange.start = 2000;
        info.removeMidRange.end = 5000;
        assertEquals(5000, EditTimeUtils.toOutputTime(info, 6000));
        assertEquals(6000, EditTimeUtils.toSourceTime(info, 5000));
    }

    @Test(expected = IllegalArgumentException.class)
    public void reversedTrimIsRejected() {
        VideoEditInfo.TimeRange range = new VideoEditInfo.TimeRange();
        range.start = 3000;
        range.end = 1000;
        EditTimeUtils.toOutputTimeInTrim(range, 2000, null);
    }

    @Test
    public void speedAppliesOnlyInsideItsStretch() {
        VideoEditInfo.SpeedInfo speed = doubleSpeed();
        assertEquals(2f, EditTimeUtils.getSpeedAt(2000, speed.speedList), 0f);
        assertEquals(1f, EditTimeUtils.getSpeedAt(3500, speed.speedList), 0f);
        // a slow stretch after a gap: 1000 + 1000 + 1000 + 2000 + 1000
        VideoEditInfo.MusicClip slow = new VideoEditInfo.MusicClip();
        slow.start = 4000;
        slow.end = 5000;
        slow.speed = 0.5f;
        speed.speedList.add(slow);
        assertEquals(6000, EditTimeUtils.outputDuration(0, 6000, speed));
        assertEquals(4500, EditTimeUtils.toSourceTime(4000, speed));
    }
}
