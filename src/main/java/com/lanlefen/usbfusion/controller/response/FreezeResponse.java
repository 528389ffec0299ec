/*
 * Holds a message type and a nested integer flag telling whether something is frozen.
 */
package com.lanlefen.usbfusion.controller.response;

public class FreezeResponse {

    public int type;
    public FreezeInfo info;

    public class FreezeInfo {
        public int isFrozen;
    }
}
