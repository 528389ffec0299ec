/*
 * Callback interface that receives a resource type as an int.
 */
package com.lanlefen.usbfusion.ux.interfaces;

public interface OnAddResourceListener {
    void callBack(int resourceType);
}
