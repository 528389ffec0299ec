/*
 * Callback interface receiving a selected index together with its resource type.
 */
package com.lanlefen.usbfusion.ux.interfaces;

public interface OnSelectListener {
    void onSelect(int index, int resource_type);
}
