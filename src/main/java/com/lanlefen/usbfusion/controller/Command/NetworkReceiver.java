/*
 * Forwards unsolicited server notifications to registered receivers. Once init registers it with
 * the default EventBus, each JNIMessage.ServerNotify event is delivered on the main thread and
 * passed to every receiver with a null command. deInit unregisters it and drops all receivers.
 */
package com.lanlefen.usbfusion.controller.Command;

import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkReceiver {
    protected List<Receiver> mReceivers = new ArrayList<>();

    public void init() {
        EventBus.getDefault().register(this);
    }

    public void deInit() {
        EventBus.getDefault().unregister(this);
        mReceivers.clear();

    }

    /**
     * Null and receivers already present are ignored, so each is called once per notification.
     */
    public void regReceiver(Receiver receiver) {
        if (receiver != null) {
            if (!mReceivers.contains(receiver)) {
                mReceivers.add(receiver);
            }
        }
    }

    public void unregReceiver(Receiver receiver) {
        if (receiver != null) {
            mReceivers.remove(receiver);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRequestResponse(JNIMessage.ServerNotify serverNotify) {
        // Volume notifications are left out of the debug log but still reach the receivers.
        if (serverNotify.cmd != SceneProtocol.CMD_VOLUME_NOTIFY_DB) {
            Log.d("debug_NotifyReceive", "JNIJTCSendRequest command=" + serverNotify.cmd + " string=" + serverNotify.json);
        }
        for (Receiver receiver : mReceivers) {
            receiver.handleReceive(serverNotify.cmd, serverNotify.json, null);
        }
    }
}
