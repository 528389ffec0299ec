package com.lanlefen.usbfusion.ux.Utils.RcWidget;

/**
 * Setters shared by the views that clip themselves through RCHelper. RCHelper calls
 * setStrokeColor when a stateful stroke colour list picks a new colour.
 */
public interface RCAttrs {
    void setClipBackground(boolean clipBackground);

    /**
     * Sets all four corner radii, in pixels.
     */
    void setRadius(int radius);

    void setStrokeWidth(int strokeWidth);

    void setStrokeColor(int strokeColor);
}
