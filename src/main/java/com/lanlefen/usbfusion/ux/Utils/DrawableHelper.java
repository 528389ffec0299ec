package com.lanlefen.usbfusion.ux.Utils;

import android.graphics.drawable.StateListDrawable;

/**
 * Each method only fixes the last two arguments passed to CornerUtils.listItemSelector. Top and
 * bottom variants differ only in the final value, 0 or 1.
 */
public class DrawableHelper {
    public DrawableHelper() {
    }

    public static StateListDrawable getTopRadiusDrawable(int bgNormal, int bgPressed, int stroke) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, stroke, 2, 0);
    }

    public static StateListDrawable getBottomRadiusDrawable(int bgNormal, int bgPressed, int stroke) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, stroke, 2, 1);
    }

    public static StateListDrawable getAllRadiusDrawable(int bgNormal, int bgPressed, int stroke) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, stroke, 1, 0);
    }

    /**
     * This overload takes an explicit radius and uses the six-argument form, with the same
     * trailing 1, 0 pair.
     */
    public static StateListDrawable getAllRadiusDrawable(int bgNormal, int bgPressed, int stroke, int radius) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, stroke, radius, 1, 0);
    }

    public static StateListDrawable getNoRadiusDrawable(int bgNormal, int bgPressed, int stroke) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, stroke, 3, 1);
    }

    /**
     * The two-colour overloads pass the pressed colour as the stroke value.
     */
    public static StateListDrawable getTopRadiusDrawable(int bgNormal, int bgPressed) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, bgPressed, 2, 0);
    }

    public static StateListDrawable getBottomRadiusDrawable(int bgNormal, int bgPressed) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, bgPressed, 2, 1);
    }

    public static StateListDrawable getAllRadiusDrawable(int bgNormal, int bgPressed) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, bgPressed, 1, 0);
    }

    public static StateListDrawable getNoRadiusDrawable(int bgNormal, int bgPressed) {
        return CornerUtils.listItemSelector(bgNormal, bgPressed, bgPressed, 3, 1);
    }
}
