/*
 * Caches the device information parsed from a command response and serves its serial number in
 * lower case. Before any information has arrived, the connection IP with dots replaced by dashes
 * is used instead.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;

import java.util.Locale;

public class DeviceInfoManager implements Receiver {
    private SceneProtocol.DeviceInfo mDeviceInfo;

    public DeviceInfoManager() {

    }

    public String getDeviceSN() {
        if (mDeviceInfo == null) {
            return ConnectionHelper.getInstance().getConnectionIp().replace(".", "-");
        }

        return mDeviceInfo.serialNumber.toLowerCase(Locale.ROOT);
    }

    @Override
    public void handleReceive(int cmd, String response, Command sender) {
        // The command number is ignored, so every response is parsed as device info; a null parse
        // keeps the earlier info.
        SceneProtocol.ResponseDeviceInfo deviceInfo = GsonUtils.fromJson(response, SceneProtocol.ResponseDeviceInfo.class);
        if (deviceInfo != null) {
            mDeviceInfo = deviceInfo.getDeviceInfo();
        }
    }
}
