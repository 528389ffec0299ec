/*
 * Singleton that watches preview frame timing and tells a listener to demote or promote. While
 * started, each update treats a sender-timestamp gap above twice the frame interval implied by the
 * measured fps as a drop. It records that drop in both a demote list and a promote list, and the
 * polling methods then decide from those lists' sizes and ages. List work runs under mLock.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.utils.FPSHelper;
import com.lanlefen.usbfusion.utils.Log;

import java.util.ArrayList;

public class AutoPreviewQualityDetector {

    private static final String TAG = "AutoPreviewQualityDetector";

    private boolean output = true;

    private FPSHelper fpsHelper;
    private long lastTimeNs = -1;
    private long lastTimeStampUs = -1;

    private AutoPreviewQualityResult mResultListener;
    private boolean mIsStarting = false;

    private ArrayList<DetectInfo> mDemoteList = new ArrayList<>();
    private ArrayList<DetectInfo> mPromoteList = new ArrayList<>();

    private Object mLock = new Object();

    private static final class InstanceHolder {
        private static final AutoPreviewQualityDetector INSTANCE = new AutoPreviewQualityDetector();
    }

    public static AutoPreviewQualityDetector getInstance() {
        return AutoPreviewQualityDetector.InstanceHolder.INSTANCE;
    }

    private AutoPreviewQualityDetector() {
        fpsHelper = new FPSHelper(TAG);
        fpsHelper.setLogToOut(false);
    }

    public void startDetect() {
        synchronized (mLock) {
            mIsStarting = true;
            mPromoteList.clear();
            mDemoteList.clear();
            fpsHelper.reset();
        }
    }

    public void stopDetect() {
        synchronized (mLock) {
            mIsStarting = false;
            fpsHelper.reset();
            mPromoteList.clear();
            mDemoteList.clear();
        }
    }

    public void resetDetect() {
        fpsHelper.reset();
    }

    /**
     * recvTimeStampUs is in microseconds, and the gap is converted to milliseconds. When
     * expectTimeStampDeltaMs is -1 every frame is logged; otherwise only frames whose local or
     * timestamp gap exceeds it are logged.
     */
    public void update(long recvTimeStampUs, long expectTimeStampDeltaMs) {
        synchronized (mLock) {
            if(!mIsStarting){
                return;
            }
            long timeStampDelta = 0;
            if (lastTimeStampUs != -1) {
                long timeDelta = (System.nanoTime() - lastTimeNs) / 1000000;
                timeStampDelta = (recvTimeStampUs - lastTimeStampUs) / 1000;
                if (output && (timeDelta > expectTimeStampDeltaMs || timeStampDelta > expectTimeStampDeltaMs || expectTimeStampDeltaMs == -1)) {
                    Log.d(TAG, String.format("timeDelta: %d timeStampDelta: %d jitter:%d fps:%f timestampMs:%d", timeDelta, timeStampDelta, timeDelta - timeStampDelta, fpsHelper.getFps(), recvTimeStampUs / 1000));
                }
            }

            lastTimeStampUs = recvTimeStampUs;
            lastTimeNs = System.nanoTime();

            fpsHelper.update();

            // Example: at 30 fps the limit is 1000 / 30 * 2, about 66.7 ms, so a 100 ms timestamp
            // gap counts as a drop. The fps check avoids dividing by zero before any rate is
            // known. A frame with no earlier timestamp leaves timeStampDelta at 0 and never
            // counts.
            if (fpsHelper.getFps() > 0 && timeStampDelta > 1000.0f / fpsHelper.getFps() * 2) {
                toggleDropEvent();
            }
            pollingDetectDemote();
            pollingDetectPromote();
        }
    }

    public interface AutoPreviewQualityResult {
        void onDemote();

        void onPromote();
    }

    public void setResultListener(AutoPreviewQualityResult resultListener) {
        this.mResultListener = resultListener;
    }

    /**
     * Ages out at most one entry older than 60 s per call, then demotes once three entries remain.
     * Example: drops at 0 s, 20 s and 40 s demote at 40 s. Drops at 0 s, 50 s and 70 s do not,
     * because the 0 s entry is removed at 70 s first.
     */
    private void pollingDetectDemote() {
        long ptNs = System.nanoTime();
        if (mDemoteList.size() > 0) {
            if ((ptNs - mDemoteList.get(0).ptNs) / 1000000 > 60 * 1000) {
                LogUtils.d("toggleDropEvent pollingDetectDemote remove when over 1min");
                mDemoteList.remove(0);
            }

            if (mDemoteList.size() >= 3) {
                doDemote();
                mDemoteList.clear();
                resetDetect();
            }
        }
    }

    private void doDemote() {
        LogUtils.d("toggleDropEvent doDemote");
        if (mResultListener != null) {
            mResultListener.onDemote();
        }
    }

    /**
     * The first entry after a clear is a marker holding the current time, which starts a
     * ten-minute window. Once the oldest entry is over ten minutes old, fewer than three entries
     * (for example the marker and one drop) promote and restart the window. Otherwise the oldest
     * entry is removed and the window slides forward.
     */
    private void pollingDetectPromote() {
        if (mPromoteList.size() == 0) {
            mPromoteList.add(new DetectInfo(System.nanoTime(), false));
            return;
        }

        long ptNs = System.nanoTime();

        if ((ptNs - mPromoteList.get(0).ptNs) / 1000000 > 10 * 60 * 1000) {
            if (mPromoteList.size() < 3) {
                doPromote();
                mPromoteList.clear();
                resetDetect();
            } else {
                LogUtils.d("toggleDropEvent pollingDetectPromote remove when over 10min");
                mPromoteList.remove(0);
            }
        }
    }

    private void doPromote() {
        LogUtils.d("toggleDropEvent doPromote");
        if (mResultListener != null) {
            mResultListener.onPromote();
        }
    }

    private void toggleDropEvent() {
        LogUtils.d("toggleDropEvent toggleDropEvent ptNs=" + System.nanoTime() / 1000000);
        mDemoteList.add(new DetectInfo(System.nanoTime()));
        mPromoteList.add(new DetectInfo(System.nanoTime()));
    }

    private static class DetectInfo {
        public long ptNs;
        public boolean drop;

        public DetectInfo(long ptNs) {
            this.ptNs = ptNs;
            this.drop = true;
        }

        public DetectInfo(long ptNs, boolean drop) {
            this.ptNs = ptNs;
            this.drop = drop;
        }

    }
}
