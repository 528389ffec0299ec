package com.lanlefen.usbfusion.utils;

import com.blankj.utilcode.util.AppUtils;

/**
 * Guard checks. A failed check throws in debuggable builds; in release builds it is logged and the
 * caller goes on, so callers follow a failed check with their own fallback (return, break).
 */
public final class Assertions {
    private static final String TAG = "Assertions";

    private Assertions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            fail(new IllegalStateException());
        }
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            fail(new IllegalStateException(String.valueOf(errorMessage)));
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            fail(new IllegalArgumentException());
        }
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            fail(new IllegalArgumentException(String.valueOf(errorMessage)));
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            fail(new NullPointerException());
        }
        return reference;
    }

    private static void fail(RuntimeException e) {
        if (AppUtils.isAppDebug()) {
            throw e;
        }
        android.util.Log.e(TAG, "assertion failed", e);
    }
}
