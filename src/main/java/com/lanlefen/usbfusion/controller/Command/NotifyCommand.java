/*
 * One-way event: execute passes the command number, the JSON text and its UTF-8 byte length to the
 * native binder's send-event call, and NetworkSender does not queue it for a reply.
 */
package com.lanlefen.usbfusion.controller.Command;

import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.utils.Log;

import java.io.UnsupportedEncodingException;

public class NotifyCommand extends Command {

    private NotifyCommand() {
    }

    public static NotifyCommandBuilder builder() {
        return NotifyCommandBuilder.builder();
    }

    public void execute() {
        String json = null;
        int json_len = 0;
        if (jsonString != null) {
            try {
                // The length is counted in UTF-8 bytes, not chars: "aéb" has 3 chars but gives 4.
                byte[] jsonbytes = jsonString.getBytes("UTF-8");
                json_len = jsonbytes.length;
                json = new String(jsonbytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // A null payload is sent as an empty string of length 0.
            json = "";
        }
        MainManager.getInstance().getMainworkJNIBinder().JNIJTCSendEvent(command, json, json_len);
        Log.d("debug_NotifyCommand","JNIJTCSendRequest command=" + command + " string=" + json);
    }

    /**
     * Passes itself to each receiver along with the reply; NetworkSender, which does not queue
     * notify commands, does not reach this.
     */
    public void onResult(int cmd, String json) {
        for (Receiver receiver : mReceivers) {
            receiver.handleReceive(cmd, json, this);
        }
    }


    public static class NotifyCommandBuilder extends CommandBuilder<NotifyCommand> {

        private NotifyCommandBuilder() {
        }

        protected NotifyCommand createInstance() {
            return new NotifyCommand();
        }

        public static NotifyCommandBuilder builder() {
            return new NotifyCommandBuilder();
        }
    }
}
