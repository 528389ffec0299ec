/*
 * Parses video status notifications from JSON, keeps the latest status array together with a play
 * flag, progress and duration derived from it, and tells registered listeners after each update.
 * handleReceive updates the fields on the calling thread and then notifies a copy of the listener
 * list taken under its lock. Listeners can therefore add or remove themselves inside onChange
 * without disturbing the iteration.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class VideoStateManager implements Receiver {

    private static final String TAG = "VideoStateManager";

    /**
     * Guarded by synchronizing on the list itself; code outside this class that touches it
     * directly must take the same lock.
     */
    public final List<VideoProgressChangeListener> notifyListeners = new ArrayList<VideoProgressChangeListener>();

    public void addVideoProgressChangeListener(VideoProgressChangeListener listener) {
        synchronized (notifyListeners) {
            if (!notifyListeners.contains(listener)) {
                notifyListeners.add(listener);
            }
        }
    }

    public void removeVideoProgressChangeListener(VideoProgressChangeListener listener) {
        synchronized (notifyListeners) {
            notifyListeners.remove(listener);
        }
    }

    public interface VideoProgressChangeListener {
        void onChange();
    }

    private SceneProtocol.NotifyVideoStatus[] mResponseVideoStatus;

    public SceneProtocol.NotifyVideoStatus[] getResponseVideoStatus() {
        return mResponseVideoStatus;
    }

    private boolean mIsPlay;

    public boolean isVideoPlay() {
        return mIsPlay;
    }

    private int mProgress;

    public int getProgress() {
        return mProgress;
    }

    private int mSourceDuration;

    public int getSourceDuration() {
        return mSourceDuration;
    }

    public static final float MAX_PROGRESS = 1_000_000f;

    @Override
    public void handleReceive(int code, String response, Command extra) {
        switch (code) {
            case SceneProtocol.CMD_AVPLAYER_NOTIFY_STATUS: {
                Logger.d("debug_video_progress", TAG, "handleReceive response:" + response);

                SceneProtocol.NotifyVideoStatus[] status = GsonUtils.fromJson(
                    response, GsonUtils.getArrayType(SceneProtocol.NotifyVideoStatus.class)
                );
                mResponseVideoStatus = status;

                // isPlay is true if any entry has playStatus 1, while progress and duration come
                // from the last entry. Example: entries {playStatus 0, progress 10} and
                // {playStatus 1, progress 20} give play true and progress 20. An empty array gives
                // play false and keeps the previous progress and duration.
                boolean isPlay = false;
                for (SceneProtocol.NotifyVideoStatus notifyVideoStatus : status) {
                    // play status 1 means the video is playing
                    if (notifyVideoStatus.playStatus == 1) {
                        isPlay = true;
                    }
                    mProgress = notifyVideoStatus.progress;
                    mSourceDuration = notifyVideoStatus.sourceDuration;
                }
                mIsPlay = isPlay;

                // The copy is made under the lock, and the callbacks then run outside it.
                List<VideoProgressChangeListener> listeners;
                synchronized (notifyListeners) {
                    listeners = new ArrayList<VideoProgressChangeListener>(notifyListeners);
                }
                for (VideoProgressChangeListener listener : listeners) {
                    if (listener == null) {
                        break;
                    }
                    listener.onChange();
                }
                break;
            }
            // Codes other than the status notification are ignored.
            default:
                break;
        }
    }
}
