/*
 * Three fixed lookup tables map tab indices to media type numbers, media types back to tab
 * indices, and media types to source type numbers. Keys not in a table fall back to media type 4,
 * the left tab or source type 1.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.util.SparseArray;

public class MediaTabUtils {
    public static final int LEFT_TAB = 0;
    public static final int MIDDLE_TAB = 1;
    public static final int RIGHT_TAB = 2;

    // 标签页索引 -> 媒体类型
    private static final SparseArray<Integer> INDEX_TO_MEDIA_TYPE = new SparseArray<Integer>() {{
        put(LEFT_TAB, 4);
        put(MIDDLE_TAB, 5);
        put(RIGHT_TAB, 6);
    }};

    // 媒体类型 -> 标签页索引
    private static final SparseArray<Integer> MEDIA_TYPE_TO_INDEX = new SparseArray<Integer>() {{
        put(4, LEFT_TAB);
        put(5, MIDDLE_TAB);
        put(6, RIGHT_TAB);
    }};

    // 媒体类型 -> 源类型
    private static final SparseArray<Integer> MEDIA_TYPE_TO_SOURCE = new SparseArray<Integer>() {{
        put(4, 1);
        put(5, 2);
        put(6, 13);
    }};

    public static int index2MediaType(int tabIndex) {
        // An unknown index, for example 7, gives 4, the same as the left tab.
        return INDEX_TO_MEDIA_TYPE.get(tabIndex, 4);
    }

    public static int mediaType2Index(int mediaType) {
        // For indices 0 to 2 this undoes index2MediaType; any other media type maps to the left
        // tab.
        return MEDIA_TYPE_TO_INDEX.get(mediaType, LEFT_TAB);
    }

    public static int mediaType2SourceType(int mediaType) {
        // Example: media type 6 gives 13; an unknown type gives 1, the value for type 4.
        return MEDIA_TYPE_TO_SOURCE.get(mediaType, 1);
    }
}
