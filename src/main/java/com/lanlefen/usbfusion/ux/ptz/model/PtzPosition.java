package com.lanlefen.usbfusion.ux.ptz.model;

import com.lanlefen.usbfusion.ux.MainView.bean.Position;

/**
 * Saved position of the floating PTZ panel: the same (x, y) as {@link Position}.
 */
public class PtzPosition extends Position {

    public PtzPosition(float x, float y) {
        super(x, y);
    }
}
