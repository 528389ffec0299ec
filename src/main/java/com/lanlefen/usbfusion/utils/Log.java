/*
 * Mirrors part of android.util.Log, but forwards each call only when AppUtils.isAppDebug() reports
 * a debuggable build. Release builds therefore emit nothing through it. The check runs on every
 * call and is not cached.
 */
package com.lanlefen.usbfusion.utils;

import com.blankj.utilcode.util.AppUtils;

public class Log {

    public static void d(String tag, String msg) {
        if (AppUtils.isAppDebug()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (AppUtils.isAppDebug()) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (AppUtils.isAppDebug()) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (AppUtils.isAppDebug()) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (AppUtils.isAppDebug()) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (AppUtils.isAppDebug()) {
            android.util.Log.w(tag, msg);
        }
    }
}
