package com.lanlefen.usbfusion.utils;

/**
 * Safe cast helper.
 */
public final class ClassCastUtils {

    private ClassCastUtils() {
    }

    /**
     * Returns obj as clazz, or defaultValue when obj is null or not an instance of clazz.
     */
    public static <T> T cast(Object obj, Class<T> clazz, T defaultValue) {
        if (clazz.isInstance(obj)) {
            return clazz.cast(obj);
        }
        return defaultValue;
    }
}
