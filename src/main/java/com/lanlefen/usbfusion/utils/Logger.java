/*
 * Adds method-suffixed tags and chunked output on top of Log. Log's own debug check still gates
 * every call in the end.
 */
package com.lanlefen.usbfusion.utils;

import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;

public class Logger {
    /**
     * Read once at class initialization, so the early exits in dex and d cost only a field read.
     */
    private static final boolean IS_DEBUG = AppUtils.isAppDebug();

    /**
     * Example: a trimmed message of 8000 characters gives chunks [0,3500), [3500,7000) and
     * [7000,8000), logged under tag-0, tag-1 and tag-2. Each chunk is trimmed again, so whitespace
     * at a cut point is dropped.
     */
    public static void dex(String tag, String msg) {
        if (!Logger.IS_DEBUG) {
            return;
        }
        // Null or empty input logs an error through LogUtils and returns before any splitting.
        if (TextUtils.isEmpty(msg)) {
            LogUtils.e("str is null.");
            return;
        }
        final int maxLength = 3500;
        msg = msg.trim();
        int index = 0;
        int start = 0;
        int end;
        while (start < msg.length()) {
            if (msg.length() <= start + maxLength) {
                end = msg.length();
            } else {
                end = start + maxLength;
            }
            String des = msg.length() <= end ? msg.substring(start) : msg.substring(start, end);
            Log.d(tag + "-" + index, des.trim());
            index++;
            start = end;
        }
    }

    public static void d(String tag, String method, String msg) {
        if (!Logger.IS_DEBUG) {
            return;
        }
        Log.d(tag + "-" + method, msg);
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag + "-" + method, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag + "-" + method, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (!Logger.IS_DEBUG) {
            return;
        }
        Log.d(tag, msg);
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag + "-" + method, msg);
    }

}
