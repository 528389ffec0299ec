/*
 * Holds a result code and a use-status value, exposed only through read-only getters.
 */
package com.lanlefen.usbfusion.controller.response;

public class CheckStatusResponse {

    int result;
    int useStatus;

    public int getResult() {
        return result;
    }

    public int getUseStatus() {
        return useStatus;
    }
}
