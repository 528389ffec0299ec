/*
 * Holds one numbered command for the native side, with its JSON payload, integer key-value
 * bundles, a send timestamp and the receivers to notify. Objects are put together through a
 * generic builder, and subclasses change the built type by overriding createInstance. The builder
 * creates its instance in its constructor, so every setter writes straight into the object that
 * build returns.
 */
package com.lanlefen.usbfusion.controller.Command;

import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Command {

    protected List<Receiver> mReceivers = new ArrayList<>();
    protected SceneProtocol.ResponseHeader mResponse;
    protected int command;
    protected long pts;
    protected String jsonString;

    /**
     * An ordered list rather than a map, so one key can be stored more than once; lookups return
     * the first entry added for it.
     */
    protected List<Map.Entry<String, Object>> bundles = new ArrayList<>();

    public boolean hasKey(String key) {
        for (Map.Entry<String, Object> bundle : bundles) {
            if (bundle.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first bundle added, whatever its key, or 0 when there are no
     * bundles, so a stored 0 and no bundle look the same.
     */
    public int getBundleValue() {
        int value = 0;
        if (bundles.size() != 0) {
            value = (int) bundles.get(0).getValue();
        }
        return value;
    }

    /**
     * Linear search by key equality; returns 0 when the key is absent.
     */
    public int getBundleValue(String key) {
        for (Map.Entry<String, Object> bundle : bundles) {
            if (bundle.getKey().equals(key)) {
                return (int) bundle.getValue();
            }
        }
        return 0;
    }

    public void setResponse(SceneProtocol.ResponseHeader jsonObject) {
        mResponse = jsonObject;
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to; a wrong choice fails with
     * ClassCastException at the call site.
     */
    public <V extends SceneProtocol.ResponseHeader> V getResponse() {
        return (V) mResponse;
    }

    public int getCommand() {
        return command;
    }

    /**
     * No-op hooks: NetworkSender calls execute when sending and onResult when a matching response
     * arrives, and subclasses override them.
     */
    void execute() {
    }

    void onResult(int cmd, String json) {

    }

    public static class CommandBuilder<T extends Command> {

        protected T t;

        /**
         * The factory is called here so that a subclass builder gets its own command type through
         * its override.
         */
        protected CommandBuilder() {
            t = createInstance();
        }

        protected T createInstance() {
            return (T) new Command();
        }

        /**
         * Null is ignored, and a receiver already present by equals is not added twice.
         */
        public CommandBuilder<T> receiver(Receiver receiver) {
            if (receiver != null) {
                if (!t.mReceivers.contains(receiver)) {
                    t.mReceivers.add(receiver);
                }
            }
            return this;
        }

          public CommandBuilder<T> command(int c) {
            t.command = c;
            return this;
        }

        public CommandBuilder<T> json(String json) {
            t.jsonString = json;
            return this;
        }

        public CommandBuilder<T> bundle(String key, int value) {
            getInstance().bundles.add(new AbstractMap.SimpleEntry(key, value));
            return this;
        }

        protected T getInstance() {
            return t;
        }

        public T build() {
            return t;
        }
    }
}
