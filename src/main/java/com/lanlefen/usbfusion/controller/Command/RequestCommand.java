/*
 * Request that expects a reply. execute stamps pts with the current time and calls the native
 * send-request with the command number, the JSON and its UTF-8 byte length. NetworkSender then
 * keeps the command queued until a response with the same number arrives within 10 seconds.
 * onResult hands that reply to each receiver and passes the command itself, so receivers can read
 * the scene and source ids stored as bundles.
 */
package com.lanlefen.usbfusion.controller.Command;

import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.Log;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;

public class RequestCommand extends Command {

    private int sceneId;
    private int sourceId;

    private RequestCommand() {
    }

    /**
     * Looked up in the bundles, so it gives 0 when the builder never set one and the first value
     * when set twice.
     */
    public int getSceneId() {
        return getBundleValue("sceneId");
    }

    public int getSourceId() {
        return getBundleValue("sourceId");
    }

    public static RequestCommandBuilder builder() {
        return RequestCommandBuilder.builder();
    }

    public void execute() {
        String json = null;

        int json_len = 0;
        if (jsonString != null) {
            try {
                byte[] jsonbytes = jsonString.getBytes("UTF-8");
                // Length in UTF-8 bytes, which is larger than length() for non-ASCII text.
                json_len = jsonbytes.length;
                json = new String(jsonbytes, "UTF-8");
                switch(command) {
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            // A null payload is sent as an empty string of length 0.
            json = "";
        }
        // Stamped just before sending; NetworkSender compares it with the response arrival time
        // and skips matches 10000 ms old or older.
        pts = TimeUtils.getNowMills();
        MainManager.getInstance().getMainworkJNIBinder().JNIJTCSendRequest(command, json, json_len);
        Log.d("debug_RequestCommand","JNIJTCSendRequest command=" + command + " string=" + json);
        FileLogUtils.getInstance().logMessage("debug_command"," JNIJTCSendRequest command=" + command + " string=" + json);
    }

    public void onResult(int cmd, String json) {
        Log.d("debug_RequestCommand","handleReceive command=" + cmd + " response=" + json + " receiver size=" + mReceivers.size());
        for (Receiver receiver : mReceivers) {
            receiver.handleReceive(cmd, json, this);
        }
    }

    public static class RequestCommandBuilder extends CommandBuilder<RequestCommand> {

        private RequestCommandBuilder() {
        }

        protected RequestCommand createInstance() {
            return new RequestCommand();
        }

        public static RequestCommandBuilder builder() {
            return new RequestCommandBuilder();
        }

        /**
         * Stored as a keyed bundle that getSceneId reads back; calling it twice adds a second
         * entry that lookups never reach.
         */
        public RequestCommandBuilder sceneId(int id) {
            getInstance().bundles.add(new AbstractMap.SimpleEntry("sceneId", id));
            return this;
        }

        public RequestCommandBuilder sourceId(int id) {
            getInstance().bundles.add(new AbstractMap.SimpleEntry("sourceId", id));
            return this;
        }

        /**
         * Overridden only to return RequestCommandBuilder, so a chain can still call sceneId and
         * sourceId after bundle.
         */
        @Override
        public RequestCommandBuilder bundle(String key, int value) {
            getInstance().bundles.add(new AbstractMap.SimpleEntry(key, value));
            return this;
        }
    }
}
