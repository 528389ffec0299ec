/*
 * Extends the base response with the layer id and uuid of a selected PTZ entry.
 */
package com.lanlefen.usbfusion.controller.response;

public class SelectPtzResponse extends Response {

    public PtzInfo info;

    public class PtzInfo {
        public int layerId;
        public String uuid;
    }
}
