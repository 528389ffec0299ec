/*
 * Callback that receives a Bitmap through onDone, whose default body does nothing.
 */
package com.lanlefen.usbfusion.interfaces;

import android.graphics.Bitmap;

public class CaptureScreenCallback {
    public void onDone(Bitmap bitmap) {
    }
}
