/*
 * Converts media timestamps to output timestamps under per-range playback speeds, using configs
 * copied and sorted by range start. getSpeed gives the speed of the first range that holds a time,
 * or 1. mapOutputTime keeps running totals from input time 0 and has to be fed times in playback
 * order. speedAdjustedDuration and isFastForward measure a span without that state.
 */
package com.tordefen.screenrecorder.screen.recorder.media.speed;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpeedHelper {
    private final List<SpeedConfig> configs;

    private long outputTime = 0;
    private long lastInputTime = 0;

    public SpeedHelper(List<SpeedConfig> speedConfigs) {
        if (speedConfigs == null || speedConfigs.isEmpty()) {
            this.configs = null;
        } else {
            configs = new ArrayList<>(speedConfigs.size());
            configs.addAll(speedConfigs);
            Collections.sort(configs, new Comparator<SpeedConfig>() {
                @Override
                public int compare(SpeedConfig o1, SpeedConfig o2) {
                    return compareRange(o1, o2);
                }

                public int compareRange(SpeedConfig o1, SpeedConfig o2) {
                    long off = TimeRangeUtil.getStart(o1.range) - TimeRangeUtil.getStart(o2.range);
                    // The long difference is clamped to -1, 0 or 1 before the int cast, so a huge
                    // gap cannot wrap to the wrong sign.
                    return (int) Math.max(Math.min(off, 1), -1);
                }
            });
        }
    }

    public float getSpeed(long time) {
        if (configs != null) {
            for (SpeedConfig config : configs) {
                // The first match in start order wins, so with overlapping ranges the
                // earlier-starting config decides.
                if (TimeRangeUtil.isWithin(time, config.range)) {
                    return config.speed;
                }
            }
        }
        return 1.0f;
    }

    /**
     * @param timeUs input time in us
     * @return output time in us
     * */
    public long mapOutputTime(long timeUs) {
        float speed = getSpeed(timeUs);
        // Adds the elapsed input divided by the speed at the new time: 40,000 us at speed 2 adds
        // 20,000. abs() makes a backward step advance the output too.
        outputTime += Math.abs(timeUs - lastInputTime) / speed;
        lastInputTime = timeUs;
        return outputTime;
    }

    public boolean isFastForward(long fromUs, long toUs) {
        if (fromUs < toUs) {
            long originalDuration = toUs - fromUs;
            long adjustedDuration = speedAdjustedDuration(fromUs, toUs);
            MediaLog.info("SpeedHelper", "oriDur:" + originalDuration + " speedDur:" + adjustedDuration);
            // Fast forward means the span plays in under two thirds of its length: 3,000,000 us at
            // speed 2 gives 1,500,000, which is below 2,000,000.
            return adjustedDuration < originalDuration * 2 /3;
        } else {
            return false;
        }
    }

    public long speedAdjustedDuration(long fromUs, long toUs) {
        long outputDuration = 0;
        if (fromUs < toUs) {
            if (configs == null || configs.isEmpty()) {
                outputDuration = toUs - fromUs;
            } else {
                for (SpeedConfig config : configs) {
                    // A null range covers the whole media, so the rest of the span is scaled and
                    // the walk stops.
                    if (config.range == null) {
                        outputDuration += (long) ((toUs - fromUs) / config.speed);
                        fromUs = toUs;
                        break;
                    } else {
                        long begin = fromUs;
                        long end = Math.min(config.range.second, toUs);
                        if (TimeRangeUtil.isWithin(begin, config.range)) {
                            outputDuration += (long) ((end - begin) / config.speed);
                            fromUs = end;

                        } else if (config.range.first >= fromUs && config.range.first < toUs) {
                            outputDuration += config.range.first - begin;
                            fromUs = end;
                            outputDuration += (long) ((end - config.range.first) / config.speed);
                        } else if (config.range.first >= toUs) {
                            outputDuration += toUs - fromUs;
                            fromUs = end;
                        }
                        if (end >= toUs) {
                            break;
                        }
                    }
                }
                if (fromUs < toUs) {
                    // Whatever is left after the last range reached runs at speed 1.
                    outputDuration += toUs - fromUs;
                }
            }
        }
        return outputDuration;
    }
}
