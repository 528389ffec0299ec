/*
 * Data shape for a list of recent connections, each with a device UUID, ip, name, type and
 * timestamp. It has private fields and no accessors.
 */
package com.lanlefen.usbfusion.model;

import java.util.ArrayList;

public class RecentConnectServices {
    public static class RecentConnectService{
        private String devUUID;
        private String ip;
        private String name;
        private int type;
        private long ts;
    }
    private ArrayList<RecentConnectService> recentServiceList;

}
