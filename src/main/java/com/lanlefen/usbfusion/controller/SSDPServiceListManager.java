/*
 * Keeps the list of discovered devices, seeded at init from the recent-services store, and keeps
 * it current from native discovery events that arrive through EventBus on the main thread. Each
 * event goes to the nested PriorityDetector, which edits this manager's list and pending-IP set
 * directly and then calls every registered OnServiceChangeListener. An alive check works in two
 * steps. startCheckAlive sends an invalidate request per IP and records that IP as pending, an
 * online reply clears it, and about one second later onCheckExpired treats every IP still pending
 * as gone. Local entries are kept and marked offline when they disappear, while other entries are
 * dropped, and init must run before any other call because it creates the lists and the detector.
 */
package com.lanlefen.usbfusion.controller;

import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.gson.JsonSyntaxException;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SSDPServiceListManager {
    private final String TAG = "debug_ssdp";
    /**
     * Set and read only by callers; no discovery event handled here changes it.
     */
    private SSDPServiceInfo mCurrentService;
    private ArrayList<SSDPServiceInfo> mServiceList;
    private ArrayList<SSDPServiceInfo> mCopyList;
    private ArrayList<OnServiceChangeListener> mListeners;
    private int mIndex;
    private PriorityDetector mDetector;

    /**
     * IPs that were sent an invalidate request but have had no online reply yet; onOffline skips
     * services whose IP is here, and onCheckExpired empties it.
     */
    private List<String> mInvalidRequest = new ArrayList<>();

    /**
     * Returns the position of an equal entry, or -1 when init has not run or nothing matches.
     */
    public int findService(SSDPServiceInfo info) {
        if (mServiceList == null) {
            return -1;
        }
        int index = mServiceList.indexOf(info);
        if (index == -1) {
            for (SSDPServiceInfo i : mServiceList) {
                if (i.equals(info)) {
                    index = mServiceList.indexOf(i);
                    break;
                }
            }
        }
        return index;
    }

    public interface OnServiceChangeListener {
        void onServiceOnline(SSDPServiceInfo info);

        void onServiceOffline(SSDPServiceInfo info);

        void onServiceUpdate(SSDPServiceInfo info);

        void onServiceRemoveAll();
    }


    /**
     * The lists and the detector are created before registering with EventBus, since every
     * subscriber method forwards to the detector, which reads them.
     */
    public void init() {
        mServiceList = new ArrayList<>();
        mListeners = new ArrayList<>();
        mDetector = new PriorityDetector(this);
        EventBus.getDefault().register(this);
        // Recent services form the starting list, so they are listed before any discovery reply
        // arrives; a null result leaves the list empty.
        List<SSDPServiceInfo> list = MainManager.getInstance().getRecentServiceHelper().getRecentServices();
        if(list!=null){
            mServiceList.addAll(list);
        }
        for(SSDPServiceInfo info:mServiceList){
            LogUtils.d("addAll RecentServices "+info.toString());
        }
    }

    /**
     * The lists are emptied, not released, so calls after unInit see empty lists rather than
     * failing.
     */
    public void unInit() {
        EventBus.getDefault().unregister(this);
        mServiceList.clear();
        mListeners.clear();
    }

    public ArrayList<SSDPServiceInfo> getServiceList() {
        return mServiceList;
    }

    /**
     * Duplicate registrations are ignored, so each listener receives each callback once.
     */
    public void addServiceChangeListener(OnServiceChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeServiceChangeListener(OnServiceChangeListener listener) {
        mListeners.remove(listener);
    }

    public void setCurrentService(SSDPServiceInfo currentSS) {
        this.mCurrentService = currentSS;
    }

    public SSDPServiceInfo getCurrentService() {
        return mCurrentService;
    }

    /**
     * The loop does not stop at the first hit, so with duplicate UUIDs the last match is reset; a
     * UUID with no match notifies nobody.
     */
    public void logoutFromCurrent(String uuid) {
        SSDPServiceInfo flag = null;
        for (SSDPServiceInfo i : mServiceList) {
            if (TextUtils.equals(i.getDevUUID(), uuid)) {
                flag = i;
            }
        }
        if (flag != null) {
            flag.getExtra().setLoginCount(0);
            for (OnServiceChangeListener l : mListeners) {
                l.onServiceUpdate(flag);
            }
        }
    }


    /**
     * Starts the alive check by sending an invalidate request for each service that is not an offline local one.
     * It sends a request to the MainworkJNIBinder to invalidate the SSDP service at each service IP address,
     * including the IPs of its device services, and records these IPs in the invalidRequest list.
     * If a new IP was recorded, the expired services are checked after a delay using ThreadUtils.
     */
    public void startCheckAlive() {
        // Only a newly recorded top-level IP sets this, so calling again while all IPs are still
        // pending resends the requests without queueing another expiry check.
        boolean flag = false;
        for (int i = 0; i < mServiceList.size(); i++) {
            SSDPServiceInfo info = mServiceList.get(i);
            // Local entries already marked offline are not probed; they come back only through an
            // online event.
            if (info.isLocal() && !info.isOnline()) {
                continue;
            }
            if (!mInvalidRequest.contains(info.getIp())) {
                mInvalidRequest.add(info.getIp());
                flag = true;
            }
            MainManager.getInstance().getMainworkJNIBinder().JNIJTCInvaildSSDPServer(info.getIp());
            if (info.getDeviceServices() != null && info.getDeviceServices().size() > 0) {
                for (SSDPServiceInfo service : info.getDeviceServices()) {
                    if (!mInvalidRequest.contains(service.getIp())) {
                        mInvalidRequest.add(service.getIp());
                    }
                    MainManager.getInstance().getMainworkJNIBinder().JNIJTCInvaildSSDPServer(service.getIp());
                    Log.d(TAG, "JNIJTCInvaildSSDPServer  info.getIp=" + service.getIp());
                }
            }
            Log.d(TAG, "JNIJTCInvaildSSDPServer  info.getIp=" + info.getIp());
        }
        if (flag) {
            // Posted to the main thread, the same thread the EventBus handlers below use, and the
            // one-second delay gives online replies time to clear their IPs first.
            ThreadUtils.runOnUiThreadDelayed(() -> mDetector.onCheckExpired(), 1000);
        }
    }

    /**
     * ThreadMode.MAIN delivers each native event on the main thread before it reaches the
     * detector.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceOnline(JNIMessage.SSDPServiceOnlineInfo onlineInfo) {
        mDetector.onOnline(onlineInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceOffline(JNIMessage.SSDPServiceOfflineInfo offlineInfo) {
        mDetector.onOffline(offlineInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceRemoveAll(JNIMessage.SSDPRemoveAllServiceInfo info) {
        mDetector.onRemovaAll();
    }

    /**
     * Holds the manager through a weak reference and reads and writes its private list, listeners
     * and pending set directly.
     */
    public static class PriorityDetector {

        private WeakReference<SSDPServiceListManager> context;

        public PriorityDetector(SSDPServiceListManager data) {
            context = new WeakReference<>(data);
        }

        public void onOnline(JNIMessage.SSDPServiceOnlineInfo onlineInfo) {
            final SSDPServiceListManager data = context.get();
            Logger.d(data.TAG, "onOnline start");
            Log.d(data.TAG, "onServiceOnline onlineInfo " + onlineInfo.toString());
            // Announcements whose source IP is not among the IPs listed in their own extra data
            // are dropped before any state changes.
            if(!isNetWorkContainIp(onlineInfo)){
                Log.w(data.TAG, "onOnline isNetWorkContainIp false.");
                return;
            }
            // Clearing the pending IP here is what keeps this device from being expired by
            // onCheckExpired.
            data.mInvalidRequest.remove(onlineInfo.ip);
            boolean update = false;
            boolean find = false;
            SSDPServiceInfo info = null;
            for (SSDPServiceInfo i : data.mServiceList) {
                // Matching is by device UUID, not IP, so a known device is updated in place rather
                // than added again.
                if (i.getDevUUID().equals(onlineInfo.devUUID)) {
                    info = i;
                    update = i.updateExtraInfo(onlineInfo.extra);
                    find = true;
                    break;
                }
            }
            if (find) {
                SSDPServiceInfo finalInfo = info;
                // The compound OR still runs checkSameDeviceService when the extra info has
                // already changed.
                update |= info.checkSameDeviceService(onlineInfo);
                Log.d(data.TAG, "checkSameDeviceService update=" + update);
                // A remembered local entry that went offline is revived by any announcement from
                // its UUID, and that counts as a change.
                if (info.isLocal() && !info.isOnline()) {
                    info.setOnline(true);
                    update |= true;
                }
                // Listeners hear nothing when neither the extra info, the sub-devices nor the
                // online state changed.
                if (update) {
                    Log.d(data.TAG, "onServiceUpdate " + onlineInfo.toString() + " update=" + update);
                    for (OnServiceChangeListener l : data.mListeners) {
                        l.onServiceUpdate(finalInfo);
                    }
                }
            } else {
                SSDPServiceInfo service = null;
                try {
                    // The constructor parses the extra JSON; if it throws JsonSyntaxException, the
                    // device is neither added nor announced.
                    service = new SSDPServiceInfo(onlineInfo.devUUID, onlineInfo.ip, onlineInfo.extra);
                    data.mServiceList.add(service);
                    Log.d(data.TAG, "onServiceOnline " + onlineInfo.toString() + " serviceInfo:" + service.toString());
                    for (OnServiceChangeListener l : data.mListeners) {
                        l.onServiceOnline(service);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        /*
        * 判断设备的 onlineInfo 中的 IP 地址是否存在于设备的网络信息中。
        * 参数：
        *   onlineInfo：Manager 在线信息对象，包含设备的网络信息列表。
        * */
        private boolean isNetWorkContainIp(JNIMessage.SSDPServiceOnlineInfo onlineInfo){
            if (onlineInfo == null) {
                Log.w("debug_ssdp", "onlineInfo is null.");
                return false;
            }
            SSDPServiceInfo.ExtraInfo extraInfo = SSDPServiceInfo.parseExtraInfo(onlineInfo.extra);
            if (extraInfo == null) {
                Log.w("debug_ssdp", "extraInfo is null.");
                return false;
            }
            SSDPServiceInfo.NetworkInfo[] networkInfos = extraInfo.getNetWorkInfo();
            if (networkInfos == null || networkInfos.length == 0) {
                Log.w("debug_ssdp", "networkInfos is null.");
                return false;
            }
            // Example: with entries null, one with another IP and one equal to onlineInfo.ip, the
            // null is skipped, the second fails and the third returns true; an empty array has
            // already returned false above.
            boolean containIp = false;
            for (SSDPServiceInfo.NetworkInfo networkInfo : networkInfos) {
                if (networkInfo == null) {
                    Log.w("debug_ssdp", "networkInfo is null.");
                    continue;
                }
                if (StringUtils.equals(networkInfo.getIpAddr(), onlineInfo.ip)) {
                    containIp = true;
                    break;
                }
            }
            Log.w("debug_ssdp", "containIp is " + containIp);
            return containIp;
        }

        /**
         * Settles every entry that has the notice's UUID, unless a probe for its IP is still
         * pending.
         */
        public void onOffline(JNIMessage.SSDPServiceOfflineInfo offlineInfo) {
            final SSDPServiceListManager data = context.get();
            Logger.d(data.TAG, "onOffline start");
            for (int i = 0; i < data.mServiceList.size(); i++) {
                SSDPServiceInfo serviceInfo = data.mServiceList.get(i);
                if (!serviceInfo.getDevUUID().equals(offlineInfo.devUUID)) {
                    continue;
                }
                // A pending probe means onCheckExpired will settle this device, so the notice is
                // skipped here.
                if (data.mInvalidRequest.contains(serviceInfo.getIp())) {
                    Log.d(data.TAG, "mInvalidRequest contains serverInfo ip, wait.");
                    continue;
                }
                // When checkDeviceServiceOffline reports a change, listeners get an update and the
                // method returns, leaving the main entry in the list.
                final boolean update = serviceInfo.checkDeviceServiceOffline();
                Log.d(data.TAG, "checkDeviceServiceOffline update " + update);
                if (update) {
                    for (OnServiceChangeListener l : data.mListeners) {
                        l.onServiceUpdate(serviceInfo);
                    }
                    return;
                }
                Log.d(data.TAG, "onServiceOffline " + offlineInfo.toString() + " ip=" + serviceInfo.getIp() + " serviceInfo.isLocal " + serviceInfo.isLocal());
                // Local entries stay listed as offline so a later announcement can revive them;
                // others are removed outright.
                if (serviceInfo.isLocal()) {
                    serviceInfo.setOnline(false);
                } else {
                    data.mServiceList.remove(serviceInfo);
                }
                for (OnServiceChangeListener l : data.mListeners) {
                    l.onServiceOffline(serviceInfo);
                }

            }
            Logger.d(data.TAG, "onOffline end");
        }

        public void onRemovaAll() {
            final SSDPServiceListManager data = context.get();

            Log.d(data.TAG, "onServiceRemoveAll");
            // Non-local entries are removed and local ones are kept but marked offline; listeners
            // get a single onServiceRemoveAll after the whole pass.
            for (int i = 0; i < data.mServiceList.size(); i++) {
                SSDPServiceInfo serviceInfo = data.mServiceList.get(i);
                if (!serviceInfo.isLocal()) {
                    data.mServiceList.remove(serviceInfo);
                    // the next element has moved to this index
                    i--;
                } else {
                    serviceInfo.setOnline(false);
                }
            }
            for (OnServiceChangeListener l : data.mListeners) {
                l.onServiceRemoveAll();
            }
        }

        /**
         * Runs after the delay set by startCheckAlive, so every IP still pending here had no
         * online reply in that time.
         */
        public void onCheckExpired() {
            final SSDPServiceListManager data = context.get();
            SSDPServiceInfo serviceInfo;
            Logger.d(data.TAG, "onCheckExpired start");
            boolean update;
            for (String ip : data.mInvalidRequest) {
                for (int i = 0; i < data.mServiceList.size(); i++) {
                    serviceInfo = data.mServiceList.get(i);
                    // A top-level match is settled the same way as in onOffline, and break ends
                    // the search for this IP.
                    if (serviceInfo.getIp().equals(ip)) {
                        update = serviceInfo.checkDeviceServiceOffline();
                        Log.d(data.TAG, "onCheckAliveOffline update=" + update);
                        if (update) {
                            for (OnServiceChangeListener l : data.mListeners) {
                                l.onServiceUpdate(serviceInfo);
                            }
                            break;
                        }
                        Log.d(data.TAG, "onCheckAliveOffline " + ip + " isLocal " + serviceInfo.isLocal());
                        if (serviceInfo.isLocal()) {
                            serviceInfo.setOnline(false);
                        } else {
                            data.mServiceList.remove(serviceInfo);
                        }

                        for (OnServiceChangeListener l : data.mListeners) {
                            l.onServiceOffline(serviceInfo);
                        }
                        break;
                    } else {
                        // 在已连接的子设备中删除ip
                        for (int index = 0; index < serviceInfo.getDeviceServices().size(); index++) {
                            if (ip.equals(serviceInfo.getDeviceServices().get(index).getIp())) {
                                serviceInfo.getDeviceServices().remove(index);
                                break;
                            }
                        }
                    }
                }
            }
            // Emptying the set lets the next startCheckAlive record every IP again and schedule a
            // new check.
            data.mInvalidRequest.clear();

            Logger.d(data.TAG, "onCheckExpired end");
        }


    }

    /**
     * Stores a shallow copy of the current list, which getRecordList later returns.
     */
    public void recordCurrentList() {
        if (mCopyList == null) {
            mCopyList = new ArrayList<>();
        }
        mCopyList.clear();
        mCopyList.addAll(mServiceList);
    }

    /**
     * If no snapshot was ever taken, one is made from the current list; otherwise the last
     * snapshot is returned, even if the live list has changed since.
     */
    public ArrayList<SSDPServiceInfo> getRecordList() {
        if (mCopyList == null) {
            mCopyList = new ArrayList<>();
            mCopyList.clear();
            mCopyList.addAll(mServiceList);
        }
        return mCopyList;
    }
}
