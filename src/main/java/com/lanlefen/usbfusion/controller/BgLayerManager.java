/*
 * Keeps the list of background-layer resources and pushes it to one registered observer. Command
 * id 20004 replaces the list from a resource-list response, and 20005 asks the command manager for
 * the list again. Command id 60001 with the source-removed type deletes the resource whose id is
 * in info.id. Each notification hands the observer a fresh list with an extra add entry at the
 * end.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BgLayerManager implements Receiver {
    /**
     * Type given to the add entry appended by getBgLayerSources, which separates it from the real
     * resources.
     */
    public static final int BG_TYPE_ADD_NEW = -4;
    private List<ResourceProtocol.ResourceInfo> mBgLayerSources;
    /**
     * Only one observer is kept; registering replaces the previous one.
     */
    private IBgLayerObserver mObserver;


    public void requestBgLayerSources(Receiver receiver) {
        MainManager.getInstance().getCommandManager().requestGetBgLayerSources(this, receiver);
    }


    public void registerObserver(IBgLayerObserver observer) {
        mObserver = observer;
    }

    public void unregisterObserver() {
        mObserver = null;
    }

    @Override
    public void handleReceive(int cmdId, String jsonString, Command command) {
        if (cmdId == 20004) {
            // 资源列表响应
            ResourceProtocol.ResponseGetResourceList responseGetResourceList = GsonUtils.fromJson(jsonString, ResourceProtocol.ResponseGetResourceList.class);
            if (responseGetResourceList != null) {
                LogUtils.d("ResourceManager onRequestResponse toString" + responseGetResourceList.toString());
                mBgLayerSources = responseGetResourceList.getSourceList();
                if (mObserver != null) {
                    List<ResourceProtocol.ResourceInfo> resourceInfoList = getBgLayerSources();
                    mObserver.onDataSetChanged(resourceInfoList);
                }
            }
        } else if (cmdId == 20005) {
            // 资源有更新，重新请求列表
            requestBgLayerSources(this);
        } else if (cmdId == 60001) {
            // A removal that arrives before any list is ignored.
            if (mBgLayerSources == null) {
                return;
            }

            boolean matched = false;
            SceneProtocol.NotifyDeviceStatusType notifyDeviceStatusType = GsonUtils.fromJson(jsonString, SceneProtocol.NotifyDeviceStatusType.class);
            // 资源被删除的通知
            if (notifyDeviceStatusType != null && notifyDeviceStatusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_REMOVE) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    JSONObject infoJson = jsonObject.getJSONObject("info");
                    int id = infoJson.getInt("id");

                    // The loop stops right after removing, so the iterator never steps over the
                    // changed list. Only the first entry with the id is removed.
                    for (ResourceProtocol.ResourceInfo bgLayerSource : mBgLayerSources) {
                        if (bgLayerSource.getId() == id) {
                            mBgLayerSources.remove(bgLayerSource);
                            matched = true;
                            break;
                        }
                    }

                    // The observer is told only when something was actually removed.
                    if (matched && mObserver != null) {
                        List<ResourceProtocol.ResourceInfo> resourceInfoList = getBgLayerSources();
                        mObserver.onDataSetChanged(resourceInfoList);
                    }
                } catch (JSONException e) {
                    // A missing info object or id ends the removal with only a stack trace, and
                    // the list stays unchanged.
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Copies the stored list so the add entry is never added to mBgLayerSources itself. Example:
     * three resources give a four-item list whose last item has type -4 and the localized add
     * label as its name.
     */
    private List<ResourceProtocol.ResourceInfo> getBgLayerSources() {
        List<ResourceProtocol.ResourceInfo> list = new ArrayList<>();
        for (ResourceProtocol.ResourceInfo bgSource : mBgLayerSources) {
            list.add(bgSource);
        }

        ResourceProtocol.ResourceInfo resourceInfo = new ResourceProtocol.ResourceInfo();
        resourceInfo.setType(BG_TYPE_ADD_NEW);
        resourceInfo.setName(CustomApplication.getContext().getString(R.string.strAdd));
        list.add(resourceInfo);

        LogUtils.d("getNoteBgList list size=" + list.size());
        return list;
    }

    public interface IBgLayerObserver {
        /**
         * 数据源更新了
         */
        void onDataSetChanged(List<ResourceProtocol.ResourceInfo> sources);
    }
}
