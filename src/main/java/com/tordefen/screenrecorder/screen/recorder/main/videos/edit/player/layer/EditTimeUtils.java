/*
 * Maps time points between the source video and the edited output, in both directions. The
 * VideoEditInfo entry points pick one of three paths: trim, removed middle range, or speed only.
 * Each path reduces to outputDuration, which measures how long a source span plays once speed
 * clips apply, or to sourceTimeAfter, its inverse, which walks forward from a source start until a
 * given output time has elapsed. Speed clips come from SpeedInfo.speedList, and a null SpeedInfo
 * or an empty list means normal speed. The rounded variants floor output times to whole 100 ms
 * steps.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

import java.util.List;

/**
 * Converts between source-video time and edited-output time, applying trim or a removed middle
 * range and speed segments. Trim takes priority: when both trimRange and removeMidRange are set,
 * only the trim is used.
 */
public class EditTimeUtils {

    /**
     * Accepts start equal to end, which is an empty range; only null or a reversed range is
     * rejected.
     */
    private static void validateTrimInfo(VideoEditInfo.TimeRange timeRange) {
        if (timeRange == null) {
            throw new NullPointerException("TrimInfo can not be null.");
        }
        if (timeRange.start > timeRange.end) {
            throw new IllegalArgumentException("TrimInfo has error value");
        }
    }

    private static void validateRemoveMidInfo(VideoEditInfo.CutRange cutRange) {
        if (cutRange == null) {
            throw new NullPointerException("RemoveMidInfo can not be null.");
        }
        if (cutRange.start > cutRange.end) {
            throw new IllegalArgumentException("RemoveMidInfo has error value");
        }
    }

    /**
     * 将输入源的时间，转换成编辑输出后的时间.
     */
    public static long toOutputTime(VideoEditInfo videoEditInfo, long time) {
        // A null VideoEditInfo returns the input time unchanged.
        long result = time;
        if (videoEditInfo != null) {
            if (videoEditInfo.trimRange != null) {
                //trim
                result = toOutputTimeInTrim(videoEditInfo.trimRange, time, videoEditInfo.speedInfo);
            } else if (videoEditInfo.removeMidRange != null) {
                //cut
                result = toOutputTimeAfterRemoval(videoEditInfo.removeMidRange, time, videoEditInfo.speedInfo);
            } else {
                result = toOutputTime(time, videoEditInfo.speedInfo);
            }
        }
        return result;
    }

    public static long toOutputTime(long time, VideoEditInfo.SpeedInfo speedInfo) {
        return outputDuration(0, time, speedInfo);
    }

    /**
     * 原视频在进行裁剪操作后，将裁剪前的时间点转换为裁剪后的时间点
     */
    public static long toOutputTimeInTrim(VideoEditInfo.TimeRange timeRange, long time,
                                          VideoEditInfo.SpeedInfo speedInfo) {
        validateTrimInfo(timeRange);
        // Output time is measured from the trim start, so a source time at or before
        // trimRange.start maps to 0. Times past trimRange.end are not clamped here.
        return outputDuration(timeRange.start, time, speedInfo);
    }

    /**
     * 原视频在删除某个区间后，将删除前的时间点转换为裁剪后的时间点
     */
    public static long toOutputTimeAfterRemoval(VideoEditInfo.CutRange cutRange, long time,
                                                VideoEditInfo.SpeedInfo speedInfo) {
        validateRemoveMidInfo(cutRange);
        // Example with no speed clips and cut 2000–5000: time 1500 gives 1500. Time 3000 falls
        // inside the cut and gives 2000, the cut start. Time 6000 gives 2000 + 1000 = 3000.
        if (time <= cutRange.start) {
            return outputDuration(0, time, speedInfo);
        } else if (time >= cutRange.end) {
            return outputDuration(0, cutRange.start, speedInfo)
                    + outputDuration(cutRange.end, time, speedInfo);
        } else {
            return outputDuration(0, cutRange.start, speedInfo);
        }
    }

    /**
     * 将编辑后的输出的时间点，转换成输入源的时间点.
     */
    public static long toSourceTime(VideoEditInfo videoEditInfo, long time) {
        long result = time;
        if (videoEditInfo != null) {
            if (videoEditInfo.trimRange != null) {
                //trim
                result = toSourceTimeInTrim(videoEditInfo.trimRange, time, videoEditInfo.speedInfo);
            } else if (videoEditInfo.removeMidRange != null) {
                //cut
                result = toSourceTimeAfterRemoval(videoEditInfo.removeMidRange, time, videoEditInfo.speedInfo);
            } else {
                result = toSourceTime(time, videoEditInfo.speedInfo);
            }
        }
        return result;
    }

    public static long toSourceTime(long time, VideoEditInfo.SpeedInfo speedInfo) {
        return sourceTimeAfter(time, 0, speedInfo);
    }

    /**
     * 裁剪后的时间点转换为裁剪前的时间点
     */
    public static long toSourceTimeInTrim(VideoEditInfo.TimeRange timeRange, long time,
                                          VideoEditInfo.SpeedInfo speedInfo) {
        validateTrimInfo(timeRange);
        return sourceTimeAfter(time, timeRange.start, speedInfo);
    }

    /**
     * 将删除某个区间后的时间点转换为删除前的时间点.
     *
     * @param cutRange 需要删除的时间区间
     * @param time     删除后的时间点
     * @return 删除前的时间点
     */
    public static long toSourceTimeAfterRemoval(VideoEditInfo.CutRange cutRange, long time,
                                                VideoEditInfo.SpeedInfo speedInfo) {
        validateRemoveMidInfo(cutRange);
        // section1Duration is the output length of the part before the cut. Output times below it
        // lie before the cut, and the rest resume at cutRange.end. With cut 2000–5000 and no
        // speed, output 1500 gives 1500, output 2500 gives 5000 + 500 = 5500, and output exactly
        // 2000 maps to 5000.
        long section1Duration = outputDuration(0, cutRange.start, speedInfo);
        return time < section1Duration ? sourceTimeAfter(time, 0, speedInfo) :
                sourceTimeAfter(time - section1Duration, cutRange.end, speedInfo);
    }

    /**
     * 将输出时间按 100 毫秒向下取整.
     */
    public static long toRoundedOutputTime(VideoEditInfo videoEditInfo, long time) {
        long result = time;
        if (videoEditInfo != null) {
            VideoEditInfo.SpeedInfo speedInfo = videoEditInfo.speedInfo;
            VideoEditInfo.TimeRange timeRange = videoEditInfo.trimRange;
            VideoEditInfo.CutRange cutRange = videoEditInfo.removeMidRange;

            if (timeRange != null) {
                result = trimmedDuration(timeRange, speedInfo);
            } else if (cutRange != null) {
                result = roundedOutputAfterRemoval(cutRange, time, speedInfo);
            } else {
                result = toRoundedOutputTime(time, speedInfo);
            }
        }
        return result;
    }

    public static long toRoundedOutputTime(long time, VideoEditInfo.SpeedInfo speedInfo) {
        // Integer division floors to a 100 ms step, so an output time of 1234 becomes 1200.
        return (outputDuration(0, time, speedInfo) / 100) * 100;
    }

    public static long trimmedDuration(VideoEditInfo.TimeRange trimInfo,
                                       VideoEditInfo.SpeedInfo speedInfo) {
        validateTrimInfo(trimInfo);
        return (outputDuration(trimInfo.start, trimInfo.end, speedInfo) / 100) * 100;
    }

    public static long roundedOutputAfterRemoval(VideoEditInfo.CutRange cutRange,
                                                 long time,
                                                 VideoEditInfo.SpeedInfo speedInfo) {
        validateRemoveMidInfo(cutRange);
        // Each section is floored to 100 ms on its own before the two are added, so section
        // lengths 2050 and 1070 give 2000 + 1000 = 3000 rather than 3100. section2Duration is 0
        // unless time lies past cutRange.end.
        long section1Duration = outputDuration(0, cutRange.start, speedInfo);
        long section2Duration = outputDuration(cutRange.end, time, speedInfo);
        return ((section1Duration / 100) + (section2Duration / 100)) * 100;
    }

    /**
     * 获取原视频指定时间 speed.
     */
    public static float getSpeedAt(long time, List<VideoEditInfo.MusicClip> musicClips) {
        // The first clip whose range contains time wins. With no match or a null list the speed is
        // 1.
        if (musicClips != null) {
            for (VideoEditInfo.MusicClip musicClip : musicClips) {
                if (TimeRangeUtil.isInRange(time, musicClip.start, musicClip.end)) {
                    return musicClip.speed;
                }
            }
        }
        return 1;
    }

    /**
     * 计算指定时间点范围内(start - end)经过变速处理后的时长
     *
     * @param start 开始点(原视频的时间)
     * @param end   结束点(原视频的时间)
     * @return 经过变速处理后的时长
     */
    public static long outputDuration(long start, long end, VideoEditInfo.SpeedInfo speedInfo) {
        // An empty or reversed span contributes nothing, which is how times before a trim start
        // map to 0.
        if (start >= end) {
            return 0;
        }
        if (speedInfo == null) {
            return end - start;
        }
        return outputDuration(start, end, speedInfo.speedList);
    }

    public static long outputDuration(long start, long end,
                                      List<VideoEditInfo.MusicClip> musicClips) {
        if (start >= end) {
            return 0;
        }
        if (musicClips == null || musicClips.isEmpty()) {
            return end - start;
        }
        // Clips are walked in list order while start moves forward to the end of each handled
        // part. Gaps between clips count at normal speed. Each clip part counts as its source
        // length divided by its speed, truncated to a whole unit.
        long duration = 0, nextStart;
        for (VideoEditInfo.MusicClip musicClip : musicClips) {
            nextStart = Math.min(musicClip.end, end);
            // Worked example with one clip 1000–3000 at speed 2 and span 0–4000: the clip starts
            // after start, so the second branch adds the 1000 gap plus 2000 / 2 = 1000, and start
            // becomes 3000. The loop then ends, and the tail step adds 1000, giving 3000.
            if (TimeRangeUtil.isInRange(start, musicClip.start, musicClip.end)) {
                duration += (long) ((nextStart - start) / musicClip.speed);
                start = nextStart;
            } else if (musicClip.start >= start && musicClip.start < end) {
                duration += musicClip.start - start;
                duration += (long) ((nextStart - musicClip.start) / musicClip.speed);
                start = nextStart;
            } else if (musicClip.start >= end) {
                // A clip starting at or past end leaves the rest of the span at normal speed, and
                // start moves to end so the tail step adds nothing more.
                duration += end - start;
                start = nextStart;
            }
            // Stops once the span end is reached, so later clips are not examined.
            if (nextStart >= end) {
                break;
            }
        }
        // Covers the source time after the last clip the loop reached, counted at normal speed.
        if (start < end) {
            duration += end - start;
        }
        return duration;
    }

    /**
     * 已知输出视频流逝了 duration 时间, 计算原视频的时间点
     */
    public static long sourceTimeAfter(long duration, long startTime,
                                       VideoEditInfo.SpeedInfo speedInfo) {
        if (speedInfo == null) {
            return startTime + duration;
        }
        return sourceTimeAfter(duration, startTime, speedInfo.speedList);
    }

    public static long sourceTimeAfter(long duration, long startTime,
                                       List<VideoEditInfo.MusicClip> musicClips) {
        // Without speed clips, output time and source time advance one for one from startTime.
        long res = startTime + duration;
        if (musicClips == null || musicClips.isEmpty()) {
            return res;
        }
        // curDuration is the output time used up so far. Each step checks whether the next gap or
        // clip would reach duration and, if so, interpolates inside it. Inverse of the earlier
        // example, with clip 1000–3000 at speed 2 and duration 3000 from 0: the gap gives 1000,
        // the clip brings the total to 2000, and the tail adds the remaining 1000 to startTime
        // 3000, giving 4000.
        long curDuration = 0;
        long end, nextDuration;
        for (VideoEditInfo.MusicClip clip : musicClips) {
            end = clip.end;
            if (TimeRangeUtil.isInRange(startTime, clip.start, clip.end)) {
                nextDuration = curDuration + (long) ((end - startTime) / clip.speed);
                if (nextDuration >= duration) {
                    // Inside a sped clip, the remaining output time is multiplied by the speed to
                    // get source time, then truncated.
                    res = (long) (startTime + (duration - curDuration) * clip.speed);
                    curDuration = nextDuration;
                    break;
                }
                curDuration = nextDuration;
                startTime = end;
            } else if (clip.start >= startTime) {
                nextDuration = curDuration + clip.start - startTime;
                if (nextDuration >= duration) {
                    res = startTime + (duration - curDuration);
                    curDuration = nextDuration;
                    break;
                }
                curDuration = nextDuration;

                nextDuration = curDuration + (long) ((end - clip.start) / clip.speed);
                if (nextDuration >= duration) {
                    res = (long) ((duration - curDuration) * clip.speed + clip.start);
                    curDuration = nextDuration;
                    break;
                }
                curDuration = nextDuration;
                startTime = end;
            }
        }
        // Output time still left after all clips are consumed maps one for one past the last
        // position reached.
        if (curDuration < duration) {
            res = startTime + (duration - curDuration);
        }
        return res;
    }

}
