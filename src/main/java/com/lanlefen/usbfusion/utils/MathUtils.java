package com.lanlefen.usbfusion.utils;

/**
 * Comparisons are tolerant to 0.01. For example, isBiggerOrEqual(1.995f, 2.0f) is true because
 * 1.995 > 1.99.
 */
public class MathUtils {

    /**
     * 1E-2 能满足的精度为两位小数
     */
    public static final float unit = 0.01f;

    /**
     * 方法功能：判断a 大于等于 b 返回 true 否则返回 false
     */
    public static boolean isBiggerOrEqual(float a, float b) {
        return a > b - unit;
    }

    /**
     * 方法功能：判断a 小于等于 b 返回 true 否则返回 false
     */
    public static boolean isLessOrEqual(float a, float b) {
        return a < b + unit;
    }

}
