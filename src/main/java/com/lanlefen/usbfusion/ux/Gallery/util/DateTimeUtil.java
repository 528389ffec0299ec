/*
 * Helpers for epoch times. Two instants are on the same local day when they are under a day apart
 * and fall in the same day bucket, where buckets are shifted by the default time zone offset.
 * Another helper tells seconds from milliseconds, and one formats with a pattern in US locale.
 */
package com.lanlefen.usbfusion.ux.Gallery.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
    public static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000L;
    public static final int SECONDS_IN_DAY = 24 * 60 * 60;

    public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
        final long interval = ms1 - ms2;
        return interval < MILLIS_IN_DAY && interval > -MILLIS_IN_DAY
                && toDay(ms1) == toDay(ms2);
    }

    private static long toDay(final long millis) {
        // Adding the offset makes integer division split at local midnight. With an offset of
        // 28,800,000, the instant 57,600,000 gives 86,400,000 / 86,400,000 = day 1.
        return (millis + TimeZone.getDefault().getOffset(millis)) / MILLIS_IN_DAY;
    }

    public static long timeToMs(long time) {
        long now = System.currentTimeMillis();

        /* the reference point is never earlier than this fixed timestamp */
        if (now <= 1514736000000L)
            now = 1514736000000L;
        else
            now = System.currentTimeMillis();

        /* treat the value as seconds unless that would land after the reference point */
        long ms = time * 1000L;
        // A seconds value of 1,600,000,000 becomes 1,600,000,000,000, which is not after now, so
        // it is kept. A millisecond value that large lands far past now once multiplied, so it is
        // returned unchanged.
        return ms <= now ? ms : time;
    }

    public static String formatTime(long milliseconds, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        Date resultDate = new Date(milliseconds);
        return sdf.format(resultDate);
    }
}
