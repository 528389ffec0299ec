/*
 * Holds the current encode mode and record status and notifies observers kept in static lists,
 * which are shared by every instance. Encode mode 0x2 links this object to
 * AutoPreviewQualityDetector: it becomes the detector's result listener, and promote or demote
 * results turn into requests for preview encode level 0x1 or 0x2. The init methods take a first
 * value and the set methods take later changes, with different notify and detector rules.
 */
package com.lanlefen.usbfusion.controller;

import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.ArrayList;

public class DeviceStatusObserver implements AutoPreviewQualityDetector.AutoPreviewQualityResult {
    /**
     * Holding the lists static shares one set of observers across all instances; a second instance
     * sees the same registrations.
     */
    private static final class ObserverHolder {
        private static ArrayList<IRecordStatusObserver> mRecordStatusObservers = new ArrayList<>();
        private static ArrayList<IEncodeModeObserver> mEncodeModeObservers = new ArrayList<>();
    }

    public interface IRecordStatusObserver {
        void onRecordStatusUpdate(SceneProtocol.RecordStatus recordStatus);
    }

    public interface IEncodeModeObserver {
        void onEncodeModeChanged(int mode);
    }

    protected SceneProtocol.RecordStatus mRecordStatus;
    /**
     * Starts at 0 until initEncodeMode or setEncodeMode runs.
     */
    protected int mEncodeMode;

    @Override
    public void onPromote() {
        MainManager.getInstance().getCommandManager().requestChangeAppPreviewEncodeLevel(0x1);
    }

    @Override
    public void onDemote() {
        MainManager.getInstance().getCommandManager().requestChangeAppPreviewEncodeLevel(0x2);
    }

    public void registerEncodeModeObserver(IEncodeModeObserver observer) {
        if (!ObserverHolder.mEncodeModeObservers.contains(observer))
            ObserverHolder.mEncodeModeObservers.add(observer);
    }

    public void unregisterEncodeModeObserver(IEncodeModeObserver observer) {
        ObserverHolder.mEncodeModeObservers.remove(observer);
    }

    /**
     * Notifies only when the mode changes, but starts detection for 0x2 even if it was already
     * 0x2, and never stops it for other modes. Example: 0 to 0x2 notifies and starts; 0x2 to 0x2
     * restarts without notifying.
     */
    protected void initEncodeMode(int mode) {
        int encodeMode = mEncodeMode;
        mEncodeMode = mode;
        if (encodeMode != mEncodeMode) {
            for (IEncodeModeObserver observer : ObserverHolder.mEncodeModeObservers) {
                observer.onEncodeModeChanged(mEncodeMode);
            }
        }

        if (mEncodeMode == 0x2) {
            AutoPreviewQualityDetector.getInstance().setResultListener(this);
            AutoPreviewQualityDetector.getInstance().startDetect();
        }
    }

    /**
     * An unchanged mode does nothing; leaving 0x2 stops the detector and clears its listener, so
     * promote and demote no longer reach this object.
     */
    public void setEncodeMode(int mode) {
        if (mEncodeMode != mode) {
            mEncodeMode = mode;
            for (IEncodeModeObserver observer : ObserverHolder.mEncodeModeObservers) {
                observer.onEncodeModeChanged(mEncodeMode);
            }

            if (mEncodeMode == 0x2) {
                AutoPreviewQualityDetector.getInstance().setResultListener(this);
                AutoPreviewQualityDetector.getInstance().startDetect();
            } else {
                AutoPreviewQualityDetector.getInstance().stopDetect();
                AutoPreviewQualityDetector.getInstance().setResultListener(null);
            }
        }
    }

    public int getEncodeMode() {
        return mEncodeMode;
    }

    /**
     * Unlike encode mode, observers are notified even when the status is unchanged or null.
     */
    protected void initRecordStatus(SceneProtocol.RecordStatus status) {
        mRecordStatus = status;

        for (IRecordStatusObserver observer : ObserverHolder.mRecordStatusObservers) {
            observer.onRecordStatusUpdate(mRecordStatus);
        }
    }

    protected void setRecordStatus(SceneProtocol.RecordStatus status) {
        mRecordStatus = status;

        for (IRecordStatusObserver observer : ObserverHolder.mRecordStatusObservers) {
            observer.onRecordStatusUpdate(mRecordStatus);
        }
    }

    /**
     * Replaces null with a default RecordStatus so callers always get an object; observers are not
     * told of this default.
     */
    public SceneProtocol.RecordStatus getRecordStatus() {
        if (mRecordStatus == null) {
            mRecordStatus = new SceneProtocol.RecordStatus();
        }

        return mRecordStatus;
    }

    public void registerRecordStatusObserver(IRecordStatusObserver observer) {
        if (!ObserverHolder.mRecordStatusObservers.contains(observer))
            ObserverHolder.mRecordStatusObservers.add(observer);
    }

    public void unregisterRecordStatusObserver(IRecordStatusObserver observer) {
        ObserverHolder.mRecordStatusObservers.remove(observer);
    }
}
