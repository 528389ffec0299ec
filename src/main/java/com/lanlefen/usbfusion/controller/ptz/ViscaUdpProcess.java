/*
 * Turns PtzProcess calls into PtzMessage JSON commands and hands each string to the command
 * manager through sendPtzMsg. Every control method builds a fresh message with PtzMessage.build,
 * so the protocol is visca_udp. It then fills only the section named by its cmd, serializes the
 * message with Gson and sends it. No state is kept between calls. Relative moves scale an integer
 * speed into a signed float, while the Exact methods pass float values through. Connect,
 * disconnect and getPtzId do nothing here, and getPtzId returns null.
 */
package com.lanlefen.usbfusion.controller.ptz;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.utils.Logger;

public class ViscaUdpProcess implements PtzProcess {
    private static final String TAG = "ViscaUdpProcess";


    public ViscaUdpProcess() {
    }

    @Override
    public void connectPTZCamera(String ipAddr, int port, int camID,String password) {

    }

    @Override
    public void disconnectPtzCamera() {

    }

    @Override
    public void disconnectPtzCamera(String ptzId) {

    }

    @Override
    public String getPtzId() {
        return null;
    }

    @Override
    public void setPanTilt(int direction, int speed) {
        PtzMessage panTilt = PtzMessage.build(PtzMessage.Cmd.PAN_TILT);
        PtzMessage.PanTilt pt = panTilt.getPtz().getPanTilt();
        pt.isAbsolute = false;
        float tilt = 0.0f;
        float pan = 0.0f;
        // Direction picks axis and sign: 0 and 2 give negative and positive pan, 1 and 3 give
        // positive and negative tilt, each at 0.1 per speed step. For example direction 2 with
        // speed 5 gives pan 0.5 and tilt 0; any other direction sends pan 0 and tilt 0.
        switch (direction) {
            case 0:
                //pan-tilt left/right
                pan = speed * (-0.1f);
                break;
            case 1:
                tilt = speed * 0.1f;
                break;
            case 2:
                pan = speed * 0.1f;
                break;
            case 3:
                tilt = speed * (-0.1f);
                break;
        }

        pt.tilt = tilt;
        pt.pan = pan;

        sendPtzMsg(GsonUtils.toJson(panTilt));
    }

    @Override
    public void setPanTiltExact(boolean isAbsolute, float pan, float tilt) {
        PtzMessage panTilt = PtzMessage.build(PtzMessage.Cmd.PAN_TILT);
        PtzMessage.PanTilt pt = panTilt.getPtz().getPanTilt();
        pt.isAbsolute = isAbsolute;
        pt.tilt = tilt;
        pt.pan = pan;
        sendPtzMsg(GsonUtils.toJson(panTilt));
    }

    @Override
    public void setPanTilePosMeanWhile(float pan, float tilt) {
        // Same as setPanTiltExact with isAbsolute false; the values go out unchanged.
        setPanTiltExact(false, pan, tilt);
    }

    @Override
    public void setPTZZoom(int zoomState, int speed) {

        PtzMessage msg = PtzMessage.build(PtzMessage.Cmd.ZOOM);
        PtzMessage.Zoom zoom = msg.getPtz().getZoom();
        float speedValue = 0.0f;
        // State 4 gives positive and state 5 negative speed at 0.1 per step, so state 5 with speed
        // 3 gives about -0.3. Any other state sends speed 0.
        switch (zoomState) {
            case 4:
                speedValue = speed * 0.1f;
                break;
            case 5:
                speedValue = speed * (-0.1f);
                break;
        }
        zoom.isAbsolute = false;
        zoom.speed = speedValue;

        sendPtzMsg(GsonUtils.toJson(msg));
    }

    @Override
    public void setPTZZoomExact(boolean absolute, float zoomValue) {
        PtzMessage msg = PtzMessage.build(PtzMessage.Cmd.ZOOM);
        PtzMessage.Zoom zoom = msg.getPtz().getZoom();
        zoom.isAbsolute = absolute;
        // The value goes into the speed field whether absolute is true or false.
        zoom.speed = zoomValue;
        sendPtzMsg(GsonUtils.toJson(msg));
    }

    @Override
    public void setPTZFocus(int focusState, int focusSpeed) {
        PtzMessage msg = PtzMessage.build(PtzMessage.Cmd.FOCUS);
        PtzMessage.Focus focus = msg.getPtz().getFocus();
        float speed = 0.0f;
        // State 0 gives negative and state 1 positive value at 0.05 per step, so state 1 with
        // speed 4 gives 0.2. Other states send 0.
        switch (focusState) {
            case 0:
                speed = focusSpeed * (-0.05f);
                break;
            case 1:
                speed = focusSpeed * 0.05f;
                break;
        }
        focus.isAuto = false;
        focus.isAbsolute = false;
        focus.value = speed;
        focus.autoPrior = false;
        sendPtzMsg(GsonUtils.toJson(msg));
    }

    @Override
    public void setPTZFocusExact(boolean absoluted, float value) {
        PtzMessage msg = PtzMessage.build(PtzMessage.Cmd.FOCUS);
        PtzMessage.Focus focus = msg.getPtz().getFocus();
        focus.isAbsolute = absoluted;
        focus.isAuto = false;
        //middle value is 0.5
        focus.value = value-0.5f;
        focus.autoPrior = false;
        sendPtzMsg(GsonUtils.toJson(msg));
    }

    @Override
    public void savePreset(int viewID) {
        PtzMessage msg = PtzMessage.build(PtzMessage.Cmd.PRESET);
        PtzMessage.Preset preset = msg.getPtz().getPreset();
        // Saving and reCallPreset build identical messages except for this flag; the int viewID is
        // widened to a float index.
        preset.isStore = true;
        preset.index = viewID;
        preset.speed = 1.0f;
        sendPtzMsg(GsonUtils.toJson(msg));
    }

    @Override
    public void reCallPreset(int viewID) {

        PtzMessage msg = PtzMessage.build(PtzMessage.Cmd.PRESET);
        PtzMessage.Preset preset = msg.getPtz().getPreset();
        preset.isStore = false;
        preset.index = viewID;
        preset.speed = 1.0f;
        sendPtzMsg(GsonUtils.toJson(msg));

    }

    @Override
    public void setAutofocus(boolean isChecked) {
        PtzMessage msg = PtzMessage.build(PtzMessage.Cmd.FOCUS);
        PtzMessage.Focus focus = msg.getPtz().getFocus();
        focus.isAbsolute = false;
        focus.value = 0.0f;
        focus.isAuto = isChecked;
        // Only the autofocus toggle sets autoPrior true; the value is zeroed so no manual focus
        // step is sent.
        focus.autoPrior = true;
        sendPtzMsg(GsonUtils.toJson(msg));
    }

    @Override
    public void stopProcess(int pType) {
        PtzMessage stopPtz = null;
        // Types 1 and 2 both stop pan/tilt, 3 stops zoom and 4 stops focus. Any other type logs a
        // warning and returns without sending.
        switch (pType) {
            case 1:
            case 2:
                stopPtz = PtzMessage.build(PtzMessage.Cmd.PAN_TILT);
                break;
            case 3:
                stopPtz = PtzMessage.build(PtzMessage.Cmd.ZOOM);
                break;
            case 4:
                stopPtz = PtzMessage.build(PtzMessage.Cmd.FOCUS);
                break;
            default:
                Logger.w(TAG, "stopProcess not support");
        }
        if (stopPtz == null) {
            return;
        }
        // All three sections are zeroed whatever the cmd, so only cmd tells the receiver which
        // motion to stop.
        PtzMessage.PanTilt panTilt = stopPtz.getPtz().getPanTilt();
        panTilt.isAbsolute = false;
        panTilt.pan = 0;
        panTilt.tilt = 0;
        PtzMessage.Focus focus = stopPtz.getPtz().getFocus();
        focus.value = 0;
        focus.isAbsolute = false;
        focus.isAuto = false;
        focus.autoPrior = false;
        PtzMessage.Zoom zoom = stopPtz.getPtz().getZoom();
        zoom.speed = 0;
        zoom.isAbsolute = false;
        sendPtzMsg(GsonUtils.toJson(stopPtz));
    }

    private void sendPtzMsg(String msg) {
        Logger.d(TAG, "sendPtzMsg msg:" + msg);
        // The JSON is handed over on the caller's thread, and how it is sent is left to
        // requestPtzControl. MainManager and its command manager must already exist when any
        // control method runs.
        MainManager.getInstance().getCommandManager().requestPtzControl(msg);

    }


}
