/*
 * Time and number display helpers: clock-style duration strings, thousands-grouped numbers whose
 * separators follow a language read from a string resource, and a same-calendar-day test in the
 * default time zone. The number formatter is cached in static fields and rebuilt only when that
 * resource's value changes.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    private static DecimalFormat numberFormat = null;
    private static String cachedLanguage = null;

    private static int[] digitCache = new int[10];

    /**
     * Example: 3725000 ms gives "01:02:05"; 65000 ms gives "01:05", or "00:01:05" with forceHour.
     * An hour count of 100 or more prints in full.
     */
    public static String formatDuration(long duration, boolean forceHour) {
        long hour = duration / (1000 * 60 * 60);
        long min = ((duration / (1000 * 60)) % 60);
        long sec = (duration / 1000 % 60);

        StringBuilder mFormatBuilder = new StringBuilder();

        if (hour > 0 || forceHour) {
            if (hour < 10) {
                mFormatBuilder.append('0');
            }
            mFormatBuilder.append(hour);
            mFormatBuilder.append(':');
        }

        if (min < 10) {
            mFormatBuilder.append('0');
        }
        mFormatBuilder.append(min);
        mFormatBuilder.append(':');

        if (sec < 10) {
            mFormatBuilder.append('0');
        }
        mFormatBuilder.append(sec);

        return mFormatBuilder.toString();
    }

    public static String formatDuration(long duration) {
        return formatDuration(duration, false);
    }

    public static String formatNumberWithDelimiter(long num, int delimiterResId) {
        Context context = DuRecorderApplication.getAppContext();
        // The resource's text is used as a language code for the Locale below, so switching the
        // app language switches the grouping separator.
        String currLanguage = context.getString(delimiterResId);
        // A change of language clears the formatter so the block below builds one for the new
        // locale.
        if (cachedLanguage == null || !TextUtils.equals(currLanguage, cachedLanguage)) {
            Logger.info("TimeUtil", "[formatNumberWithDelimiter] language changed from " + cachedLanguage + " to " + currLanguage);
            numberFormat = null;
            cachedLanguage = currLanguage;
        }

        if (numberFormat == null) {
            // we need to make sure of local language
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale(cachedLanguage));
            // "#,###" groups by thousands, e.g. 1234567 becomes "1,234,567" with English symbols.
            numberFormat = new DecimalFormat("#,###", symbols);
        }
        return numberFormat.format(num);
    }

    public static boolean isSameDay(long time1, long time2) {
        // Each instant is shifted by its own zone offset, DST included, before whole days of
        // 86400000 ms are counted, so both times are compared as local dates.
        return (time1 + TimeZone.getDefault().getOffset(time1)) / 86400000L
                == (time2 + TimeZone.getDefault().getOffset(time2)) / 86400000L;
    }
}
