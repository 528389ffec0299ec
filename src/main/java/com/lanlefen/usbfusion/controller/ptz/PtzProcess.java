package com.lanlefen.usbfusion.controller.ptz;

public interface PtzProcess {
    /**
     * Connect remote ptz.
     *
     * @param ipAddr
     * @param port
     * @param camID
     * @param password
     */
    void connectPTZCamera(String ipAddr, int port, int camID,String password);

    /**
     * Disconnect ptz.
     */
    void disconnectPtzCamera();

    /**
     * Disconnects the camera with this id, as returned by getPtzId.
     */
    void disconnectPtzCamera(String ptzId);
    String getPtzId();

    /**
     * Pan Tilt ptz.
     * @param direction  direction, 0/2: pan; 1/3: tilt
     * @param speed pt stepper
     */
    void setPanTilt(int direction,int speed);

    /**
     * Sets pan and tilt in one message, as absolute or relative values.
     */
    void setPanTiltExact(boolean isAbsolute,float pan,float tilt);
    void setPanTilePosMeanWhile(float pan , float tilt);

    /**
     * Control ptz'zoom.
     * @param zoomState zoom direction
     * @param speed
     */
    void setPTZZoom(int zoomState,int speed);


    /**
     *
     * @param absolute
     * @param zoomValue
     */
    void setPTZZoomExact(boolean absolute ,float zoomValue);


    /**
     * Control ptz'focus
     * @param focusState
     * @param focusSpeed
     */
    void setPTZFocus(int focusState,int focusSpeed);

    /**
     * Sets focus directly rather than stepping it in one direction.
     */
    void setPTZFocusExact(boolean absoluted,float value);

    /**
     * Save a preset such as 1, 2, 3...
     */
    void savePreset(int viewID);


    /**
     * Select recall of presets.
     * @param viewID
     */
    void reCallPreset(int viewID);


    /**
     * Turn the auto-focus of the camera on or off.
     */
    void  setAutofocus(boolean onOff);

    /**
     * Stops one kind of motion; ViscaUdpProcess maps 1 and 2 to pan-tilt, 3 to zoom, 4 to focus.
     */
    void stopProcess(int pType);
}
