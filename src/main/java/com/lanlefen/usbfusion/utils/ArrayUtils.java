package com.lanlefen.usbfusion.utils;

import java.util.Collection;
import java.util.List;

/**
 * Null-safe list helpers.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Returns defaultValue when the list is null or index is out of range.
     */
    public static <T> T get(List<T> list, int index, T defaultValue) {
        if (list == null || index < 0 || index >= list.size()) {
            return defaultValue;
        }
        return list.get(index);
    }
}
