/*
 * Tracks the device's working status code and notifies registered observers when a status
 * notification changes it. handleStatusNotify reads info.deviceWorkingStatus from the notification
 * JSON. setWorkingStatus overwrites the value without notifying anyone.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkingStatusManager {
    /**
     * Starts idle; the codes 0 to 5 are listed below.
     */
    private int mStatus = DEVICE_WORKING_STATUS_IDLE;

    public static final int DEVICE_WORKING_STATUS_IDLE = 0;
    public static final int DEVICE_WORKING_STATUS_RECORDING = 1;
    public static final int DEVICE_WORKING_STATUS_UPLOADING = 2;
    public static final int DEVICE_WORKING_STATUS_DOWNLOADING = 3;
    public static final int DEVICE_WORKING_STATUS_EXPORTING = 4;
    public static final int DEVICE_WORKING_STATUS_IMPORTING = 5;

    private List<IWorkingStatusObserver> mObservers = new ArrayList<>();

    public void handleStatusNotify(String response) {
        LogUtils.d("handleStatusNotify response=" + response);
        try {
            JSONObject statusNotifyObj = new JSONObject(response);
            JSONObject infoJsonObj = statusNotifyObj.getJSONObject("info");
            int workingStatusInner = infoJsonObj.getInt("deviceWorkingStatus");
            // Observers are called only on an actual change, so repeated notifications of the same
            // status are ignored.
            if (mStatus != workingStatusInner) {
                mStatus = workingStatusInner;

                for (IWorkingStatusObserver observer: mObservers) {
                    observer.onStatusChanged(mStatus);
                }
            }
        } catch (Exception e) {
        }
    }

    public int getWorkingStatus() {
        return mStatus;
    }

    /**
     * Notifies no observers. A later notification carrying this same value counts as no change, so
     * it triggers no callbacks either.
     */
    public void setWorkingStatus(int workingStatus) {
        LogUtils.d("setWorkingStatus workingStatus=" + workingStatus);
        mStatus = workingStatus;
    }

    public void registerObserver(IWorkingStatusObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(IWorkingStatusObserver observer) {
        mObservers.remove(observer);
    }

    public interface IWorkingStatusObserver {
        void onStatusChanged(int workingStatus);
    }
}
