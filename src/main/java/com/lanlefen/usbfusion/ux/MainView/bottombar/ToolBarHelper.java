/*
 * Declares a private static list of TooBarItemData that starts empty.
 */
package com.lanlefen.usbfusion.ux.MainView.bottombar;

import java.util.ArrayList;
import java.util.List;

public class ToolBarHelper {

    private static final List<TooBarItemData> ALL_BOTTOM_BAR_LIST = new ArrayList<TooBarItemData>() {
    };
}
