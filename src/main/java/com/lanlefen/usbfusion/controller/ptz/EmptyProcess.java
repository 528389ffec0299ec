/*
 * PtzProcess implementation that sends no camera commands. Nearly every method only writes a
 * warning log naming the call, so reaching it shows up in logs without moving any camera.
 * disconnectPtzCamera(String) does nothing at all, and getPtzId returns an empty string.
 * Parameters are ignored throughout, so any input, including null strings, is accepted.
 */
package com.lanlefen.usbfusion.controller.ptz;

import com.lanlefen.usbfusion.utils.Logger;

public class EmptyProcess implements PtzProcess{
    private static final String TAG = "EmptyProcess";


    @Override
    public void connectPTZCamera(String ipAddr, int port, int camID,String password) {
        Logger.w(TAG, "connectPTZCamera.");
    }

    @Override
    public void disconnectPtzCamera() {
        Logger.w(TAG, "disconnectPtzCamera.");
    }

    @Override
    public void disconnectPtzCamera(String ptzId) {

    }

    @Override
    public String getPtzId() {
        // Empty string rather than null, so callers can concatenate or compare it without a null
        // check.
        return "";
    }

    @Override
    public void setPanTilt(int direction, int speed) {
        Logger.w(TAG, "setPanTilt.");

    }

    @Override
    public void setPanTiltExact(boolean isAbsolute, float pan, float tilt) {
        Logger.w(TAG, "setPanTiltExact.");

    }

    @Override
    public void setPanTilePosMeanWhile(float pan, float tilt) {
        Logger.w(TAG, "setPanTilePosMeanWhile.");

    }

    @Override
    public void setPTZZoom(int zoomState, int speed) {
        Logger.w(TAG, "setPTZZoom.");
    }

    @Override
    public void setPTZZoomExact(boolean isAbsolute, float speed) {
        Logger.w(TAG, "setPTZZoomExact.");

    }

    @Override
    public void setPTZFocus(int focusState, int speed) {
        Logger.w(TAG, "setPTZFocus.");

    }

    @Override
    public void setPTZFocusExact(boolean isAutoFocus, float focusState) {
        Logger.w(TAG, "setPTZFocusExact.");

    }

    @Override
    public void savePreset(int presetId) {
        // The log text reads setPreset, so a log search for savePreset will not match this call.
        Logger.w(TAG, "setPreset.");
    }

    @Override
    public void reCallPreset(int presetId) {
        Logger.w(TAG, "reCallPreset.");

    }

    @Override
    public void setAutofocus(boolean isChecked) {
        Logger.w(TAG, "setAutofocus.");

    }

    @Override
    public void stopProcess(int type) {
        // The type argument is ignored; every stop request logs the same line.
        Logger.w(TAG, "stopProcess.");
    }


}
