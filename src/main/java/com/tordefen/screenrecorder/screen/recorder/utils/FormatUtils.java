/*
 * Static helpers that turn byte counts and floats into short display strings and check text
 * against an email pattern.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {
    public static String formatMegabytes(long size) {
        // Example: 1572864 bytes is 1.5 MiB and prints as "1.50", using the default locale's
        // decimal symbols.
        double megaBytes = size / (1024.0 * 1024.0);
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(megaBytes);
    }

    public static String formatTwoDecimals(float val) {
        // Example: 1.5 rounds to 150 and prints "1.5", 2.0 prints "2", 1.234 prints "1.23";
        // trailing zeros are dropped.
        int ival = (int) Math.round(val * 100.0);

        if (ival % 100 == 0) {
            return String.valueOf(ival / 100);
        }

        if (ival % 10 == 0) {
            return String.format(Locale.US, "%.1f", ival / 100f);
        }

        return String.format(Locale.US, "%.2f", ival / 100f);
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern
                .compile("^\\w+((-\\w+)|(\\.\\w+))*@[A-Za-z0-9]+(([.-])[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

}
