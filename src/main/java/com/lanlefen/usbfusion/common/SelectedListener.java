/*
 * A callback that reports a chosen item by its index and name.
 */
package com.lanlefen.usbfusion.common;

public interface SelectedListener {
    void onSelected(int index, String name);
}
