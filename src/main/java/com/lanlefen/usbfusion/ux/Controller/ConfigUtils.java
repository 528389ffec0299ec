package com.lanlefen.usbfusion.ux.Controller;

/**
 * Local annotation options. They live for the process only: the settings popup's switch starts
 * off, and so does the option.
 */
public final class ConfigUtils {
    private static volatile boolean sAnnotationOnlyPen = false;

    private ConfigUtils() {
    }

    /**
     * When true, only stylus touches annotate.
     */
    public static boolean isAnnotationOnlyPen() {
        return sAnnotationOnlyPen;
    }

    public static void setAnnotationOnlyPen(boolean onlyPen) {
        sAnnotationOnlyPen = onlyPen;
    }
}
