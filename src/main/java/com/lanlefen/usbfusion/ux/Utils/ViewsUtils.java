package com.lanlefen.usbfusion.ux.Utils;

import com.lanlefen.usbfusion.utils.ViewUtils;

/**
 * The same null-safe view setters as {@link ViewUtils}, under the name the ux code uses.
 */
public final class ViewsUtils extends ViewUtils {

    private ViewsUtils() {
    }
}
