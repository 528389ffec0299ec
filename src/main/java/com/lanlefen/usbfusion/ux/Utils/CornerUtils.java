package com.lanlefen.usbfusion.ux.Utils;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Pressed/normal background selectors for the rows of a list drawn as one rounded card: the first
 * row gets the top corners rounded, the last row the bottom ones, a single row all four and the
 * rows between none.
 */
public final class CornerUtils {

    private CornerUtils() {
    }

    /**
     * @param radius        corner radius in pixels
     * @param itemTotalSize number of rows in the card
     * @param itemPosition  this row's index, from 0
     */
    public static StateListDrawable listItemSelector(int radius, int normalColor, int pressColor,
                                                     int itemTotalSize, int itemPosition) {
        return listItemSelector(radius, normalColor, pressColor, pressColor, itemTotalSize, itemPosition);
    }

    /**
     * As above, with selectedColor shown while the row is selected.
     */
    public static StateListDrawable listItemSelector(int radius, int normalColor, int pressColor, int selectedColor,
                                                     int itemTotalSize, int itemPosition) {
        float[] radii = cornerRadii(radius, itemTotalSize, itemPosition);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, cornerDrawable(pressColor, radii));
        selector.addState(new int[]{android.R.attr.state_selected}, cornerDrawable(selectedColor, radii));
        selector.addState(new int[]{}, cornerDrawable(normalColor, radii));
        return selector;
    }

    /**
     * Radii in GradientDrawable order: top-left, top-right, bottom-right, bottom-left, x and y
     * each.
     */
    private static float[] cornerRadii(float radius, int itemTotalSize, int itemPosition) {
        boolean first = itemPosition == 0;
        boolean last = itemPosition == itemTotalSize - 1;
        float top = first ? radius : 0;
        float bottom = last ? radius : 0;
        return new float[]{top, top, top, top, bottom, bottom, bottom, bottom};
    }

    private static GradientDrawable cornerDrawable(int color, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(radii);
        return drawable;
    }
}
