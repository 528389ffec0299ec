package com.lanlefen.usbfusion.ux.MainView.bean;

/**
 * A view position (x, y) in pixels.
 */
public class Position {
    public float x;
    public float y;

    public Position(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
