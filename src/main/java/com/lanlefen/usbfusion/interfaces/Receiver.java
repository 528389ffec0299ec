package com.lanlefen.usbfusion.interfaces;

import com.lanlefen.usbfusion.controller.Command.Command;

public interface Receiver {
    /**
     * Gets the command number and content together with the command they belong to.
     */
    void handleReceive(int cmd, String content, Command command);
}
