package com.lanlefen.usbfusion.ux.Controller;

/**
 * Holds the address of the connected device, set when a connection starts and read to build the
 * device's http URLs and the SRT address. Never null: "" until an address is set.
 */
public class ConnectionHelper {
    private static final ConnectionHelper INSTANCE = new ConnectionHelper();

    private volatile String mConnectionIp = "";

    private ConnectionHelper() {
    }

    public static ConnectionHelper getInstance() {
        return INSTANCE;
    }

    public void setConnectionIp(String ip) {
        mConnectionIp = ip == null ? "" : ip;
    }

    public String getConnectionIp() {
        return mConnectionIp;
    }
}
