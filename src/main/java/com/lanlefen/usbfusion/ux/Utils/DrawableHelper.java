/*
 * Static shortcuts over CornerUtils.listItemSelector that build StateListDrawable backgrounds from
 * a corner radius and normal and pressed colours. Each method passes a fixed pair of trailing
 * arguments, 2,0 or 2,1 or 1,0 or 3,1, that selects the corner style inside CornerUtils; the
 * one-colour overloads reuse the same pairs as their two-colour counterparts.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.graphics.drawable.StateListDrawable;

public class DrawableHelper {
    /**
     * All methods are static, so no instance is needed to use them.
     */
    public DrawableHelper() {
    }

    public static StateListDrawable getTopRadiusDrawable(int radius, int normalColor, int pressedColor) {
        return CornerUtils.listItemSelector(radius, normalColor, pressedColor, 2, 0);
    }

    public static StateListDrawable getBottomRadiusDrawable(int radius, int normalColor, int pressedColor) {
        return CornerUtils.listItemSelector(radius, normalColor, pressedColor, 2, 1);
    }

    public static StateListDrawable getAllRadiusDrawable(int radius, int normalColor, int pressedColor) {
        return CornerUtils.listItemSelector(radius, normalColor, pressedColor, 1, 0);
    }

    /**
     * This overload also takes a selected colour and uses the six-argument form, with the same
     * trailing 1, 0 pair.
     */
    public static StateListDrawable getAllRadiusDrawable(int radius, int normalColor, int pressedColor, int selectedColor) {
        return CornerUtils.listItemSelector(radius, normalColor, pressedColor, selectedColor, 1, 0);
    }

    public static StateListDrawable getNoRadiusDrawable(int radius, int normalColor, int pressedColor) {
        // The radius is still forwarded here; how the 3, 1 pair treats it is decided inside
        // CornerUtils.
        return CornerUtils.listItemSelector(radius, normalColor, pressedColor, 3, 1);
    }

    /**
     * The one-colour overloads use the same colour for normal and pressed.
     */
    public static StateListDrawable getTopRadiusDrawable(int radius, int color) {
        // With normal and pressed set to the same colour, pressing gives no colour change.
        return CornerUtils.listItemSelector(radius, color, color, 2, 0);
    }

    public static StateListDrawable getBottomRadiusDrawable(int radius, int color) {
        return CornerUtils.listItemSelector(radius, color, color, 2, 1);
    }

    public static StateListDrawable getAllRadiusDrawable(int radius, int color) {
        return CornerUtils.listItemSelector(radius, color, color, 1, 0);
    }

    public static StateListDrawable getNoRadiusDrawable(int radius, int color) {
        return CornerUtils.listItemSelector(radius, color, color, 3, 1);
    }
}
