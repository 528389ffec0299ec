/*
 * Keeps a client-side cache of the OSD scene list and the current OSD id, filled from command
 * responses and device notifications. Callers send requests through the command manager with this
 * object as handler, so results come back through handleReceive. handleReceive rebuilds the id
 * lookup map and notifies observers. There are two kinds of observer: one primary observer set by
 * registerObserver, and any number of gfx observers kept in a copy-on-write list. List and id
 * changes go to the primary observer first and then to the list.
 */
package com.lanlefen.usbfusion.controller;

import android.util.SparseArray;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OSDManager implements Receiver {
    private static final String TAG = "OSDManager";

    /**
     * Single primary observer; registerObserver replaces it rather than adding a second one.
     */
    private IOSDObserver mObserver;
    private int mOSDId;
    /**
     * Last list from a list response; stays null until the first parsed response, and observers
     * may receive that null.
     */
    private List<SceneProtocol.SceneInfo> mOSDList;
    /**
     * Maps scene id to scene for pickGfxScene, rebuilt from mOSDList on each non-empty list
     * response.
     */
    private SparseArray<SceneProtocol.SceneInfo> gfxSceneMap = new SparseArray<>();

    public interface IOSDObserver{
        void onSetOSD(int osdId);

        void onOSDListChanged(List<SceneProtocol.SceneInfo> osds);
    }

    /**
     * Copy-on-write so observers can be added or removed while a notification loop iterates it.
     */
    private final List<IOSDObserver> mObserverList = new CopyOnWriteArrayList<>();

    /**
     * Sends the request asynchronously; the list arrives in handleReceive and is read back through
     * getOSDList(), not returned here.
     */
    public void getOSDList(Receiver receiver) {
        MainManager.getInstance().getCommandManager().requestGetOSDSources(this, receiver);
    }

    public void setOSDId(int osdId, Receiver receiver) {
        MainManager.getInstance().getCommandManager().requestSetOSD(osdId, this, receiver);
    }

    /**
     * Only updates the local cache; unlike setOSDId it sends nothing to the device.
     */
    public void setCurrentId(int osdId) {
        Log.d("debug_osd", "setCurrentId osdId=" + osdId);
        mOSDId = osdId;
    }

    public int getCurrentId() {
        return mOSDId;
    }

    public void setSceneGfx(int sceneId, int sceneIndex, Receiver receiver){
        MainManager.getInstance().getCommandManager().requestUpdateSceneGfx(sceneId, sceneIndex, this, receiver);
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        switch (cmd) {
            // OSD list response
            case SceneProtocol.CMD_OSD_REQUEST_GET_OSD_LIST:
                Logger.d("debug_osd", "CMD_OSD_REQUEST_GET_OSD_LIST response="+response);
                SceneProtocol.ResponseGetSceneList responseGetSceneList = GsonUtils.fromJson(response, SceneProtocol.ResponseGetSceneList.class);
                if (responseGetSceneList != null) {
                    // Stored before the emptiness check, so an empty response still replaces the
                    // cached list.
                    mOSDList = responseGetSceneList.getSceneList();

                    if(ArrayUtils.isEmpty(mOSDList)){
                        // Returns without the dispatch below and leaves gfxSceneMap holding the
                        // entries from the previous list.
                        return;
                    }

                    // Clearing first drops scenes missing from the new list; with duplicate ids
                    // the later entry overwrites the earlier one in put.
                    gfxSceneMap.clear();
                    for (SceneProtocol.SceneInfo osdInfo : mOSDList) {
                        if (osdInfo != null){
                            Logger.d("debug_gfx_thumb",TAG, " layer size " + ArrayUtils.size(osdInfo.getLayerList()) + " osdInfo id:" + osdInfo.getId());
                            gfxSceneMap.put(osdInfo.getId(), osdInfo);
                        } else {
                            Logger.d(TAG, "osdInfo is null.");
                        }
                    }
                }
                // Also reached when the response fails to parse, so listeners are signalled even
                // though the cache is unchanged.
                Dispatcher.getInstance().send(4, null);
                break;
            // device status changed notification
            case SceneProtocol.CMD_DEVICE_NOTIFY_STATUS_CHANGED:
                SceneProtocol.NotifyDeviceStatusType notifyDeviceStatusType = GsonUtils.fromJson(response, SceneProtocol.NotifyDeviceStatusType.class);
                if (notifyDeviceStatusType == null) {
                    break;
                }
                if (notifyDeviceStatusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_OSD_LIST) {
                    Log.d("debug_osd", "CMD_DEVICE_NOTIFY_STATUS_CHANGED type="+notifyDeviceStatusType.type+" response="+response);
                    if (mObserver != null) {
                        // Passes the cached list as it is; this notification does not refetch it.
                        mObserver.onOSDListChanged(mOSDList);
                    }

                    if(!ArrayUtils.isEmpty(mObserverList)){
                        for (IOSDObserver observer : mObserverList) {
                            if (observer == null)
                                continue;
                            observer.onOSDListChanged(mOSDList);
                        }
                    }
                } else if (notifyDeviceStatusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_CURRENT_OSD) {
                    Log.d("debug_osd", "CMD_DEVICE_NOTIFY_STATUS_CHANGED type="+notifyDeviceStatusType.type+" response="+response);
                    try {
                        // The new id is read from the nested info.osdId field of the raw JSON,
                        // since NotifyDeviceStatusType is used only for the type.
                        JSONObject jsonObject = new JSONObject(response);
                        if (mObserver != null) {
                            mOSDId = jsonObject.getJSONObject("info").getInt("osdId");
                            mObserver.onSetOSD(mOSDId);
                            if(!ArrayUtils.isEmpty(mObserverList)){
                                for (IOSDObserver observer : mObserverList) {
                                    if (observer == null)
                                        continue;
                                    observer.onSetOSD(mOSDId);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing info or osdId field lands here, and no observer is notified.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Pushes the cached list to observers without a device notification, in the same
     * primary-then-list order as handleReceive.
     */
    public void notifyOsdListChanged(){
        Log.d("debug_osd", "notifyOsdListChanged.");
        if (mObserver != null) {
            mObserver.onOSDListChanged(mOSDList);
        }
        if(!ArrayUtils.isEmpty(mObserverList)){
            for (IOSDObserver observer : mObserverList) {
                if (observer == null)
                    continue;
                observer.onOSDListChanged(mOSDList);
            }
        }
    }

    public List<SceneProtocol.SceneInfo> getOSDList() {
        return mOSDList;
    }

    public void registerObserver(IOSDObserver observer){
        mObserver = observer;
    }

    public void unregisterObserver(){
        mObserver = null;
    }

    public void addGfxObserver(IOSDObserver observer){
        // Null is ignored and duplicates are skipped, so each observer is called at most once per
        // notification.
        if(observer == null){
            return;
        }

        if(!mObserverList.contains(observer)) {
            mObserverList.add(observer);
        }
    }

    /**
     * Returns null for ids not present in the last non-empty list response.
     */
    public SceneProtocol.SceneInfo pickGfxScene(int sceneId){
        return gfxSceneMap.get(sceneId);
    }


    public void removeGfxObserver(IOSDObserver observer) {
        mObserverList.remove(observer);
    }
}
