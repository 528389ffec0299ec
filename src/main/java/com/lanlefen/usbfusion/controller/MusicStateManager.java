/*
 * Keeps the latest music playback state (playing flag, progress, track id, duration and play
 * policy) and relays each update to registered listeners. initData seeds the state from a device
 * status reply. After that, each music status notification arriving through handleReceive
 * overwrites it. handleSwitchShow zeros the state locally and sends listeners a made-up all-zero
 * notification. The policy is set only by initData or setPolicy and never by notifications.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.ArrayList;
import java.util.List;

public class MusicStateManager implements Receiver {

    private boolean mIsPlay;
    private long mProgress;
    private long mCurMusicId;
    /**
     * Holds the last parsed notification. It becomes null when parsing yields null, and
     * handleReceive then returns without changing any other state.
     */
    private ResourceProtocol.NotifyMusicStatus mNotifyMusicStatus;
    private List<OnMusicStateChangeListener> mListeners = new ArrayList<>();
    private long mPolicy;
    private long mDuration;

    public MusicStateManager() {
    }

    public boolean isPlay() {
        return mIsPlay;
    }

    /**
     * Narrowed from long to int, so values outside the int range wrap around.
     */
    public int getProgress() {
        return (int) mProgress;
    }

    public int getCurId(){
        return (int) mCurMusicId;

    }

    public long getPolicy(){
        return mPolicy;
    }

    public long getDuration(){
        return mDuration;
    }

    /**
     * Here only a status of exactly 1 counts as playing, while notifications treat any non-zero
     * status as playing. Each boxed field is unboxed with longValue, so a null field throws a
     * NullPointerException.
     */
    public void initData(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.MusicStatus musicStatus) {
        mIsPlay = musicStatus.status.longValue() == 1L;
        mDuration = musicStatus.duration.longValue();
        mPolicy = musicStatus.policy.longValue();
        mProgress = musicStatus.progress.longValue();
        mCurMusicId = musicStatus.currentMusicId.longValue();

    }

    /**
     * Duplicates are skipped by equals, so a listener added twice is still notified once per
     * update.
     */
    public void addListener(OnMusicStateChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void setPolicy(int policy){
        mPolicy = policy;
    }

    /**
     * mPolicy is left as it is, so the play policy survives this reset. Listeners get the same
     * zeroed object that the fields were copied from.
     */
    public void handleSwitchShow(){
        ResourceProtocol.NotifyMusicStatus status = new ResourceProtocol.NotifyMusicStatus();
        status.duration = 0;
        status.musicId = 0;
        status.progress = 0;
        status.status = 0;

        mIsPlay = false;
        mDuration = status.duration;
        mProgress = status.progress;
        mCurMusicId = status.musicId;

        for (OnMusicStateChangeListener listener : mListeners) {
            listener.onNotify(status);
        }
    }

    @Override
    public void handleReceive(int cmd_id, String json, Command command) {
        if (cmd_id == SceneProtocol.CMD_MUSIC_NOTIFY_STATUS) {
            ResourceProtocol.NotifyMusicStatus notifyMusicStatus = GsonUtils.fromJson(json, ResourceProtocol.NotifyMusicStatus.class);
            mNotifyMusicStatus = notifyMusicStatus;
            if (mNotifyMusicStatus == null) {
                return;
            }
            // Any non-zero status, for example 2, counts as playing.
            mIsPlay = mNotifyMusicStatus.status != 0;
            mProgress = mNotifyMusicStatus.progress;
            mCurMusicId = mNotifyMusicStatus.musicId;
            mDuration = mNotifyMusicStatus.duration;
            LogUtils.d("MusicStateManager mIsPlay=" + mIsPlay + " mProgress=" + mProgress + " mMusicId=" + mCurMusicId + " mPolicy=" + mPolicy + " mDuration=" + mDuration);
            for (OnMusicStateChangeListener listener : mListeners) {
                listener.onNotify(mNotifyMusicStatus);
            }
        }
    }

    public interface OnMusicStateChangeListener {
        void onNotify(ResourceProtocol.NotifyMusicStatus notifyMusicStatus);
    }
}
