/*
 * Pulls encoded frames through a JNI call on a stream handle, splits key frames into SPS, PPS and
 * IDR units, and submits each unit to a MediaCodecDecoderRenderer that draws to the output
 * Surface. startHDMIDecoder stores the size and handle and passes the inner callback to the base
 * class, whose createDecoder, decode and destroyDecoder hooks build the renderer, loop FeedInput
 * until requestStop, and tear the renderer down. Receive times of non-key frames are stored by pts
 * and copied into currentFrameRecvTime when the renderer reports that pts as output, so
 * getFrameRecvTime follows the latest output frame. Pausing only gates the feed loop.
 */
package com.lanlefen.usbfusion.core;

import android.view.Surface;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.core.HackDecoder.MediaCodecDecoderRenderer;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.DeltaUtil;
import com.lanlefen.usbfusion.utils.FPSHelper;
import com.lanlefen.usbfusion.utils.Log;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public class HDMIHackDecoder extends BaseDecoder {
    private static final String TAG = "HDMIDecoder";

    private int width, height;

    private MediaCodecDecoderRenderer hackMediaCodecDecoder;
    private ByteBuffer videoFrameBuffer = ByteBuffer.allocateDirect(8294400);
    /**
     * Refilled by every JNI fetch; its lengths and pts drive how FeedInput slices and stamps the
     * frame.
     */
    private VideoFrameInfo videoFrameInfo = new VideoFrameInfo();

    /**
     * Guards currentFrameRecvTime between the output callback that writes it and getFrameRecvTime
     * that reads it.
     */
    private Object currentFrameRecvTimeLock = new Object();
    private long currentFrameRecvTime;
    private long fisrtFramePts;

    private volatile boolean paused;

    private int type;

    /**
     * 关联到 SRT 的实例
     */
    private int JniSrtClient;

    /**
     * key: pts
     * value: recvTime
     */
    private Hashtable<Long, Long> frameInfoMap = new Hashtable<>();

    public HDMIHackDecoder() {
    }

    /**
     * The type value is passed back through onFirstOutputFrame so a listener can tell which
     * decoder produced its first frame.
     */
    public HDMIHackDecoder(Surface target, int type) {
        mOutputSurface = target;
        this.type = type;

    }

    public Surface getOutputSurface() {
        return mOutputSurface;
    }


    /**
     * Width and height are read when the renderer is created, so they must be set before the base
     * class starts the thread.
     */
    public boolean startHDMIDecoder(int cx, int cy, int JniSrtClient) {
        LogUtils.d("HDMIDecoder startHDMIDecoder");
        Log.d("debug_srtManager", "startDecoder " + this + " cx=" + cx + " cy=" + cy);
        width = cx;
        height = cy;

        paused = false;
        this.JniSrtClient = JniSrtClient;
        return super.startDecoder("VideoDecoder", new HDMIDecodeThreadCallback());
    }

    public void stopHDMIDecoder() {
        super.stopDecoder();
    }

    /**
     * Updates the field for renderers created later and retargets the live renderer if one exists.
     */
    public void setTargetRender(Surface target) {
        mOutputSurface = target;

        if (hackMediaCodecDecoder != null) {
            hackMediaCodecDecoder.setRenderTarget(target);
        }
    }


    public void setSrtHandler(int JniSrtClient) {
        this.JniSrtClient = JniSrtClient;
    }


    @Override
    public void onCacheThreadAddCacheFrame(int cacheCount) {
        // Signals on every cached frame, whatever the count.
        signalFrameCachedDone();
    }

    @Override
    public void onMixerThreadConsumeCacheFrame(int cacheCount) {

    }

    private class HDMIDecodeThreadCallback extends DecodeThreadCallback {
        private ByteBuffer videoFrameBuffer = ByteBuffer.allocateDirect(8294400);
        private byte[] naluBytes = new byte[3110400];
        private Surface mSurface;
        private boolean surfaceChanged;
        private FPSHelper hackDecodeIn = new FPSHelper("HackDecodeIn");
        private FPSHelper hackDecodeOut = new FPSHelper("HackDecodeOut");
        private DeltaUtil hackDecodeOutDelta = new DeltaUtil("hackDecodeOutDelta");
        private DeltaUtil hackDecodeInputDelta = new DeltaUtil("hackDecodeInputDelta");
        private int mOutputFrameCount = 0;

        @Override
        public void createDecoder() {
            super.createDecoder();
            createHDMIDecoder();
        }

        @Override
        public void destroyDecoder() {
            super.destroyDecoder();
            destroyHDMIDecoder();
        }

        @Override
        public void decode() {
            super.decode();
            // requestStop is checked once per pass; while paused the thread polls every 10 ms
            // without fetching, so no frames are consumed.
            for (; ; ) {
                if (requestStop) {
                    break;
                }
                if (paused) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                FeedInput();
            }
        }

        private void createHDMIDecoder() {
            hackDecodeOutDelta.setOutput(false);
            hackMediaCodecDecoder = new MediaCodecDecoderRenderer(true, new MediaCodecDecoderRenderer.DecodeCallback() {
                @Override
                public void waitFrameConsumed(long pts) {
                    // Fires only while the count is zero; destroyHDMIDecoder resets it, so each
                    // new renderer reports its first frame again. fisrtFramePts is only recorded
                    // when a listener is set.
                    if (mOutputFrameCount == 0) {
                        if (mListener != null) {
                            mListener.onFirstOutputFrame(type);
                            fisrtFramePts = pts;
                        }
                    }
                    mOutputFrameCount++;
                    hackDecodeOut.update();
                    hackDecodeOutDelta.update(pts, -1);
                    // The map is keyed by the unscaled pts, while units are submitted with pts *
                    // 1000; dividing by 1000 matches the keys FeedInput stored.
                    Long currentRecvTime = frameInfoMap.remove(pts / 1000);
                    synchronized (currentFrameRecvTimeLock) {
                        // Key frames have no entry (only P-frames are recorded): keep the last time.
                        currentFrameRecvTime = currentRecvTime != null ? currentRecvTime : currentFrameRecvTime;
                    }


                }
            });

            hackMediaCodecDecoder.setRenderTarget(mOutputSurface);
            // Dimensions come from startHDMIDecoder; the renderer is started only after its target
            // and setup are in place.
            hackMediaCodecDecoder.setup(1, width, height, 0);
            hackMediaCodecDecoder.start();
            Log.d(TAG, "HDMIDecoder createHDMIDecoder");
        }

        private void destroyHDMIDecoder() {
            if (hackMediaCodecDecoder != null) {
                mOutputFrameCount = 0;
                hackMediaCodecDecoder.stop();
                hackMediaCodecDecoder.cleanup();
                hackMediaCodecDecoder = null;
            }
        }

        long lastFeedInput = -1;

        private void FeedInput() {
            long t = System.nanoTime();
            // A negative return means no frame is ready; the call fills videoFrameBuffer and
            // videoFrameInfo in place.
            int ret = MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetSrtStream(JniSrtClient, videoFrameBuffer, videoFrameInfo);

            // Retries every 10 ms, blocking here until a frame arrives or a stop is requested.
            while (ret < 0 && !requestStop) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ret = MainManager.getInstance().getMainworkJNIBinder().JNIJTCGetSrtStream(JniSrtClient, videoFrameBuffer, videoFrameInfo);

            }

            // Reached only when the wait ended through requestStop.
            if (ret < 0) {
                return;
            }
            long now = System.nanoTime();
            hackDecodeInputDelta.setOutput(false);
            hackDecodeInputDelta.update(videoFrameInfo.pts * 1000, -1);
            hackDecodeIn.update();

            t = System.nanoTime();

            // Rejects sizes the buffer could not have held before any byte is read.
            if (videoFrameInfo.size < 0 || videoFrameInfo.size > videoFrameBuffer.capacity()) {
                LogUtils.e("invalid frame size " + videoFrameInfo.size);
                return;
            }

            if (videoFrameInfo.idr != 0) {
                // locate the SPS start code (00 00 01 67)
                int start = 0;

                // If no match is found, an error is logged and start stays 0, so slicing begins at
                // the buffer head.
                for (int i = 0; i < videoFrameInfo.size; i++) {
                    if (i + 3 >= videoFrameInfo.size) {
                        Assertions.checkArgument(false, "not found sps start offset");
                        LogUtils.e("not found sps start offset");
                        break;
                    }

                    // Bytes are signed, so values 0x80 and up read as negative and fall through to
                    // the full check instead of being skipped.
                    if (videoFrameBuffer.get(i + 2) > 0x01) {
                        // no start code can begin at i, i+1 or i+2
                        i += 2;
                        continue;
                    }

                    if (videoFrameBuffer.get(i + 3) == 0x67 && videoFrameBuffer.get(i + 2) == 0x01) {
                        if (videoFrameBuffer.get(i + 1) == 0x00) {
                            if (videoFrameBuffer.get(i) == 0x00) {
                                // A zero before the three-byte code is taken as part of a
                                // four-byte code. Example: bytes 00 00 00 01 67 give a match at i
                                // = 1 and start = 0.
                                if (i > 0 && videoFrameBuffer.get(i - 1) == 0x00) {
                                    start = i - 1;
                                } else {
                                    start = i;
                                }
                                break;
                            }
                        }
                    }
                }

                Assertions.checkState(videoFrameInfo.idrLen + videoFrameInfo.spsLen + videoFrameInfo.ppsLen <= videoFrameInfo.size);

                // Summed as long so large reported lengths cannot overflow int and slip past the
                // size check.
                long naluEnd = (long) start + videoFrameInfo.spsLen + videoFrameInfo.ppsLen + videoFrameInfo.idrLen;
                if (!isValidNaluLength(videoFrameInfo.spsLen) || !isValidNaluLength(videoFrameInfo.ppsLen)
                        || !isValidNaluLength(videoFrameInfo.idrLen) || naluEnd > videoFrameInfo.size) {
                    LogUtils.e("invalid nalu length sps " + videoFrameInfo.spsLen + " pps " + videoFrameInfo.ppsLen
                            + " idr " + videoFrameInfo.idrLen + " size " + videoFrameInfo.size);
                    return;
                }

                //sps
                for (int i = 0; i < videoFrameInfo.spsLen; i++) {
                    naluBytes[i] = videoFrameBuffer.get(start + i);
                }
                // Index 4 is the header byte after a four-byte start code, so this check expects
                // start to include the extra leading zero.
                Assertions.checkState(naluBytes[4] == 0x67);

                hackMediaCodecDecoder.submitDecodeUnit(naluBytes, videoFrameInfo.spsLen, 0x00000001, 0,
                        0, videoFrameInfo.pts * 1000);

                t = System.nanoTime();

                //pps
                for (int i = 0; i < videoFrameInfo.ppsLen; i++) {
                    naluBytes[i] = videoFrameBuffer.get(start + videoFrameInfo.spsLen + i);
                }
                Assertions.checkState(naluBytes[4] == 0x68);

                hackMediaCodecDecoder.submitDecodeUnit(naluBytes, videoFrameInfo.ppsLen, 0x00000002, 0,
                        0, videoFrameInfo.pts * 1000);

                t = System.nanoTime();

                //idr
                Assertions.checkState(videoFrameInfo.size > videoFrameInfo.idrLen);
                for (int i = 0; i < videoFrameInfo.idrLen; i++) {
                    naluBytes[i] = videoFrameBuffer.get(start + videoFrameInfo.spsLen + videoFrameInfo.ppsLen + i);
                }
                Assertions.checkState(naluBytes[4] == 0x65);

                hackMediaCodecDecoder.submitDecodeUnit(naluBytes, videoFrameInfo.idrLen, 0, 0,
                        0, videoFrameInfo.pts * 1000);

            } else {
                //pframe
                if (!isValidNaluLength(videoFrameInfo.size)) {
                    LogUtils.e("invalid frame size " + videoFrameInfo.size);
                    return;
                }
                for (int i = 0; i < videoFrameInfo.size; i++) {
                    naluBytes[i] = videoFrameBuffer.get(i);
                }
                // Only non-key frames record a receive time; a repeated pts is logged and its time
                // overwritten.
                if (frameInfoMap.put(videoFrameInfo.pts, videoFrameInfo.recvTime) != null) {
                    LogUtils.e("frameInfoMap repeat!!! videoFrameInfo.localPts " + videoFrameInfo.pts + " videoFrameInfo.recvTime " + videoFrameInfo.recvTime);
                }

                hackMediaCodecDecoder.submitDecodeUnit(naluBytes, videoFrameInfo.size, 0, 0,
                        0, videoFrameInfo.pts * 1000);

            }
            now = System.nanoTime();

        }

        /**
         * Bounds any length copied into naluBytes; zero is allowed.
         */
        private boolean isValidNaluLength(int len) {
            return len >= 0 && len <= naluBytes.length;
        }
    }

    public interface OnDecodeListener {
        void onFirstOutputFrame(int type);

    }

    private OnDecodeListener mListener;

    public void setOnDecodeListener(OnDecodeListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Returns 0 until the first non-key frame's pts comes back from the renderer.
     */
    public long getFrameRecvTime() {
        synchronized (currentFrameRecvTimeLock) {
            return currentFrameRecvTime;
        }
    }

    /**
     * Set from the renderer's callback pts, which is in the scaled units passed at submit.
     */
    public long getFirstFramePtsUs() {
        return fisrtFramePts;
    }

    public void pauseDecoder() {
        paused = true;
    }

    public void resumeDecoder() {
        paused = false;
    }

    public static class VideoFrameBuffer {
        public int width;                       /* 视频的宽度 */
        public int height;                      /* 视频的高度 */
        public boolean bIDRFrame;
        public long pts;
        public long localPts;
        public int length;
        public byte[] bytes;
        public VideoFrameInfo frameInfo;
    }
}
