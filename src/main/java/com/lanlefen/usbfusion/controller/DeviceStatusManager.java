/*
 * Turns device status-change notifications into EventBus DeviceStatusChanged events and ignores
 * every other command. Each notification is parsed once just to read its type, and type 2 is
 * parsed a second time as a list change.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class DeviceStatusManager implements Receiver {

    @Override
    public void handleReceive(int cmd, String response, Command sender) {
        // 60001: device status changed notification
        if (cmd == SceneProtocol.CMD_DEVICE_NOTIFY_STATUS_CHANGED) {
            SceneProtocol.NotifyDeviceStatusType statusType = GsonUtils.fromJson(response, SceneProtocol.NotifyDeviceStatusType.class);
            // A response that does not parse is dropped without posting anything.
            if (statusType == null)
                return;
            Log.d("debug_RequestCommand", "CMD_DEVICE_NOTIFY_STATUS_CHANGED type=" + statusType.type + " response=" + response);

            // For type 2 the event carries 0 instead of the raw JSON and is posted only if the
            // list parse succeeds; every other type forwards the raw response for subscribers to
            // parse.
            if (statusType.type == 2) {
                SceneProtocol.NotifyDeviceStatusListChanged statusListChanged = GsonUtils.fromJson(response, SceneProtocol.NotifyDeviceStatusListChanged.class);
                Log.d("debug_device", "CMD_DEVICE_NOTIFY_STATUS_CHANGED listChanged=" + statusListChanged);

                if (statusListChanged != null)
                    EventBus.getDefault().post(new EventMessage.DeviceStatusChanged(0, statusType.type));
            } else {
                EventBus.getDefault().post(new EventMessage.DeviceStatusChanged(response, statusType.type));
            }
        }
    }
}
