package com.lanlefen.usbfusion.ux.ptz.model;

import com.lanlefen.usbfusion.model.SceneProtocol;

/**
 * One PTZ-capable layer of the current scene: its display name, source and PTZ settings.
 */
public class PTZControlInfo {
    private final String layerName;
    private final int sourceId;
    private final SceneProtocol.PtzBean ptzBean;

    public PTZControlInfo(String layerName, int sourceId, SceneProtocol.PtzBean ptzBean) {
        this.layerName = layerName;
        this.sourceId = sourceId;
        this.ptzBean = ptzBean;
    }

    public String getLayerName() {
        return layerName;
    }

    public SceneProtocol.PtzBean getPtzBean() {
        return ptzBean;
    }
}
