package com.lanlefen.usbfusion.core.utils;

/**
 * Monotonic clock on the same base as System.nanoTime(), so values compare with nanoTime-based
 * timelines.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    public static long now_ms() {
        return System.nanoTime() / 1000000L;
    }

    public static long now_us() {
        return System.nanoTime() / 1000L;
    }
}
