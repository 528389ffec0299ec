/*
 * Stores the PTZ menu position: the first set creates a Position, and later sets update its x and
 * y in place. The getter returns null before any set.
 */
package com.lanlefen.usbfusion.ux.config;

import com.lanlefen.usbfusion.ux.MainView.bean.Position;

public class ViewConfig {

    private Position ptzMenuPosition;
    public void setPtzMenuPosition(float x, float y) {
        if(ptzMenuPosition == null) {
            ptzMenuPosition = new Position(x, y);
        } else {
            ptzMenuPosition.x = x;
            ptzMenuPosition.y = y;
        }
    }

    public Position getPtzMenuPosition() {
        return ptzMenuPosition;
    }
}
