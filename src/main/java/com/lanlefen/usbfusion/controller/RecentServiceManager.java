/*
 * Keeps the list of services the user has logged into, newest first, and stores it as JSON in
 * shared preferences. The constructor reloads the saved list and marks every restored entry as
 * local and offline, with its device services cleared. addLoginedService stamps the service with
 * the current time, moves it or inserts it at the front, and saves. Saving serialises this whole
 * object with Gson, so the stored JSON holds the mRecentServices field that the constructor later
 * reads back.
 */
package com.lanlefen.usbfusion.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentServiceManager {

    private List<SSDPServiceInfo> mRecentServices;

    public RecentServiceManager(Activity activity) {
        // The field has no initializer, so this check is always true inside the constructor.
        if(null == mRecentServices) {
            String recentServices = SharedPreferencesUtils.getRecentServices(activity);
            if(TextUtils.isEmpty(recentServices)){
                mRecentServices = new ArrayList<>();
            }else{
                RecentServiceManager manager = GsonUtils.fromJson(recentServices,RecentServiceManager.class);
                // If the stored JSON holds no list, this stays null and addLoginedService then
                // returns false without saving.
                mRecentServices = manager.getRecentServices();
                if(null != mRecentServices) {
                    for(SSDPServiceInfo info: mRecentServices) {
                        info.getDeviceServices().clear();
                        info.setLocal(true);
                        info.setOnline(false);
                    }
                }
            }
        }
    }

    public boolean addLoginedService(SSDPServiceInfo service, Activity activity) {
        if(null == mRecentServices) {
            return false;
        }
        SSDPServiceInfo findService = null;
        // The loop does not break, so every entry with a matching UUID gets a new timestamp and
        // its own save; only the last match is moved to the front.
        for(SSDPServiceInfo info: mRecentServices) {
            if(info.equalsUUID(service)) {
                info.setTs(TimeUtils.getNowMills());
                saveRecentServices(activity);
                findService = info;
            }
        }
        if(null != findService) {
            mRecentServices.remove(findService);
            // Moving to index 0 keeps the most recent login first: with [A, B, C], logging into C
            // gives [C, A, B].
            mRecentServices.add(0, findService);
            saveRecentServices(activity);
        }else{
            service.setTs(TimeUtils.getNowMills());
            // Unknown services are inserted at the front, and nothing in this class limits the
            // size of the list.
            mRecentServices.add(0,service);
            saveRecentServices(activity);
        }
        return true;
    }

    public void saveRecentServices(Activity activity) {
        SharedPreferencesUtils.setRecentServices(GsonUtils.toJson(this), activity);
    }

    public void setRecentServices(List<SSDPServiceInfo> recentServices) {
        mRecentServices = recentServices;
    }

    public List<SSDPServiceInfo> getRecentServices() {
        return mRecentServices;
    }
}
