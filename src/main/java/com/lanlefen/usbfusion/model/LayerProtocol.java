/*
 * Integer codes 0 to 4 naming the crop type choices for a layer; nothing here checks or uses them.
 */
package com.lanlefen.usbfusion.model;

public class LayerProtocol {
    public static final int LAYER_CROP_TYPE_FREE = 0;
    public static final int LAYER_CROP_TYPE_ORIGIN = 1;
    public static final int LAYER_CROP_TYPE_4_3 = 2;
    public static final int LAYER_CROP_TYPE_16_9 = 3;
    public static final int LAYER_CROP_TYPE_1_1 = 4;
}
