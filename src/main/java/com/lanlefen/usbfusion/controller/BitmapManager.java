/*
 * Decodes scene image bytes into bitmaps on two background HandlerThreads, one for thumbnails and
 * one for full-size images. Each kind has a wait queue of scene ids being decoded, a SparseArray
 * of ThumbInfo records for finished scenes, and a map of pending listeners. The public methods are
 * synchronized on the manager, and the decode callback locks the same monitor before touching
 * them. Full-size images also go through the LruCacheManager memory and disk caches, and are
 * passed to the sync listener or saved by the file manager. start must run before
 * decodeBytesArray, since the handlers are created there.
 */
package com.lanlefen.usbfusion.controller;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.blankj.utilcode.util.ThreadUtils;
import com.lanlefen.usbfusion.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BitmapManager {
    private static String TAG = "BitmapManager";
    private Handler mSmallHandler;
    private HandlerThread mSmallThread;
    private Handler mHandler;
    private HandlerThread mThread;
    private boolean mThreadStarted = false;
    /**
     * Listeners waiting for a full-size decode, keyed by scene id. A successful decode notifies
     * the listener but does not remove it; only removeRequest or a failed decode does.
     */
    private SparseArray<OnDecodeListener> mRequests = new SparseArray<>();
    private SparseArray<OnDecodeListener> mSmallRequests = new SparseArray<>();
    private MessageCallback callback;
    private MessageCallback smallCallback;
    /**
     * Full-size records keep no bitmap of their own; their key finds the image in the caches.
     */
    private SparseArray<ThumbInfo> mThumbArray = new SparseArray<>(100);
    private SparseArray<ThumbInfo> mThumbSmallArray = new SparseArray<>(100);
    /**
     * Scene ids with a decode posted and not yet finished. Entries are removed by value with
     * Integer.valueOf, since remove(int) would remove by index.
     */
    private ArrayList<Integer> mWaitQueue = new ArrayList<>();
    private ArrayList<Integer> mWaitSmallQueue = new ArrayList<>();
    public void start() {
        if (mThreadStarted) {
            return;
        }
        mThread = new HandlerThread("BitmapManager");
        mThread.start();

        mSmallThread = new HandlerThread("SmallBitmapManager");
        mSmallThread.start();

        callback = new MessageCallback(this);
        mHandler = new Handler(mThread.getLooper(), callback);

        smallCallback = new MessageCallback(this);
        mSmallHandler = new Handler(mSmallThread.getLooper(), smallCallback);

        mThreadStarted = true;
    }

    /**
     * quitSafely lets messages already due finish. start can run again afterwards and creates new
     * threads.
     */
    public void stop() {
        if (!mThreadStarted) {
            return;
        }
        mThread.quitSafely();
        mSmallThread.quitSafely();
        mThreadStarted = false;
    }

    public static class ThumbInfo {
        public long modifyTime;
        public Bitmap bitmap;
        public int sceneId;
        public String filePath;
        public boolean isThumb;

        public boolean localCacheDone;

        /**
         * Cache key that changes whenever modifyTime changes. Example: scene 5 with modifyTime 42
         * gives "5-42-1" for the thumbnail and "5-42-0" for the full-size image.
         */
        public String getKey() {
            return sceneId + "-" + modifyTime + "-" + (isThumb ? 1 : 0);
        }
    }

    private static class MessageCallback implements Handler.Callback {

        private WeakReference<BitmapManager> bitmapManager;

        public MessageCallback(BitmapManager manager) {
            bitmapManager = new WeakReference<>(manager);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 carries the scene id in arg1, the byte length in arg2, and an Object array
            // of the bytes and the ThumbInfo in obj, as built by the public decodeBytesArray.
            if (msg.what == 1) {
                decodeBytesArray(msg.arg1, msg.arg2, (byte[]) ((Object[]) msg.obj)[0], (ThumbInfo) ((Object[]) msg.obj)[1]);
            }
            return false;
        }

        public void decodeBytesArray(int sceneId, int length, byte[] bytes, ThumbInfo thumbInfo) {
            Log.d(TAG, "MessageCallback decodeBytesArray sceneId=" + sceneId + "isThumb=" + thumbInfo.isThumb);
            // putMemoryCache turns the bytes into a bitmap stored under the record's key. A null
            // result takes the failure branch below.
            Bitmap bitmap = LruCacheManager.getInstance().putMemoryCache(thumbInfo.getKey(), bytes, length);
            if (bitmap != null) {
                OnDecodeListener l;
                if (thumbInfo.isThumb) {
                    synchronized (bitmapManager.get()) {
                    thumbInfo.bitmap = bitmap;
                    // The thumbnail record enters the array only once its bitmap is set. Its
                    // listener is then posted to the UI thread and removed.
                    bitmapManager.get().mThumbSmallArray.put(sceneId, thumbInfo);
                    bitmapManager.get().mWaitSmallQueue.remove(Integer.valueOf(sceneId));

                    l = bitmapManager.get().mSmallRequests.get(sceneId);
                    if (l != null) {
                        ThreadUtils.runOnUiThread(() -> {
                            l.onDecode(thumbInfo.bitmap);
                        });
                    }
                    bitmapManager.get().mSmallRequests.remove(sceneId);
                    }
                    Log.d(TAG, "MessageCallback decodeBytesArray isThumb bitmap=" + bitmap + " sceneId=" + sceneId);
                } else {
                    // Full-size images are also written to the disk cache before the record is
                    // marked done.
                    LruCacheManager.getInstance().putDiskCache(thumbInfo.getKey(), bitmap);
                    synchronized (bitmapManager.get()) {
                    bitmapManager.get().mThumbArray.put(sceneId, thumbInfo);
                    bitmapManager.get().mWaitQueue.remove(Integer.valueOf(sceneId));
                    thumbInfo.localCacheDone = true;
                    
                    l = bitmapManager.get().mRequests.get(sceneId);
                    Log.d("debug_preview_holder", "decode done sceneId=" + sceneId + " l=" + l);
                    if (l != null) {
                        ThreadUtils.runOnUiThread(() -> {
                            l.onDecode(bitmap);
                        });
                    }
                    }
                    // Runs on this decode thread outside the lock. Without a sync listener, the
                    // bitmap goes to the file manager to be saved.
                    if (bitmapManager.get().mSyncDecodeListener != null) {
                        bitmapManager.get().mSyncDecodeListener.onDecode(sceneId, bitmap);
                    } else {
                        MainManager.getInstance().getFileManager().postSaveBitmap(sceneId, bitmap);
                    }
                    Log.d(TAG, "MessageCallback decodeBytesArray not Thumb bitmap=" + bitmap + " sceneId=" + sceneId);
                }
            } else {
                Log.d("debug_preview_holder", "decodeBytesArray error sceneId=" + sceneId);
                if (bitmapManager.get().mSyncDecodeListener != null) {
                    bitmapManager.get().mSyncDecodeListener.onDecode(sceneId, null);
                }
                synchronized (bitmapManager.get()) {
                // Zeroing modifyTime keeps a later decodeBytesArray with the real time from being
                // skipped as a duplicate. The queue entry and listener are dropped so the scene
                // can be requested again.
                thumbInfo.modifyTime = 0;
                if (thumbInfo.isThumb) {
                    bitmapManager.get().mWaitSmallQueue.remove(Integer.valueOf(sceneId));
                    bitmapManager.get().mSmallRequests.remove(sceneId);
                } else {
                    bitmapManager.get().mWaitQueue.remove(Integer.valueOf(sceneId));
                    bitmapManager.get().mRequests.remove(sceneId);
                }
                }
            }
        }

    }


    /**
     * Queues a decode unless one is already pending for the scene, or the stored record already
     * has this modifyTime. A newer version that arrives while an older one is decoding is
     * therefore dropped. Thumbnails that pass these checks are always posted; full-size images are
     * first looked up in the memory cache and then the disk cache under the new key.
     */
    public synchronized void decodeBytesArray(byte[] decodeData, int len, int sceneId, long modifyTime, boolean isThumb) {
        if (isThumb) {
            if (mWaitSmallQueue.contains(sceneId)) {
                return;
            }
            ThumbInfo thumbInfo = mThumbSmallArray.get(sceneId);
            if (thumbInfo != null && thumbInfo.modifyTime == modifyTime) {
                return;
            }
            if (thumbInfo == null) {
                thumbInfo = new ThumbInfo();
            }
            thumbInfo.isThumb = isThumb;
            thumbInfo.localCacheDone = false;
            thumbInfo.modifyTime = modifyTime;
            thumbInfo.sceneId = sceneId;
            mWaitSmallQueue.add(sceneId);
            mSmallHandler.obtainMessage(1, sceneId, len, new Object[]{decodeData, thumbInfo}).sendToTarget();
        } else {
            if (mWaitQueue.contains(sceneId)) {
                return;
            }
            ThumbInfo thumbInfo = mThumbArray.get(sceneId);
            if (thumbInfo != null && thumbInfo.modifyTime == modifyTime) {
                return;
            }
            if (thumbInfo == null) {
                thumbInfo = new ThumbInfo();
            }
            thumbInfo.isThumb = isThumb;
            thumbInfo.localCacheDone = false;
            thumbInfo.modifyTime = modifyTime;
            thumbInfo.sceneId = sceneId;

            Bitmap bitmap = LruCacheManager.getInstance().getMemoryCache(thumbInfo.getKey());

            if (bitmap == null) {
                bitmap = LruCacheManager.getInstance().getDiskCache(thumbInfo.getKey());
            }
            
            // On a cache hit no decode is posted. The listener runs on the UI thread, the sync
            // listener runs on the calling thread, and the record is stored right away.
            if (bitmap != null) {
                thumbInfo.localCacheDone = true;
                OnDecodeListener l = mRequests.get(sceneId);
                if (l != null) {
                    Bitmap finalBitmap = bitmap;
                    ThreadUtils.runOnUiThread(() -> {
                        l.onDecode(finalBitmap);
                    });
                }
                if (mSyncDecodeListener != null) {
                    mSyncDecodeListener.onDecode(sceneId, bitmap);
                }
                mThumbArray.put(sceneId, thumbInfo);
                mWaitQueue.remove(Integer.valueOf(sceneId));
            } else {
                // The scene is added to the queue before posting, so a second call for the same
                // scene returns early.
                mWaitQueue.add(sceneId);
                mHandler.obtainMessage(1, sceneId, len, new Object[]{decodeData, thumbInfo}).sendToTarget();
            }
        }

        Log.d(TAG, "decodeBytesArray sceneId=" + sceneId + "isThumb=" + isThumb);
    }

    public OnSyncDecodeListener mSyncDecodeListener;

    public void setSyncDecodeListener(OnSyncDecodeListener l) {
        mSyncDecodeListener = l;
    }

    public synchronized void removeRequest(int sceneId) {
        mRequests.remove(sceneId);
    }

    /**
     * Returns true when the bitmap was delivered or the listener now waits on a pending decode.
     * Returns false when the caller must supply bytes through decodeBytesArray. Cached bitmaps are
     * delivered on the calling thread, not posted.
     */
    public synchronized boolean requestBitmap(int sceneId, boolean isThumb, OnDecodeListener l) {
        if (isThumb) {
            if (mWaitSmallQueue.contains(sceneId)) {
                // Only the first listener for a pending decode is kept; later ones are ignored.
                if (mSmallRequests.get(sceneId) == null) {
                    mSmallRequests.put(sceneId, l);
                }
            } else {
                ThumbInfo thumbInfo = mThumbSmallArray.get(sceneId);
                Log.d(TAG, "requestBitmap isThumb 3 thumbInfo=" + thumbInfo + " sceneId=" + sceneId);
                if (thumbInfo != null && thumbInfo.bitmap != null) {
                    if (l != null) {
                        l.onDecode(thumbInfo.bitmap);
                    }
                } else {
                    return false;
                }
            }

        } else {
            if (mWaitQueue.contains(sceneId)) {
                if (mRequests.get(sceneId) == null) {
                    mRequests.put(sceneId, l);
                }
            } else {
                ThumbInfo thumbInfo = mThumbArray.get(sceneId);
                Log.d(TAG, "requestBitmap notThumb 3 thumbInfo=" + thumbInfo + " sceneId=" + sceneId);

                if (thumbInfo != null) {
                    Bitmap bitmap = LruCacheManager.getInstance().getMemoryCache(thumbInfo.getKey());

                    if (bitmap == null) {
                        bitmap = LruCacheManager.getInstance().getDiskCache(thumbInfo.getKey());
                    }

                    if (bitmap != null) {
                        if (l != null) {
                            l.onDecode(bitmap);
                        }
                        if (mSyncDecodeListener != null) {
                            mSyncDecodeListener.onDecode(sceneId, bitmap);
                        }
                    } else {
                        // The record exists but both caches missed, so modifyTime is cleared. The
                        // next decodeBytesArray then decodes again instead of matching the stored
                        // time.
                        thumbInfo.localCacheDone = false;
                        thumbInfo.modifyTime = 0;
                        //内存和本地缓存都没有命中，记下请求等待重新解码
                        mWaitQueue.remove(Integer.valueOf(sceneId));
                        // Unlike the pending case, this replaces any listener already stored.
                        mRequests.put(sceneId, l);
                        return false;
                    }
                } else {
                    mWaitQueue.remove(Integer.valueOf(sceneId));
                    mRequests.put(sceneId, l);
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Thumbnail records hold their bitmap directly, so no cache lookup is needed.
     */
    public synchronized Bitmap findSmallBitmap(int sceneId) {
        ThumbInfo thumbInfo = mThumbSmallArray.get(sceneId);
        if (thumbInfo != null) {
            return thumbInfo.bitmap;
        }

        return null;
    }

    /**
     * Full-size entries hold no bitmap, so it is read back from the memory or disk cache.
     */
    public synchronized Bitmap findBitmap(int sceneId) {
        ThumbInfo thumbInfo = mThumbArray.get(sceneId);
        if (thumbInfo != null) {
            Bitmap bitmap = LruCacheManager.getInstance().getMemoryCache(thumbInfo.getKey());
            return bitmap != null ? bitmap : LruCacheManager.getInstance().getDiskCache(thumbInfo.getKey());
        }

        return null;
    }


    public synchronized ThumbInfo findThumbInfo(int sceneId) {
        return mThumbArray.get(sceneId);
    }

    public synchronized boolean inWaitQueue(int sceneId) {
        return mWaitQueue.contains(sceneId) || mWaitSmallQueue.contains(sceneId);
    }

    public synchronized boolean inWaitQueue(int sceneId, boolean isThumb) {
        if (isThumb) {
            return mWaitSmallQueue.contains(sceneId);
        } else {
            return mWaitQueue.contains(sceneId);
        }
    }

    /**
     * Clears only the per-scene records, so the next decodeBytesArray for any scene is no longer
     * skipped by the modifyTime check. Wait queues, listeners and the LruCacheManager caches are
     * left as they are.
     */
    public synchronized void clearBitmapCache() {
        mThumbArray.clear();
        mThumbSmallArray.clear();
    }

    public interface OnDecodeListener {
        void onDecode(Bitmap bitmap);
    }


    public interface OnSyncDecodeListener {
        void onDecode(int sceneId, Bitmap bitmap);
    }
}
