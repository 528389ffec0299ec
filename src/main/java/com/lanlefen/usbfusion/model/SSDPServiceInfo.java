/*
 * Tracks one discovered device by its UUID: its current address (ip), the details parsed from its
 * announcement (ExtraInfo) and a list of alternate addresses for the same device. When a different
 * address of the same device is announced, checkSameDeviceService records it and may promote it.
 * swapCurrentInfo exchanges the current ip and ExtraInfo with list element 0, and
 * checkDeviceServiceOffline uses that swap to fall back to the first alternate and drop the old
 * address. The list keeps the next candidate at index 0, so any change must preserve that order.
 * Priority comes from matching ip against the netType entries in ExtraInfo.
 */
package com.lanlefen.usbfusion.model;

import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.JsonSyntaxException;
import com.lanlefen.usbfusion.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SSDPServiceInfo {
    /**
     * Codes carried in NetworkInfo.type and compared by isHighPriority.
     */
    public static final int NETWORK_TYPE_ETH = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_4G = 2;
    public static final int NETWORK_TYPE_USB = 3;

    private boolean local = false;
    private String devUUID;
    private String ip;
    private ExtraInfo extraInfo;
    /**
     * Alternate addresses of this device; entries stored here are created with their own empty
     * lists.
     */
    private ArrayList<SSDPServiceInfo> mDeviceServices;//ssdp service
    private boolean online;
    private boolean recent;

    private long ts;

    /**
     * Copies scalar state and builds a new ExtraInfo, but starts with an empty alternate list, so
     * alternates are not carried over. info.extraInfo must be non-null.
     */
    public SSDPServiceInfo(SSDPServiceInfo info){
        devUUID = info.devUUID;
        ip = info.ip;
        extraInfo = new ExtraInfo(info.extraInfo);
        online = info.online;
        recent = info.recent;
        ts = info.ts;
        local = info.local;
        mDeviceServices = new ArrayList<>();
    }

    /**
     * parseExtraInfo runs inside this constructor. checkSameDeviceService wraps the call in a
     * catch for JsonSyntaxException, and online, recent and local start out false.
     */
    public SSDPServiceInfo(String uuid, String ip, String extra){
        devUUID = uuid;
        this.ip = ip;
        extraInfo = parseExtraInfo(extra);
        mDeviceServices = new ArrayList<>();
    }

    @Override
    public String toString() {
        // indexOf matches by Object.equals, which is reference identity here, so each alternate is
        // printed with its own position.
        StringBuilder ssdpService= new StringBuilder(" DeviceServices:");
        for (SSDPServiceInfo serviceInfo : getDeviceServices()) {
            ssdpService.append("["+getDeviceServices().indexOf(serviceInfo)+"]")
                    .append("service ip:"+serviceInfo.ip)
                    .append(" uuid:"+serviceInfo.devUUID)
                    .append(" extra:"+serviceInfo.extraInfo.toString())
                    .append("online:"+serviceInfo.online);
        }
        return "onServiceOnline service ip: "+this.ip+" uuid:"+ devUUID +" extra:"+extraInfo.toString()+"online:"+online+ ssdpService.toString();
    }

    /**
     * Parses extra twice: Gson fills the fields, then JSONObject checks whether the pairingMode
     * key was present at all. Without that key Gson would leave pairingMode at 0 (no password);
     * setting it to -1 marks pairing as unsupported instead. A JSONException from the second parse
     * is only printed, and the Gson result is returned as it is.
     */
    public static ExtraInfo parseExtraInfo(String extra){
        ExtraInfo extraInfo = GsonUtils.fromJson(extra, ExtraInfo.class);
        try {
            JSONObject obj = new JSONObject(extra);
            if(!obj.has("pairingMode")){
                extraInfo.pairingMode = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraInfo;
    }

    public ExtraInfo getExtra(){
        return extraInfo;
    }

    /**
     * Acts only when the UUID matches and the announced ip differs from the current ip; otherwise
     * it just logs and returns false. Returns true when the current address was exchanged for
     * another one.
     */
    public boolean checkSameDeviceService(JNIMessage.SSDPServiceOnlineInfo serviceInfo) {
        boolean swapped = false;
        if (devUUID.equals(serviceInfo.devUUID) && !ip.equals(serviceInfo.ip)) {

            //检查是否已保存过
            boolean alreadyListed = false;
            int index = -1;
            // The loop does not stop at the first hit, so index ends on the last alternate with
            // that ip. indexOf uses identity, so it yields that element's own position.
            for (SSDPServiceInfo deviceService : getDeviceServices()) {
                if (deviceService.ip.equals(serviceInfo.ip)) {
                    alreadyListed = true;
                    index = getDeviceServices().indexOf(deviceService);
                }
            }

            //更新主ip服务
            if (alreadyListed && (!isLocal() || isOnline())) {
                extraInfo = parseExtraInfo(serviceInfo.extra);
                mDeviceServices.add(0, mDeviceServices.remove(index));
                // Example: if the moved alternate's ip matches a netType entry of type 3 (USB),
                // the two are swapped and true is returned; with type 1 (WIFI) the current ip
                // stays and false is returned.
                if (isHighPriority(getDeviceServices().get(0).getNetworkType(), getNetworkType())) {
                    swapCurrentInfo();
                    return true;
                }
                return false;
            } else {
                // Reached for a new ip, or for a listed one while this entry is local and offline;
                // in that case the listed entry is replaced. A parse failure leaves the list
                // untouched and returns false.
                SSDPServiceInfo info = null;
                try {
                    info = new SSDPServiceInfo(serviceInfo.devUUID, serviceInfo.ip, serviceInfo.extra);
                    if (alreadyListed) {
                        mDeviceServices.set(index, info);
                    } else {
                        mDeviceServices.add(info);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if(info == null){
                    return false;
                }
                // swapCurrentInfo exchanges with element 0, so the entry just added is moved
                // there first.
                if ((isLocal() && !isOnline()) || !isHighPriority(getNetworkType(), info.getNetworkType())) {
                    Log.d("debug_ssdp","checkSameDeviceService 2");
                    // remove(Object) matches by identity, so exactly this object is removed before
                    // it is reinserted at index 0.
                    mDeviceServices.remove(info);
                    mDeviceServices.add(0, info);
                    swapCurrentInfo();
                    swapped = true;
                } else {
                    Log.d("debug_ssdp","checkSameDeviceService 1 ");
                }
            }
        }
        Log.d("debug_ssdp","checkSameDeviceService 3"+toString());
        return swapped;
    }

    /**
     * Falls back to the first alternate. After the swap, element 0 holds the previous current
     * address, and that entry is then dropped. With no alternates nothing changes and false is
     * returned.
     */
    public boolean checkDeviceServiceOffline(){
        boolean isSwap = swapCurrentInfo();
        if(isSwap){
            getDeviceServices().remove(0);
        }
        return isSwap;
    }

    /**
     * Exchanges ip and ExtraInfo between this entry and element 0, with fresh ExtraInfo copies on
     * both sides so neither shares the other's object. This entry's local value is copied onto
     * element 0, while devUUID, online and ts are not exchanged.
     */
    public boolean swapCurrentInfo() {
        if(getDeviceServices().size() == 0){
            return false;
        }
        SSDPServiceInfo info = mDeviceServices.get(0);
        if(info != null){
            // Snapshot of element 0, taken first because its ip and extraInfo are overwritten
            // before being read back.
            SSDPServiceInfo tmp = new SSDPServiceInfo(info);
            info.ip = ip;
            info.local = local;
            info.extraInfo = new ExtraInfo(extraInfo);

            ip = tmp.ip;
            extraInfo = new ExtraInfo(tmp.extraInfo);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the stored details changed according to ExtraInfo.equals, which does not
     * compare type, ts or netType. An announcement that differs only in those fields keeps the old
     * object and returns false.
     */
    public boolean updateExtraInfo(String extra){
        ExtraInfo newExtraInfo = parseExtraInfo(extra);
        if (extraInfo == null) {
            extraInfo = newExtraInfo;
            return true;
        }

        if (!extraInfo.equals(newExtraInfo)) {
            extraInfo = newExtraInfo;
            return true;
        }
        return false;
    }

    /**
     * Creates the list on demand, so it never returns null.
     */
    public List<SSDPServiceInfo> getDeviceServices(){
        if(mDeviceServices == null){
            mDeviceServices = new ArrayList<>();
        }
        return mDeviceServices;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public String getDevUUID() {
        return devUUID;
    }

    /**
     * Overloads Object.equals with a UUID-and-ip match; List methods such as indexOf and remove do
     * not call it.
     */
    public boolean equals(SSDPServiceInfo info) {
        return devUUID.equals(info.devUUID) && ip.equals(info.ip) ;
    }
    public boolean equalsUUID(SSDPServiceInfo info) {
        return devUUID.equals(info.devUUID);
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isSleeping(){
        return extraInfo.sleeping;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * Returns the type of the first netType entry whose ipaddr equals the current ip. With no
     * netType or no match it returns 0, the same value as NETWORK_TYPE_ETH.
     */
    public int getNetworkType(){
        if(extraInfo.netType != null){
            for (NetworkInfo info : extraInfo.netType) {
                if(ip.equals(info.ipaddr)){
                    return info.type;
                }
            }
        }
        return 0;
    }

    /**
        原类型为网口、机内4G或机内USB时视为高优先级
    */
    private boolean isHighPriority(int originalType,int newType){
        return originalType == SSDPServiceInfo.NETWORK_TYPE_ETH
                || originalType == SSDPServiceInfo.NETWORK_TYPE_4G
                || originalType == SSDPServiceInfo.NETWORK_TYPE_USB ;
    }

    public static class NetworkInfo{
        int type;
        String ipaddr;

        public String getIpAddr(){
            return ipaddr;
        }
    }


    /**
     * Details carried in an announcement. The only declared constructor is the copy constructor,
     * so new instances come from parseExtraInfo or from copying an existing one.
     */
    public static class ExtraInfo {
        public static final int NO_AUTH = 0;
        public static final int PASSWORD_MODE = 1;
        public static final int PAIRING_MODE = 2;

        private int loginCount;
        //-1 不支持配对模式  0-无密码 1-密码访问 2-配对访问
        private int pairingMode;
        private boolean pairingEnable;
        private int type;                //服务器类型
        private int tcpPort;             //服务器的TCP连接端口
        private boolean usePasswd; //是否使用密码登录
        private String name;               //服务器名称
        private long ts;                 //时间戳
        private String sn;               //序列号
        private boolean sleeping = false; //睡眠标志
        private NetworkInfo[] netType;
        /**
         * The netType array is copied, but its NetworkInfo elements are shared. A null netType
         * stays null.
         */
        public ExtraInfo(ExtraInfo extraInfo){
            loginCount = extraInfo.loginCount;
            usePasswd = extraInfo.usePasswd;
            ts = extraInfo.ts;
            type = extraInfo.type;
            tcpPort = extraInfo.tcpPort;
            name = extraInfo.name;
            sn = extraInfo.sn;
            netType = extraInfo.netType == null ? null : Arrays.copyOf(extraInfo.netType,extraInfo.netType.length);
            sleeping = extraInfo.sleeping;
            pairingEnable = extraInfo.pairingEnable;
            pairingMode = extraInfo.pairingMode;
        }

        @Override
        public String toString() {
            return "loginCount=" + loginCount +" pairingMode="+pairingMode+ " ts=" + ts + " name=" + name + " sn=" + sn;
        }

        /**
         * A null name on this side gives false even against another null name, so updateExtraInfo
         * treats such details as changed; sn, by contrast, counts two nulls as equal.
         */
        public boolean equals(ExtraInfo extraInfo) {
            return extraInfo != null
                    && loginCount == extraInfo.loginCount
                    && pairingMode == extraInfo.pairingMode
                    && pairingEnable == extraInfo.pairingEnable
                    && usePasswd == extraInfo.usePasswd
                    && tcpPort == extraInfo.tcpPort
                    && name != null && name.equals(extraInfo.name)
                    && (sn == null && extraInfo.sn == null || sn != null && sn.equals(extraInfo.sn))
                    && sleeping == extraInfo.sleeping;
        }


        public NetworkInfo[] getNetWorkInfo(){
            return netType;
        }

        public int getLoginCount() {
            return loginCount;
        }

        public void setLoginCount(int loginCount) {
            this.loginCount = loginCount;
        }

        public boolean isHasPasswd() {
            return usePasswd;
        }

        public int getPairingMode(){
            return pairingMode;
        }

        public boolean isPairingEnable(){
            return pairingEnable;
        }

        public void setHasPasswd(boolean hasPasswd) {
            this.usePasswd = hasPasswd;
        }

        public long getTs() {
            return ts;
        }

        public void setTs(long ts) {
            this.ts = ts;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setTcpPort(int tcpPort) {
            this.tcpPort = tcpPort;
        }

        public int getTcpPort() {
            return tcpPort;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }
    }
}
