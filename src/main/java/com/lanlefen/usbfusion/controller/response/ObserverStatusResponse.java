/*
 * Wraps a message type and an info object that carries one observer status value defined in
 * SceneProtocol.
 */
package com.lanlefen.usbfusion.controller.response;

import com.lanlefen.usbfusion.model.SceneProtocol;

public class ObserverStatusResponse {

    public int type;
    public ObserverStatusInfo info;

    public static class ObserverStatusInfo {
        public SceneProtocol.ObserverStatus observerStatus;
    }
}
