/*
 * Runs a MediaCodec decoder on its own HandlerThread, driven entirely by messages. startDecoder
 * spawns the thread and posts a create message, which builds the decoder and starts decoding;
 * cache callbacks from the mixer and cache threads post the current texture-cache size, and
 * decoding resumes only while that size is below MAX_CACHE_SIZE. stopDecoder posts a destroy
 * message and blocks until the thread quits. Subclasses supply the decoder work by overriding the
 * empty hooks of DecodeThreadCallback, and a lock-and-flag pair lets a thread wait until the cache
 * thread reports a frame cached.
 */
package com.lanlefen.usbfusion.core;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.Surface;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.utils.Log;

/**
 * The BaseDecoder describes the basic decoding framework implemented using MediaCodec.
 * All operations on the MediaCodec decoder are performed in a dedicated decoding thread.
 */
public class BaseDecoder {
    private HandlerThread decoderThread;
    /**
     * Null before start and after stop; the cache callbacks use this to ignore calls when no
     * decoder is running.
     */
    private Handler decoderThreadHandler;
    /**
     * Runs every hook on the decoder thread; createDecoder, decode and destroyDecoder are no-ops
     * here. As an inner class it reaches the outer decoderThread to quit it.
     */
    protected abstract class DecodeThreadCallback implements Handler.Callback {
        private static final int MSG_CREATE_DECODER = 0;
        private static final int MSG_DESTROY_DECODER = 1;
        private static final int MSG_TEX_CACHE_REMOVED = 2;
        private static final int MSG_TEX_CACHE_ADDED = 3;
        private static final int MSG_SET_TARGET_RENDER = 4;

        protected MediaCodec decoder;
        protected MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        /**
         * Threshold compared with msg.arg1: with 5, decode runs for reported sizes 0 through 4 and
         * is skipped at 5 or more. It is not final, so a subclass may change it.
         */
        protected int MAX_CACHE_SIZE = 5;

        public void createDecoder() {}
        public void decode() {}
        public void destroyDecoder() {}

        @Override
        public boolean handleMessage(Message msg) {
            Log.d("debug_srtManager", "handleMessage msg.what="+msg.what);
            switch (msg.what) {
                case MSG_CREATE_DECODER:
                    createDecoder();
                    // Decoding starts right after creation; after that, decode is called again
                    // only from cache-size messages.
                    decode();
                    break;
                case MSG_DESTROY_DECODER:
                    destroyDecoder();
                    // Quitting the looper after destroyDecoder lets the thread end, which releases
                    // the join in stopDecoder.
                    decoderThread.quit();
                    break;
                case MSG_TEX_CACHE_ADDED:
                // Added and removed share one path; both carry the current cache size in arg1.
                case MSG_TEX_CACHE_REMOVED:
                    // decode only while the cache is below its limit
                    if (msg.arg1 < MAX_CACHE_SIZE) {
                        decode();
                    }
                    break;
                default:
                    // Any other what, including MSG_SET_TARGET_RENDER, throws on the decoder
                    // thread.
                    throw new RuntimeException("Unknown msg " + msg.what);
            }
            // Returning true marks the message handled, so the Handler does not pass it on to its
            // own handleMessage.
            return true;
        }
    }

    /**
     * Set false on start and true on stop before the destroy message is posted; volatile so the
     * decoder thread sees the write made by the stopping thread.
     */
    protected volatile boolean requestStop;
    protected Surface mOutputSurface;

    /**
     * Always returns true. Each call creates a fresh thread and handler and overwrites the stored
     * references.
     */
    protected boolean startDecoder(String tag, DecodeThreadCallback callback) {
        requestStop = false;
        // Runs the decoder thread at urgent-audio priority, above the default thread priority.
        decoderThread = new HandlerThread(tag, Process.THREAD_PRIORITY_URGENT_AUDIO);
        decoderThread.start();
        decoderThreadHandler = new Handler(decoderThread.getLooper(), callback);
        // The handler uses the new thread's looper, so the callback runs there, and the create
        // message is the first one it handles.
        decoderThreadHandler.sendEmptyMessage(DecodeThreadCallback.MSG_CREATE_DECODER);
        return true;
    }

    /**
     * Does nothing if never started. Blocks the caller until the decoder thread finishes
     * destroyDecoder and quits, so it must not be called on the decoder thread itself, where join
     * would wait on its own thread.
     */
    protected void stopDecoder() {
        if (null != decoderThread) {
            requestStop = true;
            decoderThreadHandler.sendEmptyMessage(DecodeThreadCallback.MSG_DESTROY_DECODER);
            try {
                decoderThread.join();
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short; the references are still cleared below.
                e.printStackTrace();
            }
            // With the handler cleared, later cache callbacks return early instead of posting to a
            // dead thread.
            decoderThread = null;
            decoderThreadHandler = null;
        }
    }

    // Called in MixerThread when consume one cache frame.
    public void onMixerThreadConsumeCacheFrame(int texCacheSize) {
        // Reads the field once into a local, so a concurrent stopDecoder clearing it cannot cause
        // a NullPointerException between the check and the send.
        Handler handler = decoderThreadHandler;
        if (handler == null) {
            return;
        }
        handler.obtainMessage(DecodeThreadCallback.MSG_TEX_CACHE_REMOVED, texCacheSize, 0).sendToTarget();
    }

    // Called in the cache thread when a cache frame is added.
    public void onCacheThreadAddCacheFrame(int texCacheSize) {
        Handler handler = decoderThreadHandler;
        if (handler == null) {
            return;
        }
        // Wakes any waitFrameCached caller before telling the decoder thread the new cache size.
        signalFrameCachedDone();
        handler.obtainMessage(DecodeThreadCallback.MSG_TEX_CACHE_ADDED, texCacheSize, 0).sendToTarget();
    }

    private final Object frameCachedLock = new Object();
    /**
     * Guarded by frameCachedLock: signalFrameCachedDone sets it and waitFrameCached consumes it.
     */
    private boolean frameCached;
    protected void signalFrameCachedDone() {
        synchronized (frameCachedLock) {
            // A flag still set means an earlier signal was never consumed; the flag is one bit, so
            // signals do not add up.
            if (frameCached) {
                LogUtils.d("onFrameConsumed already set, frame could be dropped");
            }
            frameCached = true;
            frameCachedLock.notifyAll();
        }
    }

    /**
     * timeout is in milliseconds per Object.wait, and zero waits without limit. If the flag is
     * still unset after one wait, it returns without consuming anything. An interrupt is logged
     * and the loop waits again.
     */
    protected void waitFrameCached(int timeout) {
        synchronized (frameCachedLock) {
            while (!frameCached) {
                try {
                    frameCachedLock.wait(timeout);
                    if (!frameCached) {
                        LogUtils.d("BaseDecoder wait for frame consumed timed out");
                        return;
                    }
                } catch (InterruptedException ie) {
                    LogUtils.e("BaseDecoder wait for frame consumed InterruptedException");
                }
            }
            // Consumes the signal, so the next wait blocks until a new signal; among several woken
            // waiters only the first finds the flag set.
            frameCached = false;
        }
    }
}
