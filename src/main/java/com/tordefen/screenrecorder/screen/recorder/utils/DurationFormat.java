/*
 * Formats and parses durations as "MM:SS", or "HH:MM:SS" once an hour is reached, as a
 * java.text.Format. format turns a millisecond count into seconds and splits it into hours,
 * minutes and seconds. parseObject reads colon-separated fields from right to left as seconds,
 * minutes and hours, then scales the total back to milliseconds.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class DurationFormat extends Format {

    private TimeUnit unit = TimeUnit.MS;

    public DurationFormat(TimeUnit from) {
        unit = from;
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // Any non-Number input appends nothing and returns the buffer unchanged.
        if (!(obj instanceof Number)) {
            return toAppendTo;
        }

        long millis = ((Number) obj).longValue();
        return formatTime(millis, toAppendTo);
    }

    private static long toMillis(long time, TimeUnit from) {
        return TimeUnit.MS.equals(from) ? time * 1000 : time;
    }

    private static long fromMillis(long time, TimeUnit from) {
        return TimeUnit.MS.equals(from) ? time / 1000 : time;
    }

    /**
     * Example: 3725000 becomes 3725 s, i.e. hour 1, min 2, sec 5, giving "01:02:05"; 65000 gives
     * "01:05" because the hour field is skipped at zero.
     */
    private StringBuffer formatTime(long time, StringBuffer sb) {
        time = fromMillis(time, unit);
        long hour = time / 3600;
        long min = time / 60 % 60;
        long sec = time % 60;
        if (hour > 0) {
            if (hour < 10) sb.append('0');
            sb.append(hour);
            sb.append(":");
        }
        if (min < 10) sb.append('0');
        sb.append(min);
        sb.append(":");
        if (sec < 10) sb.append('0');
        sb.append(sec);
        return sb;
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        long time = 0;
        Long d = null;
        int charCount = 0;

        // split drops trailing empty strings, so ":" gives an empty array, while "" gives one
        // empty part that fails parseLong and yields an error index of 0.
        String[] parts = source.split(":");

        if (parts.length <= 0) {
            pos.setErrorIndex(0);
            return d;
        }

        int j = 0;
        long p = 1; // seconds per unit of the current part: 1, 60, 3600 and so on
        try {
            // Example: "01:02:05" gives 5 + 2*60 + 1*3600 = 3725 s, returned as 3725000, with the
            // index set to 6, the summed length of the parts.
            for (int i = parts.length - 1; i >= 0; ++j, --i) {
                time += p * Long.parseLong(parts[i]);
                p *= 60;
                charCount += parts[i].length();
            }
            pos.setIndex(charCount);
            d = toMillis(time, unit);
        } catch (NumberFormatException e) {
            if (BuildFlags.debugEnabled) {
                e.printStackTrace();
            }
            pos.setErrorIndex(charCount);
        }
        return d;
    }

    public static enum TimeUnit {
        MS;
    }
}
