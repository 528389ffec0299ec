/*
 * Holds static PtzProcess instances made by initPtzProcess. getProcess returns the ViscaUdpProcess
 * instance whatever its flag, and returns null if initPtzProcess has not yet run.
 */
package com.lanlefen.usbfusion.controller.ptz;

import com.lanlefen.usbfusion.utils.Logger;

/**
 * Provides the ptz process.
 */
public class PtzProcessStrategy {
    private static final String TAG = "PtzProcessStrategy";
    private static EmptyProcess emptyProcess =null;

    private static ViscaUdpProcess viscaUdpProcess = null;

    /**
     * Always returns the visca udp process.
     * @param enablePtz
     * @return
     */
    public static PtzProcess getProcess(boolean enablePtz) {
        Logger.d(TAG, "get empty process");
        return viscaUdpProcess;
    }


    /**
     * Each call replaces both instances with new objects.
     */
    public static void initPtzProcess(){
        emptyProcess = new EmptyProcess();
        viscaUdpProcess = new ViscaUdpProcess();
    }
}
